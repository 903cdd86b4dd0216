/*
 * Wraps a plain callback in a DiscreteScrollView scroll-state listener for the centered card
 * carousel. Callers only learn the adapter position the carousel settled on once a scroll ends,
 * while scroll start and in-progress scroll events are ignored.
 */
package com.veldeno.ui.promotions.catalog.details

import com.yarolegovich.discretescrollview.DiscreteScrollView

object CatalogScrollListeners {

    @JvmStatic
    internal fun createScrollEndedListener(onScrollEnded: (index: Int) -> Unit): DiscreteScrollView.ScrollStateChangeListener<CenteredCardAdapter.CenteredCardHolder> {
        return object : DiscreteScrollView.ScrollStateChangeListener<CenteredCardAdapter.CenteredCardHolder> {

            override fun onScrollEnd(currentItemHolder: CenteredCardAdapter.CenteredCardHolder, adapterPosition: Int) {
                // Only the adapter position is handed on, so the callback never holds on to a view
                // holder.
                onScrollEnded(adapterPosition)
            }

            override fun onScrollStart(currentItemHolder: CenteredCardAdapter.CenteredCardHolder, adapterPosition: Int) {

            }

            override fun onScroll(
                scrollPosition: Float,
                currentIndex: Int,
                newIndex: Int,
                currentHolder: CenteredCardAdapter.CenteredCardHolder?,
                newCurrent: CenteredCardAdapter.CenteredCardHolder?
            ) {

            }

        }
    }

}

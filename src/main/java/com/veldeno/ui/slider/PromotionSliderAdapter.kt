/*
 * Looping pager adapter for promotion slides that uses the same slider layout as the advertisement
 * adapter. A progress indicator is shown while Glide loads each image and is hidden by a listener
 * on either success or failure. Tapping a slide asks MainActivity to open the promotions catalog
 * at that slide's promotionId and then selects tab index 2.
 */
package com.veldeno.ui.slider

import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import com.asksira.loopingviewpager.LoopingPagerAdapter
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.veldeno.MainActivity
import com.veldeno.R
import com.veldeno.model.PromotionSlide
import com.veldeno.util.dpToPx
import com.veldeno.util.hideView
import com.veldeno.util.showView

class PromotionSliderAdapter(
        private val activity: MainActivity,
        private val slides: ArrayList<PromotionSlide>
) : LoopingPagerAdapter<PromotionSlide>(activity, slides, false) {

    // Hides the progress indicator once the slide image has loaded or failed to load.
    private class ImageLoadListener(private val bar: ProgressBar) : RequestListener<Drawable> {
        override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?,
                                     dataSource: DataSource?, isFirstResource: Boolean): Boolean {
            hideView(bar)
            // Returning false lets Glide go on to put the drawable into the target.
            return false
        }

        override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?,
                                  isFirstResource: Boolean): Boolean {
            hideView(bar)
            // Returning false leaves failure handling to Glide's default behaviour.
            return false
        }
    }

    /**
     * Inside with, both calls resolve on MainActivity; the catalog is opened before the tab
     * switch.
     */
    private fun onSlideClick(slide: PromotionSlide, view: View) = with(activity) {
        openPromotionsCatalog(slide.promotionId)
        selectTab(2)

        // Gives the with block a Unit value, so the function returns Unit.
        return@with Unit
    }

    override fun bindView(convertView: View?, listPosition: Int, viewType: Int) {
        val view = convertView ?: return

        val slide = slides[listPosition]
        val slider = view.findViewById<ImageView>(R.id.sliderImageView)
        val callToAction = view.findViewById<TextView>(R.id.callToActionBtn)
        val progressBar = view.findViewById<ProgressBar>(R.id.progressIndicator)

        // Shown on every bind so that a view bound before starts with the indicator visible for
        // the new load.
        showView(progressBar)
        hideView(callToAction)
        slider.setOnClickListener { onSlideClick(slide, it) }

        Glide.with(view.context)
                .load(slide.imageUrl)
                .apply(RequestOptions()
                        .transform(
                                RoundedCorners(
                                        dpToPx(
                                                8, view.context
                                        )
                                )
                        )
                )
                .listener(ImageLoadListener(progressBar))
                .into(slider)
    }

    override fun inflateView(viewType: Int, container: ViewGroup?, listPosition: Int): View? {
        // attachToRoot is false, so the view is returned unattached to the container.
        return LayoutInflater.from(context).inflate(R.layout.layout_list_slider, container, false)
    }
}

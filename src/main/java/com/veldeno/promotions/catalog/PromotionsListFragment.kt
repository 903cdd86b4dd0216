/*
 * Runs the promotion catalog list screen, driven by the shared PromotionsCatalogViewModel's
 * catalogState. On start it sets up the header and list, asks for a load (skipped if a list is
 * already loaded), and wires pull-to-refresh to a forced reload. The observer switches views by
 * state. While loading it shows the spinning refresh layout. Once loaded it shows the list or an
 * empty-data view. On failure it shows an error panel with a retry button. Tapping a row opens
 * PromotionsCatalogActivity with the entry's type and id.
 */
package com.veldeno.promotions.catalog

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.veldeno.MainActivity
import com.veldeno.R
import com.veldeno.base.BaseFragment
import com.veldeno.fragments.NotificationFragment
import com.veldeno.model.PromotionCatalog
import com.veldeno.shared.listeners.OnListItemClickListener
import com.veldeno.shared.state.DataError
import com.veldeno.shared.state.DataLoaded
import com.veldeno.shared.state.DataLoading
import com.veldeno.ui.promotions.catalog.details.PromotionsCatalogActivity
import com.veldeno.util.hideView
import com.veldeno.util.showView
import org.jetbrains.anko.startActivity
import org.koin.androidx.viewmodel.ext.android.sharedViewModel

class PromotionsListFragment
    (private val layoutId: Int = R.layout.fragment_public_promotions_list) : BaseFragment<Boolean>(), OnListItemClickListener<PromotionCatalog> {

    // Koin's sharedViewModel scopes the view model to the host activity. A loaded list therefore
    // outlives this fragment's view, and the unforced loadList below reuses it.
    private val viewModel: PromotionsCatalogViewModel by sharedViewModel()

    override fun getLayoutId() = layoutId

    override fun onFragmentReady(savedInstanceState: Bundle?) {
        setupViews()

        // Calling this before observing is fine, because LiveData hands the latest state to the
        // observer when it becomes active.
        viewModel.loadList()

        requireView().findViewById<SwipeRefreshLayout>(R.id.pullToRefresh).setOnRefreshListener {
            viewModel.loadList(true)
        }

        // Tied to the view lifecycle, so updates stop once the view is destroyed and the
        // requireView lookups stay valid.
        viewModel.catalogState.observe(viewLifecycleOwner, {
            when (it) {
                is DataLoading<List<PromotionCatalog>> -> {
                    val refreshLayout =
                        requireView().findViewById<SwipeRefreshLayout>(R.id.pullToRefresh)
                    // The refresh layout is shown again here because the error state hides it.
                    showView(refreshLayout)
                    refreshLayout.isRefreshing = true

                }
                is DataLoaded<List<PromotionCatalog>> -> {
                    requireView().findViewById<SwipeRefreshLayout>(R.id.pullToRefresh)
                        .isRefreshing = false
                    hideView(requireView().findViewById(R.id.errorLayout))
                    // An empty result only shows noDataView. The RecyclerView keeps its earlier
                    // adapter and visibility.
                    if (it.data.isEmpty()) {

                        val noItemsLayout =
                            requireView().findViewById<LinearLayout>(R.id.noDataView)
                        showView(noItemsLayout)
                    } else {
                        val noItemsLayout =
                            requireView().findViewById<LinearLayout>(R.id.noDataView)
                        hideView(noItemsLayout)
                        showPromotions(it.data)
                    }
                }
                is DataError<List<PromotionCatalog>> -> {
                    requireView().findViewById<SwipeRefreshLayout>(R.id.pullToRefresh)
                        .isRefreshing = false
                    val errorView = requireView().findViewById<View>(R.id.errorLayout)
                    showView(errorView)
                    val refreshLayout =
                        requireView().findViewById<SwipeRefreshLayout>(R.id.pullToRefresh)
                    // The refresh layout stays hidden until the next DataLoading shows it again.
                    hideView(refreshLayout)
                    val errorMessage = requireView().findViewById<TextView>(R.id.tvErrorMessage)
                    errorMessage.text =
                        getString(R.string.internet_error)
                    val errorImage = requireView().findViewById<ImageView>(R.id.ivError)
                    errorImage.setImageResource(R.drawable.warning)
                    val retryBt = requireView().findViewById<TextView>(R.id.btnRetry)
                    // The retry listener is set anew on every error. It hides the panel and forces
                    // a reload, whose DataLoading state brings the refresh layout back.
                    retryBt.setOnClickListener {
                        val errorView = requireView().findViewById<View>(R.id.errorLayout)
                        hideView(errorView)
                        viewModel.loadList(true)
                    }

                }

            }
        })
    }

    // Builds a fresh adapter for each loaded list. The observer passes only non-empty lists, so
    // the else branch is reached only by other callers.
    private fun showPromotions(promotions: List<PromotionCatalog>) {
        if (promotions.isNotEmpty()) {
            val noItemsLayout = requireView().findViewById<LinearLayout>(R.id.noDataView)
            hideView(noItemsLayout)
            val dataListLayout = requireView().findViewById<RecyclerView>(R.id.recyclerView)
            showView(dataListLayout)

            // With no attached context the adapter is not created and the list keeps its previous
            // contents.
            context?.let {
                val adapter = PromotionsAdapter(it, promotions, this)

                requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
                adapter.notifyDataSetChanged()


            }
        } else {
            val noItemsLayout = requireView().findViewById<LinearLayout>(R.id.noDataView)
            showView(noItemsLayout)
            val dataListLayout = requireView().findViewById<RecyclerView>(R.id.recyclerView)
            hideView(dataListLayout)

        }

    }

    // Must run before any data arrives, because it gives the RecyclerView the layout manager it
    // needs to place rows.
    private fun setupViews() {
        val title = requireView().findViewById<TextView>(R.id.tvTitle)
        title.text = getString(R.string.offers)
        val notificationButton = requireView().findViewById<ImageView>(R.id.ivNotification)
        showView(notificationButton)
        val backButton = requireView().findViewById<ImageView>(R.id.ivAccountBack)
        hideView(backButton)

        // Assumes the host is MainActivity. It adds NotificationFragment on top of this screen,
        // with tabs and a back-stack entry, so Back returns here.
        notificationButton.setOnClickListener {
            (activity as MainActivity).replaceFragment(
                NotificationFragment(),
                withTabs = true,
                add = true,
                replace = false,
                addToBackStack = true,
                tag = NotificationFragment::class.java.simpleName,
                bundle = null
            )
        }

        // Vertical and not reversed, so the first entry is at the top.
        val layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager = layoutManager
        requireView().findViewById<RecyclerView>(R.id.recyclerView).itemAnimator = DefaultItemAnimator()
    }

    // Passes the entry's type and id as intent extras under these two keys through Anko's
    // startActivity.
    override fun onItemClicked(item: PromotionCatalog) {

        requireActivity().startActivity<PromotionsCatalogActivity>(
            "promotion_type_key" to item.type,
            "promotion_id_key" to item.id
        )
    }
}

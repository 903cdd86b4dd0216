/*
 * Shows a user's promotions in a list that comes either from the view model's network load or from
 * a copy cached with Paper. Network results arrive as ListState values that renderState turns into
 * view changes, while cached data goes straight to showItems, and both paths end by attaching a
 * fresh adapter. A swipe or a RefreshEvent asks for an account refresh, and refreshReceiver later
 * stops the spinner and re-reads the cache on success. EventBus registration spans onFragmentReady
 * to onDestroy, and the receiver spans onViewCreated to onDestroyView.
 */
package com.veldeno.promotions.list

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.lifecycle.Observer
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.veldeno.LTTApplication
import com.veldeno.R
import com.veldeno.base.BaseFragment
import com.veldeno.model.Promotion
import com.veldeno.model.PromotionsList
import com.veldeno.shared.ListItem
import com.veldeno.shared.listeners.OnListItemClickListener
import com.veldeno.shared.state.ListError
import com.veldeno.shared.state.ListLoaded
import com.veldeno.shared.state.ListLoading
import com.veldeno.shared.state.ListState
import com.veldeno.ui.promotions.details.PromotionsActivity
import com.veldeno.util.hideView
import com.veldeno.util.registerReceiver
import com.veldeno.util.showView
import com.veldeno.util.unregisterReceiver

import io.paperdb.Paper

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.jetbrains.anko.find
import org.jetbrains.anko.startActivity
import org.koin.androidx.viewmodel.ext.android.viewModel

/**
 * Promotions screen. The list comes from the network through viewModel, or from the Paper cache
 * when the arguments hold a user name.
 */
class PromotionsListFragment(private val layoutResId: Int = R.layout.fragment_promotions_list) :
        BaseFragment<Boolean>(),
        OnListItemClickListener<Promotion> {

    /**
     * Koin's viewModel delegate resolves this lazily on first use, so the same view model, and its
     * LiveData, outlives view recreation.
     */
    val viewModel by viewModel<PromotionsViewModel>()
    /**
     * When set, it both selects the cache path and names the Paper book that is read.
     */
    var userName: String? = null
        private set
    /**
     * Passed to account refreshes and to the details screen; while null, refreshes send nothing.
     */
    private var serviceId: String? = null

    /**
     * The adapter is not attached here; showItems creates one whenever data arrives.
     */
    private fun setupViews() {

        // The non-null assertion throws if this runs before the view exists, so it depends on
        // onFragmentReady being called with the view in place.
        view!!.find<TextView>(R.id.top_bar_view_title).text = getString(R.string.offers)

        hideView(view!!.find(R.id.ivNotification))

        view!!.find<ImageView>(R.id.top_bar_view_left_icon).setOnClickListener {
            onBackClicked()
        }

        val linearLayoutManager = LinearLayoutManager(activity)

        // 1. set layout
        view!!.find<RecyclerView>(R.id.recyclerView).layoutManager = linearLayoutManager
        // 2. set item animator
        view!!.find<RecyclerView>(R.id.recyclerView).itemAnimator = DefaultItemAnimator()
    }

    /**
     * Does nothing once the fragment is detached and activity is null.
     */
    private fun onBackClicked() = with(activity) { this?.onBackPressed() }

    /**
     * The cache path bypasses promotionsState, so the loading and error views are never touched
     * here; an empty or missing cached document leaves the screen as it was.
     */
    private fun loadSavedPromotions() {
        if (userName == null) return
        val promotions = Paper.book(userName).read<PromotionsList>("PROMOTIONS_DOCUMENT_KEY")

        promotions?.let { showItems(viewModel.buildItems(it)) }
    }

    private fun refreshPromotions() {
        openService()
    }

    /**
     * No branch matches ListInitial, so the first state the observer receives changes nothing.
     */
    private fun renderState(listState: ListState) {
        when (listState) {

            is ListLoading -> {
                showView(view!!.find(R.id.loadingView))
            }

            is ListLoaded<*> -> {
                hideView(view!!.find(R.id.loadingView))
                hideView(view!!.find(R.id.errorLayout))
                if (listState.items.isEmpty()) showView(view!!.find(R.id.noDataView))
                else {
                    hideView(view!!.find(R.id.noDataView))
                    // The items were built by buildItems inside loadList.
                    @Suppress("UNCHECKED_CAST")
                    showItems(listState.items as List<ListItem<out Any>>)
                }
            }

            is ListError -> {
                hideView(view!!.find(R.id.loadingView))
                showView(view!!.find(R.id.errorLayout))
                // The same offline message appears whatever made the load fail.
                view!!.find<TextView>(R.id.fragment_promotions_list_promotions_error_tv2).text = getString(R.string.feature_unavailable_offline)
                view!!.find<TextView>(R.id.fragment_promotions_list_promotions_error_retry_tv).setOnClickListener { retryLoad() }
            }
        }

    }

    /**
     * Retrying always uses the network path, even on a screen first filled from the cache.
     */
    private fun retryLoad() {
        hideView(view!!.find(R.id.errorLayout))

        viewModel.loadList()
    }

    /**
     * Each call replaces the adapter with a new one instead of updating the old one; when the
     * fragment has no context, the recycler view is shown but keeps its previous adapter.
     */
    private fun showItems(promotions: List<ListItem<out Any>>) {
        if (!promotions.isEmpty()) {
            hideView(view!!.find(R.id.noDataView))
            showView(view!!.find(R.id.recyclerView))

            view!!.find<RecyclerView>(R.id.recyclerView).apply {
                this@PromotionsListFragment.context?.let {
                    val promotionsAdapter = PromotionsAdapter(it, promotions, this@PromotionsListFragment)
                    adapter = promotionsAdapter
                    promotionsAdapter.notifyDataSetChanged()
                }
            }
        } else {
            showView(view!!.find(R.id.noDataView))
            hideView(view!!.find(R.id.recyclerView))
        }
    }

    private fun openService() {
        // serviceId comes from the arguments, so without it a refresh does nothing and a running
        // spinner is only stopped by refreshReceiver.
        serviceId?.let { LTTApplication().refreshAccountService(it, isNewService = false, notifyStatus = true) }
    }

    override fun getLayoutId(): Int = layoutResId

    /**
     * serviceId may be null here and is passed on as it is.
     */
    override fun onItemClicked(item: Promotion) {
        context?.let {
            it.startActivity<PromotionsActivity>(
                    "promotion_json_key" to item.toJson(),
                    "service_id_key" to serviceId
            )
        }
    }

    /**
     * Loading starts before setupViews and before the observer is attached.
     */
    override fun onFragmentReady(savedInstanceState: Bundle?) {
        EventBus.getDefault().register(this)

        view!!.find<SwipeRefreshLayout>(R.id.fragment_promotions_list_promotions_swpf).setOnRefreshListener {
            refreshPromotions()
        }

        // Both values come from the arguments bundle, which BaseFragment hands in here. Without a
        // user name the list is fetched from the network.
        userName = savedInstanceState?.getString("user_name_key")
        serviceId = savedInstanceState?.getString("service_id_key")

        if (userName == null) {
            viewModel.loadList()
        } else loadSavedPromotions()

        setupViews()
        // LiveData hands a new active observer only its latest value, so the ListLoading set by
        // loadList above is still rendered, but any state replaced before this fragment becomes
        // active is skipped.
        viewModel.promotionsState.observe(this, Observer(this::renderState))
    }

    /**
     * A marker without data; posting an instance to the default EventBus triggers onMessageEvent.
     */
    class RefreshEvent

    /**
     * Starts the spinner, when the list has a view, and asks for an account refresh. The outcome
     * arrives later through refreshReceiver.
     */
    @Subscribe
    fun onMessageEvent(event: RefreshEvent) {
        // Between onDestroyView and onDestroy the view is null, so the spinner step is skipped but
        // the refresh is still requested.
        view?.find<SwipeRefreshLayout>(R.id.fragment_promotions_list_promotions_swpf)?.isRefreshing = true
        openService()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Paired with the register call in onFragmentReady, so events still arrive while the view
        // is gone.
        EventBus.getDefault().unregister(this)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The action must match the sender's string character for character, or no refresh result
        // is received.
        // The list listens while its view lives: the refresh a claim asks for (the RefreshEvent)
        // answers while the promotion's screen still covers this one.
        registerReceiver(refreshReceiver, "broadcast_refresh_account_staus")
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Paired with onViewCreated; after this, results of refreshes still running are not
        // received.
        unregisterReceiver(refreshReceiver)
    }

    /**
     * Only this receiver stops a spinner started by a swipe or a RefreshEvent.
     */
    private val refreshReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            view?.findViewById<SwipeRefreshLayout>(R.id.fragment_promotions_list_promotions_swpf)?.isRefreshing = false
            // A missing "success" extra counts as success; for example, an intent without extras
            // reloads the cache, while false shows a toast. With userName null, the reload does
            // nothing.
            val status: Boolean = intent.getBooleanExtra("success", true)
            if (status) {
                loadSavedPromotions()
            } else {
                Toast.makeText(context, R.string.internet_error, Toast.LENGTH_SHORT).show()
            }
        }

    }
}

/*
 * Shows one catalog promotion in detail. It reads the type and id from the hosting activity's
 * intent, asks the view model to load them, and shows the loading, error or content view as the
 * observed state changes. Loaded details fill a tab list, and for group promotions a segmented
 * service selector, which in turn fills a package carousel. The package that settles in the
 * carousel fills the cost, amount, validity, off-peak and availability fields and the order
 * button. The three selected-index fields keep the current choice across rebinds, and a tab,
 * service or package change resets only the levels below it.
 */
package com.veldeno.ui.promotions.catalog.details

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.veldeno.R
import com.veldeno.base.BaseFragment
import com.veldeno.model.Promotion
import com.veldeno.model.PromotionCatalogDetails
import com.veldeno.shared.listeners.OnListItemClickListener
import com.veldeno.shared.listeners.onItemClicked
import com.veldeno.shared.state.DataError
import com.veldeno.shared.state.DataLoaded
import com.veldeno.shared.state.DataLoading
import com.veldeno.shared.state.DataState
import com.veldeno.shared.views.SegmentedControlGroup
import com.veldeno.ui.promotions.details.applicable.ApplicableAccountsFragment
import com.veldeno.ui.promotions.list.views.CounterView
import com.veldeno.format.DateUtils
import com.veldeno.format.TimeUtils
import com.veldeno.util.hideView
import com.veldeno.util.showView
import com.yarolegovich.discretescrollview.DiscreteScrollView
import com.yarolegovich.discretescrollview.transform.ScaleTransformer
import org.koin.androidx.viewmodel.ext.android.viewModel

class PublicPromotionDetailsFragment : BaseFragment<Boolean>(), OnListItemClickListener<Int> {
    val viewModel: PromotionCatalogDetailsViewModel by viewModel()
    /**
     * Either "promotion" or Promotion.GROUP. It is set from the intent in onActivityCreated and
     * reused unchanged by retry.
     */
    lateinit var promoType: String
    /**
     * Stays -1 until onActivityCreated reads it from the intent extras.
     */
    var promotionId: Int = -1
    /**
     * For group promotions this indexes the group's promotions; for other types it indexes
     * products directly. It survives reloads, so bindDetails restores the same tab.
     */
    var selectedTabIndex: Int = 0
    /**
     * Indexes the products, shown as services, of the selected group tab. Only the group branch
     * reads it.
     */
    var selectedServiceIndex: Int = 0
    /**
     * -1 means no package has been chosen yet, so bindPackages falls back to the middle card.
     */
    var selectedPackageIndex: Int = -1
    private var clickableTabsAdapter: TabAdapter? = null
    /**
     * Kept so bindPackages can detach the previous listener before attaching one that captures the
     * new package list. Without this, earlier listeners would keep firing with lists from other
     * tabs.
     */
    private var packageScrollListener: DiscreteScrollView.ScrollStateChangeListener<*>? = null
    /**
     * Set once and never cleared, so the automatic scroll happens at most once for each fragment
     * instance.
     */
    private var scrollScheduled: Boolean = false
    override fun getLayoutId() = R.layout.fragment_public_promotion_details

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        initViews()
        val extras = activity?.intent?.extras
        if (extras != null) {
            // Any type other than Promotion.GROUP is treated as "promotion", including a missing
            // extra, where getString gives null.
            promoType = if (extras.getString("promotion_type_key") != Promotion.GROUP) {
                "promotion"
            } else {
                Promotion.GROUP
            }
            // Bundle.getInt returns 0 when the key is absent.
            promotionId = extras.getInt("promotion_id_key")
            viewModel.loadCatalogDetails(promoType, promotionId)
        }

        // Observing with viewLifecycleOwner ties the observer to the view. LiveData also hands
        // over its current value on subscription, so a state that already arrived is rendered
        // again.
        viewModel.stateLiveData.observe(viewLifecycleOwner) { dataState ->
            handleDataState(
                dataState
            )
        }
    }

    // Scrolls the page down to the package details once, on the first selection change.
    private fun scheduleScroll() {
        if (!scrollScheduled) {
            scrollScheduled = true
            // The 200 ms delay gives the newly bound packages time to lay out before the page
            // moves.
            requireView().findViewById<NestedScrollView>(R.id.scrollView).postDelayed({
                scrollToBottom()
            }, 200L)
        }
    }

    private fun scrollToBottom() {
        val scrollView = requireView().findViewById<NestedScrollView>(R.id.scrollView)
        // Scrolls over 900 ms to the vertical offset NestedScrollView reports as maxScrollAmount.
        scrollView.smoothScrollTo(0, scrollView.maxScrollAmount, 900)
    }

    /**
     * Each handled state leaves exactly one of loading, error and content visible. Any other
     * DataState subtype changes nothing.
     */
    private fun handleDataState(dataState: DataState<*>) {
        if (dataState is DataLoading<*>) {
            requireView().findViewById<View>(R.id.loadingView).showView()
            requireView().findViewById<View>(R.id.errorLayout).hideView()
            requireView().findViewById<ConstraintLayout>(R.id.contentLayout).hideView()
        } else if (dataState is DataError<*>) {
            requireView().findViewById<ConstraintLayout>(R.id.contentLayout).hideView()
            requireView().findViewById<View>(R.id.loadingView).hideView()
            val errorView = requireView().findViewById<View>(R.id.errorLayout)
            errorView.findViewById<TextView>(R.id.errorMessageTv).text = getString(R.string.internet_error)
            errorView.showView()
            // setOnClickListener replaces the listener, so repeated errors do not stack retry
            // handlers.
            errorView.findViewById<TextView>(R.id.retryBtn).setOnClickListener { onRetryClicked(it) }
        } else if (dataState is DataLoaded<*>) {
            requireView().findViewById<ConstraintLayout>(R.id.contentLayout).showView()
            requireView().findViewById<View>(R.id.loadingView).hideView()
            requireView().findViewById<View>(R.id.errorLayout).hideView()
            // Assumes the view model always loads a PromotionCatalogDetails; any other payload
            // fails this cast.
            bindDetails(dataState.data as PromotionCatalogDetails)
        }
    }

    private fun onRetryClicked(view: View) {
        // Reloads with the same type and id. The selected indexes are not reset, so bindDetails
        // restores the earlier choice.
        viewModel.loadCatalogDetails(promoType, promotionId)
    }

    /**
     * Fills the header and builds a fresh TabAdapter. For a group, each tab is a promotion whose
     * products become services; otherwise each tab is a product. If the list is null, the adapter
     * from an earlier bind, or null, is what gets set on tabsRv at the end.
     */
    private fun bindDetails(promotionCatalogDetails: PromotionCatalogDetails) {
        requireView().findViewById<ImageView>(R.id.promotionTypeIv).setImageResource(
            Promotion.getPromotionIcon(
                promotionCatalogDetails.type
            )
        )
        Glide.with(this).load(promotionCatalogDetails.imageUrl)
            .into(requireView().findViewById<ImageView>(R.id.promotionImageIv))
        if (promotionCatalogDetails.type == Promotion.GROUP) {
            requireView().findViewById<TextView>(R.id.titleTv).text = promotionCatalogDetails.name
            promotionCatalogDetails.promotions?.let { promotions ->
                requireView().findViewById<TextView>(R.id.descriptionTv).text = promotions[selectedTabIndex].description
                // The saved tab and service indexes are used, so the earlier selection comes back
                // after a reload. A tab without services has no packages.
                bindServices(promotions[selectedTabIndex].products)
                // getOrNull covers a saved service index beyond this tab's products. For example,
                // index 2 with only one product yields an empty package list.
                bindPackages(promotions[selectedTabIndex].products.getOrNull(selectedServiceIndex)?.packages.orEmpty())
                val titles = ArrayList<String>(promotions.size)
                for (promotion in promotions) {
                    titles.add(promotion.title)
                }
                clickableTabsAdapter = TabAdapter(titles, selectedTabIndex, onItemClicked { newTabIndex ->
                    selectedTabIndex = newTabIndex
                    // On a tab change the service resets to the first one, which matches
                    // firstOrNull() below. The package resets to -1, so bindPackages picks the
                    // middle card.
                    selectedServiceIndex = 0
                    selectedPackageIndex = -1
                    // The indexes are reset above before this call because bindServices reads
                    // selectedServiceIndex to pick the highlighted segment.
                    bindServices(promotions[newTabIndex].products)
                    bindPackages(promotions[newTabIndex].products.firstOrNull()?.packages.orEmpty())
                    requireView().findViewById<TextView>(R.id.descriptionTv).text =
                        promotions[newTabIndex].description
                })
            }
        } else {
            requireView().findViewById<TextView>(R.id.titleTv).text = promotionCatalogDetails.title
            // With null products, no packages or tabs are bound, and the description is left as it
            // was.
            promotionCatalogDetails.products?.let { products ->
                // The saved tab index is used, so the earlier product comes back after a reload.
                bindPackages(products.getOrNull(selectedTabIndex)?.packages.orEmpty())
                requireView().findViewById<TextView>(R.id.descriptionTv).text = promotionCatalogDetails.description
                val titles = ArrayList<String>(products.size)
                for (product in products) {
                    titles.add(product.title)
                }
                clickableTabsAdapter = TabAdapter(titles, selectedTabIndex, onItemClicked { tabIndex ->
                    selectedTabIndex = tabIndex
                    // Non-group promotions have no service level, so only the package choice is
                    // reset.
                    selectedPackageIndex = -1
                    // Indexing directly works because the tab titles were built from this same
                    // products list, one per product.
                    bindPackages(products[tabIndex].packages)
                })
            }
        }
        // Runs for both branches, after clickableTabsAdapter has possibly been replaced above.
        requireView().findViewById<RecyclerView>(R.id.tabsRv).adapter = clickableTabsAdapter
    }

    private fun bindServices(services: List<PromotionCatalogDetails.Promotion.Product>) {
        // With no services, both the selector and its label are hidden. Packages are bound
        // separately by the caller.
        if (services.isEmpty()) {
            requireView().findViewById<SegmentedControlGroup>(R.id.segmentedView).hideView()
            requireView().findViewById<TextView>(R.id.selectServiceTv).hideView()
        } else {
            requireView().findViewById<TextView>(R.id.selectServiceTv).showView()
            val serviceGroup = requireView().findViewById<SegmentedControlGroup>(R.id.segmentedView)
            serviceGroup.showView()
            // Clearing first stops segments from a previous tab from piling up next to the new
            // ones.
            serviceGroup.removeAllViews()
            for (service in services) {
                serviceGroup.addSegment(service.title)
            }
            serviceGroup.forceLayout()
            // Callers must set selectedServiceIndex before calling, and both callers in
            // bindDetails do.
            serviceGroup.setSelectedIndex(selectedServiceIndex)
            serviceGroup.setOnSelectedOptionChangeCallback { index ->
                if (index < services.size) {
                    // Only the first service or package change in this fragment triggers the
                    // scroll. Later calls find scrollScheduled already true.
                    scheduleScroll()
                    selectedServiceIndex = index
                    selectedPackageIndex = -1
                    bindPackages(services[index].packages)
                }
            }
        }
    }

    /**
     * Builds a new card adapter from the packages' logos on every call, then wires the carousel's
     * scroll-ended listener and centres the selected card.
     */
    private fun bindPackages(packages: List<PromotionCatalogDetails.Promotion.Product.Package>) {
        val adapterData = ArrayList<String>(packages.size)
        for (p in packages) {
            adapterData.add(p.logo)
        }
        val cardAdapter = CenteredCardAdapter(
            adapterData,
            onItemClicked { index ->
                requireView().findViewById<DiscreteScrollView>(R.id.packagesScrollView).smoothScrollToPosition(index)
            })

        // init carousel pager
        val packagePager = requireView().findViewById<DiscreteScrollView>(R.id.packagesScrollView)
        packagePager.adapter = cardAdapter

        // Picks the middle card when nothing is chosen or the saved index is out of range. For
        // example, 5 packages give 5 / 2 = 2 and 4 packages give 2. An empty list gives 0, and the
        // posted block below then binds nothing.
        if (selectedPackageIndex == -1 || selectedPackageIndex >= packages.size) {
            selectedPackageIndex = packages.size / 2
        }
        // Detaches the listener from the previous call so only one stays attached.
        packageScrollListener?.let { packagePager.removeScrollStateChangeListener(it) }
        packageScrollListener = CatalogScrollListeners.createScrollEndedListener { newPosition ->
            if (newPosition < packages.size) {
                // The listener captures this call's packages and cardAdapter, so the bound package
                // and the highlighted card come from the same list.
                scheduleScroll()
                selectedPackageIndex = newPosition
                bindPackage(packages[newPosition])
                cardAdapter.setSelectedPosition(newPosition)
            }
        }
        // Non-null because it was assigned in the statement just above.
        packagePager.addScrollStateChangeListener(packageScrollListener!!)
        // Deferred to a posted message, so it runs after the new adapter has been set. It uses
        // selectedPackageIndex as it is when the message runs; an empty list binds no package.
        packagePager.post {
            packagePager.smoothScrollToPosition(selectedPackageIndex)
            packages.getOrNull(selectedPackageIndex)?.let { bindPackage(it) }
        }
    }

    @SuppressLint("SetTextI18n")
    private fun bindPackage(selectedPackage: PromotionCatalogDetails.Promotion.Product.Package) {
        requireView().findViewById<ImageView>(R.id.packageTypeIv).setImageResource(
            Promotion.getPromotionIcon(
                selectedPackage.type
            )
        )

        // A cost of 0 shows the "free" string. Any other cost is printed followed by the currency
        // string, e.g. 10 becomes "10 " plus that string.
        val packageCost =
            if (selectedPackage.cost == 0) getString(R.string.free) else String.format(
                "%s %s", selectedPackage.cost, getString(
                    R.string.lyd
                )
            )
        requireView().findViewById<TextView>(R.id.costTv).text = packageCost
        // Unlimited packages show a fixed label instead of a value and unit.
        if (selectedPackage.isUnlimited) {
            requireView().findViewById<TextView>(R.id.amountTv).text = getString(R.string.unlimited)
        } else {
            val packageLoad = String.format(
                "%s %s",
                selectedPackage.value, getString(
                    selectedPackage.typeUnitResource
                )
            )
            requireView().findViewById<TextView>(R.id.amountTv).text = packageLoad
        }

        // Validity is the number followed by the "days" string.
        val packageValidity =
            String.format("%s %s", selectedPackage.validity, getString(R.string.days))
        requireView().findViewById<TextView>(R.id.validityTv).text = packageValidity

        // set off-peak
        selectedPackage.offPeak?.let {
            // When offPeak is null, the elvis branch below hides the period text instead.
            requireView().findViewById<TextView>(R.id.offPeakPeriodTv).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.offPeakPeriodTv).text = getString(
                R.string.off_peak_period,
                TimeUtils.formatTimeString(it.startTime),
                TimeUtils.formatTimeString(it.endTime)
            )

        } ?: requireView().findViewById<TextView>(R.id.offPeakPeriodTv).hideView()
        // set availability
        if (selectedPackage.availability.hasStarted) {
            // Once availability has started, the countdown is hidden, and the expiry flag decides
            // whether ordering is allowed.
            requireView().findViewById<LinearLayout>(R.id.counterViewHolder).hideView()
            if (selectedPackage.availability.isExpired) {
                requireView().findViewById<TextView>(R.id.availabilityTv).text = getString(R.string.expired_label)
                val orderButton = requireView().findViewById<TextView>(R.id.orderPromotionBtn)
                orderButton.isEnabled = false
                // A disabled button gets no click events, and the disabled background marks it
                // visually.
                orderButton.background = ContextCompat.getDrawable(context!!, R.drawable.gradient_disabled_button)
            } else {
                // The order-before date is availability.to formatted as day/month/year.
                val date = DateUtils.formatDate(selectedPackage.availability.to, "dd/MM/yyyy")
                requireView().findViewById<TextView>(R.id.availabilityTv).text =
                    getString(R.string.order_before_inline, date)
                val orderButton = requireView().findViewById<TextView>(R.id.orderPromotionBtn)
                orderButton.isEnabled = true

                orderButton.background = ContextCompat.getDrawable(context!!, R.drawable.blue_20_rounded_bg)
                // The listener captures this package, so the order uses the promotionId of the
                // package bound most recently.
                orderButton.setOnClickListener { onOrderClicked(selectedPackage, it) }
            }
        } else {
            requireView().findViewById<TextView>(R.id.availabilityTv).text = getString(R.string.available_in)
            requireView().findViewById<LinearLayout>(R.id.counterViewHolder).visibility = View.VISIBLE
            // Not started yet: the days, hours and minutes until availability are shown, and
            // ordering stays disabled.
            val countDown = selectedPackage.availability.countDown
            requireView().findViewById<CounterView>(R.id.daysCounter).also {
                it.setLabelText(getString(R.string.days))
                it.setCounterText(countDown.days())
            }

            requireView().findViewById<CounterView>(R.id.hoursCounter).apply {
                setLabelText(getString(R.string.hours))
                setCounterText(countDown.hours())
            }

            requireView().findViewById<CounterView>(R.id.minutesCounter).apply {
                setLabelText(getString(R.string.minutes))
                setCounterText(countDown.minutes())
            }
            val orderButton = requireView().findViewById<TextView>(R.id.orderPromotionBtn)
            orderButton.isEnabled = false
            orderButton.background = ContextCompat.getDrawable(context!!, R.drawable.gradient_disabled_button)
        }
    }

    private fun onOrderClicked(
        selectedPackage: PromotionCatalogDetails.Promotion.Product.Package,
        view: View
    ) {
        // The coupon code may be null and is passed on as it is. The cast below requires the host
        // activity to be a PromotionsCatalogActivity.
        val code = activity?.intent?.getStringExtra("COUPON_CODE_KEY")
        (activity as PromotionsCatalogActivity).showFragment(
            ApplicableAccountsFragment.newInstance(selectedPackage.promotionId, code), false
        )
    }

    /**
     * Uses requireView, so it must run after the view exists, and before data binds so the
     * carousel is configured first.
     */
    private fun initViews() {
        val packagePager = requireView().findViewById<DiscreteScrollView>(R.id.packagesScrollView)
        packagePager.setItemTransformer(ScaleTransformer())
        // Together with the scale transformer and fling sliding, this sets how the package
        // carousel animates between cards.
        packagePager.setItemTransitionTimeMillis(100)
        packagePager.setSlideOnFling(true)
        requireView().findViewById<ImageView>(R.id.backBtn).setOnClickListener { onBackClicked(it) }
    }

    private fun onBackClicked(view: View) {
        // Back is delegated to the activity's own back handling. Nothing happens if the fragment
        // is detached.
        activity?.onBackPressed()
    }

    override fun onItemClicked(item: Int) {
    }

}

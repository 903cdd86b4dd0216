/*
 * Shows the user's stored account services as a reorderable, pull-to-refresh list, with an
 * advertisement block above the accounts and a promotion-slide block below them, and routes taps
 * to the matching service screen. Accounts are read from AccountServiceDao, advertisements arrive
 * through onResponse with request code 111, and slides come from PromotionsViewModel and are
 * cached in Paper; every source ends in populateList, which rebuilds items and creates a new
 * adapter. Local broadcasts registered in onResume also trigger rebuilds. Removing an account runs
 * through a confirmation dialog, then fingerprint or passcode, then either a local delete or a
 * DELETE request answered with code 222, after which stored order values are renumbered. Dragging
 * an account row writes the new order back through the DAO.
 */
package com.veldeno.fragments

import android.app.ProgressDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.getbase.floatingactionbutton.FloatingActionButton
import com.getbase.floatingactionbutton.FloatingActionsMenu
import com.veldeno.LTTApplication
import com.veldeno.R
import com.veldeno.UpdateAccountPinPasswordActivity
import com.veldeno.WelcomeActivity
import com.veldeno.adapter.AccountListAdapter
import com.veldeno.adapter.SliderViewHolder
import com.veldeno.cache.AccountServiceDao
import com.veldeno.promotions.list.PromotionsViewModel
import com.veldeno.fragments.account_details.MonthlyNetPlanFragment
import com.veldeno.listener.AccountActionListener
import com.veldeno.listener.AccountCardClickListener
import com.veldeno.listener.FingerprintResultListener
import com.veldeno.listener.DialogCheckListener
import com.veldeno.listener.DialogDismissListener
import com.veldeno.listener.FingerprintListener
import com.veldeno.listener.ItemTouchViewHolder
import com.veldeno.listener.ResponseListener
import com.veldeno.model.AccountService
import com.veldeno.model.AdvertiseModel
import com.veldeno.model.Promotion
import com.veldeno.model.PromotionDisplayLogic
import com.veldeno.model.PromotionSlide
import com.veldeno.model.PromotionsList
import com.veldeno.model.ResponseBase
import com.veldeno.shared.ListItem
import com.veldeno.shared.state.ListLoaded
import com.veldeno.ui.coupon.RedeemCouponActivity
import com.veldeno.util.ApiRequestTask
import com.veldeno.util.AppUtils
import com.veldeno.util.DialogHelper
import com.veldeno.util.FingerprintAuthHelper
import com.veldeno.util.LocaleUtils
import com.veldeno.util.LogUtils
import com.veldeno.util.PrefStore
import com.veldeno.util.hideView
import com.veldeno.util.showView

import io.paperdb.Paper

import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

import org.koin.androidx.viewmodel.ext.android.getViewModel

/**
 * One object serves as the listener for dialogs, the adapter, the fingerprint helper and
 * ApiRequestTask, so callbacks are told apart by their source string or request code rather than
 * by which object receives them.
 */
class AccountListFragment : BaseFragment(), View.OnClickListener,
        ResponseListener, AccountCardClickListener, DialogDismissListener,
        AccountActionListener, FingerprintResultListener,
        FingerprintListener, DialogCheckListener
{
    // Created only by fetchAdvertisements(true); it is shown by progressReceiver and closed by
    // that receiver's 7000 ms timer.
    private var progressDialog: ProgressDialog? = null
    private var adapter: AccountListAdapter? = null
    // Account snapshot in DAO order; onAccountClick and onAccountEditOrDelete index it by the
    // position they are given, so it has to stay in step with the account rows after every rebuild
    // or drag.
    lateinit var serviceModelArrayList: ArrayList<AccountService>
    private var fingerprintHelper: FingerprintAuthHelper? = null
    private var passcodeDialog: AlertDialog? = null
    // Consecutive fingerprint failures for lastSource; set back to 0 on a success and when it
    // reaches 3.
    private var retryCount = 0
    // Set in onAccountEditOrDelete; true makes removal delete only the local record, false makes
    // it go through deleteService and the server.
    private var isRemovingAssociate = false
    private val advertisements = ArrayList<AdvertiseModel>()
    private val accountServiceHandler = AccountServiceDao()
    var items = ArrayList<ListItem<*>>() // Sliders + Accounts + Promotions
        private set
    // Source of the previous failed fingerprint result; a failure with a different source starts
    // retryCount again at 1.
    private var lastSource = ""
    // Id of the account picked for removal, read later by deleteService and by the delete branches
    // of onFingerprintResult, onPasscodeResult and onResponse.
    private var selectedServiceId = ""

    // Resolved through Koin the first time it is used, which is the first observeSlides call.
    private val viewModel: PromotionsViewModel by lazy {
        getViewModel<PromotionsViewModel>()
    }

    // The response comes back asynchronously in onResponse under request code 111. With
    // showProgress true the dialog is only built here; showing it is left to progressReceiver.
    private fun fetchAdvertisements(showProgress: Boolean) {
        if (showProgress){
            progressDialog = ProgressDialog(mainActivity)
            progressDialog!!.setMessage(mainActivity.getString(R.string.api_loader_msg))
            progressDialog!!.setCancelable(false)
        }

        val map = HashMap<String, String>()
        // The language query value is the same LocaleUtils index that setupViews uses to choose
        // the menu label side.
        val t = ApiRequestTask(this, "https://api.telecom-app.example/v1/advertisements" +
                "?language=${LocaleUtils.getLanguageIndex(activity)}" +
                "&targeted_screen=MyLTT",
                map, "GET", 111, "", false)
        t.startRequest()
    }

    // Fired by "broadcast_refresh_account_list": stops the spinner and rebuilds from the DAO; the
    // empty list assigned first is replaced at once when populateList reads the DAO.
    private val refreshReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false
            serviceModelArrayList = ArrayList()
            populateList()
        }
    }
    // Fired by "broadcast_refresh_main_page": shows the progress dialog and posts its dismissal
    // after 7000 ms, so the dialog closes even when no other code dismisses it.
    private val progressReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (!mainActivity.isFinishing)
                progressDialog!!.show()
            Handler().postDelayed({
                if (progressDialog != null && progressDialog!!.isShowing) progressDialog!!.dismiss()
            }, 7000)
        }
    }

    // Fired by "broadcast_refresh_account_staus"; it acts only while the fragment in
    // frame_container carries this class's simple name as its tag, so the rebuild and toast are
    // skipped while another screen is on top.
    private val accountStatusReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (fragmentManager != null) {
                val currentFragment: Fragment? = fragmentManager!!.findFragmentById(R.id.frame_container)
                if (currentFragment != null) {
                    // if your current fragment is your expected fragment
                    if (currentFragment.tag == AccountListFragment::class.java.simpleName) {
                        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false
                        serviceModelArrayList = ArrayList()
                        populateList()
                        // Without an "error" extra nothing more is shown; of the error values,
                        // only "NETWORK_FAILURE" produces a toast.
                        if (intent.getStringExtra("error") != null)
                            if (intent.getStringExtra("error") == "NETWORK_FAILURE") {
                                DialogHelper.showInternetErrorToast(this@AccountListFragment.context)
                            }

                    }
                }
            }
        }
    }

    // Takes an AccountService sent under "DATA" and opens its detail screen through
    // navigateToService, copying the account into a new bundle under the same key.
    private val serviceDataReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val bundle: Bundle? = intent.extras
            if (bundle != null){
                val account = bundle.getParcelable<AccountService>("DATA")

                if (account != null){
                    val bundle = Bundle().apply {
                        putParcelable("DATA", account)
                    }

                    navigateToService(account.service_type, account.packageType, bundle)
                }
            }
        }
    }

    // Drag-only reordering. fromPosition keeps where a drag began and toPosition the latest
    // target; both stay -1 between drags and are reset in clearView.
    private val itemTouchCallback = object : ItemTouchHelper.Callback() {

        private var fromPosition: Int = -1
        private var toPosition: Int = -1

        override fun onMove(
            rv: RecyclerView,
            viewHolder: RecyclerView.ViewHolder,
            target: RecyclerView.ViewHolder
        ): Boolean {

            val from = viewHolder.getAdapterPosition()
            val to = target.getAdapterPosition()

            // Only the first onMove of a drag sets fromPosition. Example: a row dragged from 1 to
            // 3 fires onMove(1,2) then onMove(2,3), leaving fromPosition 1 and toPosition 3.
            if (fromPosition == -1) fromPosition = from
            toPosition = to

            // Prevent dragging outside the account list
            if (items[toPosition].type == 495 ||
                items[toPosition].type == 485 ||
                items[from].type == 495 ||
                items[from].type == 485) return false

            // Returning true tells ItemTouchHelper that the adapter moved the row; the false
            // branch above leaves the adapter untouched, so the advertisement (495) and slide
            // (485) blocks built in populateList never change place.
            adapter!!.moveItem(from, to)
            return true
        }

        // Nothing to do here because isItemViewSwipeEnabled returns false.
        override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) = Unit

        override fun interpolateOutOfBoundsScroll(
            recyclerView: RecyclerView,
            viewSize: Int,
            viewSizeOutOfBounds: Int,
            totalSize: Int,
            msSinceStartScroll: Long
        ): Int {
            // Auto-scroll while dragging past an edge uses a fixed step of 10 in the direction of
            // the overflow, whatever its size or duration: an overflow of -35 gives -10, one of 80
            // gives 10, and 0 gives 0.
            return Math.signum(viewSizeOutOfBounds.toFloat()).toInt() * 10
        }

        // Any non-idle state counts as a drag start; holders implementing ItemTouchViewHolder get
        // the start position recorded by onMove.
        override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
            if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
                // Drag started
                if (viewHolder is ItemTouchViewHolder)
                    viewHolder.onItemSelected(fromPosition)
            }

            super.onSelectedChanged(viewHolder, actionState)
        }

        // Runs when the row is dropped. Order is saved only if the drag really changed position,
        // so a row lifted and dropped in place (2 to 2) or never moved writes nothing.
        override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
            super.clearView(recyclerView, viewHolder)

            // Drag stopped
            if (fromPosition != -1 && toPosition != -1 && fromPosition != toPosition)
                persistOrder(fromPosition, toPosition)

            viewHolder.itemView.alpha = 1.0f
            if (viewHolder is ItemTouchViewHolder)
                viewHolder.onItemDeselected(fromPosition, toPosition)

            // Reset so that the next drag's first onMove records a new start.
            fromPosition = -1
            toPosition = -1
        }

        override fun getMovementFlags(
            recyclerView: RecyclerView,
            viewHolder: RecyclerView.ViewHolder
        ): Int {
            // The advertisement and slide rows get the flags shown here, and all other rows may be
            // dragged up, down, left or right; swipe flags are 0 for every row.
            if (viewHolder.getItemViewType() == 495 ||
                viewHolder.getItemViewType() == 485)
                return ItemTouchHelper.Callback.makeMovementFlags(-1, 0)

            return ItemTouchHelper.Callback.makeMovementFlags(
                ItemTouchHelper.UP or ItemTouchHelper.DOWN or ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT,
                0
            )
        }

        override fun isItemViewSwipeEnabled(): Boolean = false

        override fun isLongPressDragEnabled(): Boolean = true

        // The new order is read from items, not from its arguments: the account entries (type 618)
        // are taken in their on-screen order and each one's index is saved as its order.
        private fun persistOrder(wrongFromPosition: Int, wrongToPosition: Int) {
            // Rebinds every row after the moves that adapter.moveItem made during the drag.
            adapter!!.notifyDataSetChanged()

            // Persist the changes in position
            val originalAccountList = ArrayList(items.filter {
                it.type == 618
            })

            // The loop bound is the account count, which matches the number of 618 entries because
            // populateList adds one per account. Example: accounts A, B, C with C dragged to the
            // top give items order C, A, B, so C.order=0, A.order=1, B.order=2.
            for (i in serviceModelArrayList.indices) {
                (originalAccountList[i].item as? AccountService)?.let {
                    it.order = i

                    accountServiceHandler.save(it)
                }
            }
            // onAccountClick indexes serviceModelArrayList, so it takes the new order too
            serviceModelArrayList = accountServiceHandler.allServiceDetail
        }

    }

    // Wires the screen once per view: slide observation, the pull-to-refresh handler, click
    // targets, the RecyclerView with drag support, the advertisement fetch, the action menu and
    // the toolbar, and finally a first populateList that shows accounts before advertisements or
    // slides arrive.
    private fun setupViews() {
        observeSlides()

        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setOnRefreshListener {
            fetchAdvertisements(false)
            observeSlides()

            // Reads a fresh list from the DAO into a local copy; the field of the same name is not
            // changed here.
            val serviceModelArrayList: ArrayList<AccountService> = accountServiceHandler.allServiceDetail
            var refreshedServices = 0
            // A service is refreshed when isServiceEnable is "true" in any case, and also when it
            // is blank; only a non-blank value other than "true" is skipped. Example: "true" and
            // "" are refreshed, "false" is not. refreshedServices counts the refresh requests
            // made.
            for (i in serviceModelArrayList.indices) {
                if (AppUtils.isNotBlank(serviceModelArrayList[i].isServiceEnable)) {
                    if (serviceModelArrayList[i].isServiceEnable.equals("true", ignoreCase = true)) {
                        refreshedServices++
                        LTTApplication().refreshAccountService(
                                serviceModelArrayList[i].id,
                                "",
                                "",
                                false,
                                false
                        )
                    }
                } else {
                    refreshedServices++
                    LTTApplication().refreshAccountService(
                            serviceModelArrayList[i].id,
                            "",
                            "",
                            false,
                            false
                    )
                }
            }

            Handler().postDelayed({
                // After 600 ms the spinner is stopped only if no service was refreshed. Otherwise
                // it waits for refreshReceiver or accountStatusReceiver to turn it off.
                // The view is gone when the user has left the screen meanwhile.
                val refreshLayout = view?.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
                if (refreshLayout != null && refreshLayout.isRefreshing() && refreshedServices == 0)
                refreshLayout.isRefreshing = false
            }, 600)
        }

        // Every click target is routed to onClick, which dispatches on the view id.
        requireView().findViewById<ImageView>(R.id.imgPlus).setOnClickListener(this)
        requireView().findViewById<View>(R.id.action_add_account).setOnClickListener(this)
        requireView().findViewById<View>(R.id.background_dimmer).setOnClickListener(this)

        requireView().findViewById<FloatingActionButton>(R.id.action_add_account).setOnClickListener(this)
        requireView().findViewById<FloatingActionButton>(R.id.action_top_up).setOnClickListener(this)
        requireView().findViewById<FloatingActionButton>(R.id.redeemCouponBtn).setOnClickListener(this)

        val layoutManager = LinearLayoutManager(mainActivity)
        requireView().findViewById<RecyclerView>(R.id.accountsRecyclerView).layoutManager = layoutManager

        // Implement drag and drop for account list items
        ItemTouchHelper(itemTouchCallback).let {
            // Long-pressing a row starts a drag (isLongPressDragEnabled), handled by
            // itemTouchCallback.
            it.attachToRecyclerView(requireView().findViewById(R.id.accountsRecyclerView))
        }

        // advertisements is a field and outlives the view, so when a view is rebuilt with
        // advertisements already loaded, the list is redrawn at once instead of fetched again with
        // a progress dialog.
        if (advertisements.isEmpty()) {
            fetchAdvertisements(true)
        } else {
            refreshIfNotEmpty()
        }

        // A language index of "0" puts the menu labels on the side chosen by true; any other index
        // uses false.
        if ("0".equals(LocaleUtils.getLanguageIndex(activity), ignoreCase = true)) {
            requireView().findViewById<FloatingActionsMenu>(R.id.fabMenu).setLablePosion(true)
        } else {
            requireView().findViewById<FloatingActionsMenu>(R.id.fabMenu).setLablePosion(false)
        }
        // The dimmer is visible only while the menu is expanded; tapping it collapses the menu
        // through onClick.
        requireView().findViewById<FloatingActionsMenu>(R.id.fabMenu).setOnFloatingActionsMenuUpdateListener(object : FloatingActionsMenu.OnFloatingActionsMenuUpdateListener {
            override fun onMenuCollapsed() {
                hideView(requireView().findViewById<View>(R.id.background_dimmer))

            }

            override fun onMenuExpanded() {
                showView(requireView().findViewById<View>(R.id.background_dimmer))

            }
        })
        hideView(requireView().findViewById<ImageView>(R.id.ivBack))
        showView(requireView().findViewById<ImageView>(R.id.ivSetting))
        requireView().findViewById<TextView>(R.id.tvTitle).setText(
                AppUtils.getStringText(activity, R.string.myltt_tab))
        requireView().findViewById<ImageView>(R.id.ivSetting).setImageResource(R.drawable.notification)
        requireView().findViewById<ImageView>(R.id.ivSetting).setOnClickListener(this)

        populateList()
    }

    // Every ListLoaded result caches the slides in Paper under the key populateList reads and then
    // rebuilds the list; other states are ignored. Called from setupViews and on each
    // pull-to-refresh.
    private fun observeSlides() {
        viewModel.loadPromotionSlides().observe(viewLifecycleOwner) {
            when (it) {
                is ListLoaded<*> -> {
                    Paper.book().write("PROMOTION_SLIDES_DOCUMENT_KEY", it.items as ArrayList<*>)
                    populateList()
                }
            }
        }
    }

    // Full rebuild: items becomes the advertisement block (only if any advertisements are loaded),
    // one row per account, then the slide block (only if at least one slide passes the filter),
    // and a new adapter is set. With no accounts only the empty layout is shown, and items and
    // adapter keep their previous contents.
    private fun populateList() {
        val accountServiceHandler = AccountServiceDao()
        // Uses a new DAO instance local to this method and refreshes the field that click handlers
        // index.
        serviceModelArrayList = accountServiceHandler.allServiceDetail

        if (serviceModelArrayList.size > 0) {
            requireView().findViewById<LinearLayout>(R.id.emptyLayout).visibility = View.GONE
            requireView().findViewById<RelativeLayout>(R.id.contentLayout).visibility = View.VISIBLE

            // Cleared and refilled in place, so the same list object stays referenced across
            // rebuilds.
            items.clear()
            if(advertisements.isNotEmpty()) {
                items.add(ListItem(
                    advertisements,
                    495
                ))
            }

            // Add the accounts
            for (account in serviceModelArrayList) {
                items.add(ListItem(
                    account,
                    618
                ))
            }

            // Prepare the promotions list
            val itemPromotionSlides = Paper.book()
                .read<ArrayList<PromotionSlide>>("PROMOTION_SLIDES_DOCUMENT_KEY")
            val accountServices = accountServiceHandler.allServiceDetail
            val myPromotions = arrayListOf<Promotion>()

            // Slides are considered only when at least one account exists and the Paper read
            // returned a non-empty list; a missing cache entry reads as null and skips the whole
            // block.
            if (accountServices.isNotEmpty() && itemPromotionSlides?.isNotEmpty() == true) {
                accountServices.forEach {
                    // Each account's promotions live in a Paper book named after its username; its
                    // active, available and comingSoon lists are pooled for the slide filter.
                    val itemPromotions = Paper.book(it.username)
                        .read<PromotionsList>("PROMOTIONS_DOCUMENT_KEY")
                    if (itemPromotions != null) {
                        myPromotions.addAll(itemPromotions.active)
                        myPromotions.addAll(itemPromotions.available)
                        myPromotions.addAll(itemPromotions.comingSoon)
                    }
                }

                val availableSlides = arrayListOf<PromotionSlide>()
                // Slides whose displayLogic is not HAS_RELATED_SERVICE are always kept; the rest
                // are kept only when their promotionId matches the id of a pooled promotion.
                // Example: a slide with promotionId 42 survives only if some account's cached list
                // has a promotion with id 42.
                itemPromotionSlides?.forEach { slide ->
                    if (slide.displayLogic != PromotionDisplayLogic.HAS_RELATED_SERVICE) {
                        availableSlides.add(slide)
                    } else {
                        // Only show the slide when one of the accounts has the related promotion
                        if (myPromotions.any { it.id == slide.promotionId }) {
                            availableSlides.add(slide)
                        }
                    }
                }

                // Add the promotion sliders
                if (availableSlides.isNotEmpty()) {
                    items.add(ListItem(
                            availableSlides,
                            485
                    ))
                }
            }

            // A new adapter on each rebuild; this fragment receives its card and action callbacks.
            adapter = AccountListAdapter(mainActivity, items, this, this)
            requireView().findViewById<RecyclerView>(R.id.accountsRecyclerView).adapter = adapter

        } else {
            requireView().findViewById<LinearLayout>(R.id.emptyLayout).visibility = View.VISIBLE
            requireView().findViewById<RelativeLayout>(R.id.contentLayout).visibility = View.GONE
        }
    }

    // serviceType selects the screen family and packageType "payg" (any case) selects the
    // pay-as-you-go screen within it. Types "6", "7", "8" and "10" share PaygAccountFragment and
    // MonthlyNetPlanFragment, "9" uses LibyaPaygFragment and LibyaPhoneFragment, and any other
    // type opens nothing. The bundle holds the account under "DATA".
    private fun navigateToService(serviceType: String, packageType: String, bundle: Bundle?) {
        when (serviceType) {
            "6" -> {
                if ("payg".equals(packageType, ignoreCase = true)) {
                    mainActivity.replaceFragment(PaygAccountFragment(), true, true, false, true,
                            PaygAccountFragment::class.java.simpleName, bundle)
                } else {
                    mainActivity.replaceFragment(MonthlyNetPlanFragment(), true, true, false, true,
                            MonthlyNetPlanFragment::class.java.simpleName, bundle)
                }
            }

            "7" -> {
                if ("payg".equals(packageType, ignoreCase = true)) {
                    mainActivity.replaceFragment(PaygAccountFragment(), true, true, false, true,
                            PaygAccountFragment::class.java.simpleName, bundle)
                } else {
                    mainActivity.replaceFragment(MonthlyNetPlanFragment(), true, true, false, true,
                            MonthlyNetPlanFragment::class.java.simpleName, bundle)
                }
            }

            "8", "10" -> {
                if ("payg".equals(packageType, ignoreCase = true)) {
                    mainActivity.replaceFragment(PaygAccountFragment(), true, true, false, true,
                            PaygAccountFragment::class.java.simpleName, bundle)
                } else {
                    mainActivity.replaceFragment(MonthlyNetPlanFragment(), true, true, false, true,
                            MonthlyNetPlanFragment::class.java.simpleName, bundle)
                }
            }


            "9" -> {
                if ("payg".equals(packageType, ignoreCase = true)) {
                    mainActivity.replaceFragment(LibyaPaygFragment(), true, true, false, true,
                            LibyaPaygFragment::class.java.simpleName, bundle)
                } else {
                    mainActivity.replaceFragment(LibyaPhoneFragment(), true, true, false, true,
                            LibyaPhoneFragment::class.java.simpleName, bundle)
                }
            }
        }
    }

    private fun stopSliders() {
        // Slider blocks can only be the first or last row, so only those two positions are
        // checked. With an empty adapter the positions are 0 and -1; holders that are not laid out
        // or are not SliderViewHolder are skipped by the type check.
        val holderIndices = listOf(0, (adapter?.itemCount ?: 0) - 1)
        holderIndices.forEach {
            val holder = view?.findViewById<RecyclerView>(R.id.accountsRecyclerView)?.findViewHolderForAdapterPosition(it)
            if (holder is SliderViewHolder)
                holder.sliderViewPager?.pauseAutoScroll()
        }
    }

    // Handles positive-button dismissals by source. IS_FROM_REMOVE_SERVICE is the removal
    // confirmation from onAccountEditOrDelete: fingerprint is used when the profile setting stores
    // the success value, otherwise the passcode dialog opens. The reset confirmation leads to a
    // success dialog whose source OPERATION_COMPLETED then restarts at WelcomeActivity.
    override fun onDismissedSource(successPressed: Boolean, source: String) {
        if (successPressed) {
            if ("IS_FROM_REMOVE_SERVICE".equals(source, ignoreCase = true)) {
                val fingerprintKeyValue =
                        PrefStore.getLttString(activity, "PROFILE_SETTING_FINGERPRINT_KEY")
                if ("PROFILE_SETTING_FINGERPRINT_SUCCESS_VALUE".equals(fingerprintKeyValue, ignoreCase = true)) {
                    fingerprintHelper = FingerprintAuthHelper(activity, this, source, this)
                    fingerprintHelper!!.checkFingerprintAvailability()
                } else {
                    DialogHelper.showPasscodeDialog(activity, source, this, false)
                }
            } else if ("Forgot_Pass_dialog_reset".equals(source, ignoreCase = true)) {
                AppUtils.showSuccessDialog(context, this,
                        "OPERATION_COMPLETED")
            } else if ("OPERATION_COMPLETED".equals(source, ignoreCase = true)) {
                val i = Intent(activity, WelcomeActivity::class.java)
                // Clearing the task leaves no way back to this screen from WelcomeActivity.
                i.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                startActivity(i)
                activity!!.overridePendingTransition(R.anim.slide_in, R.anim.slide_out)
            }
        }
    }

    // The user chose to type a passcode in the fingerprint dialog; previousScreenSource carries
    // the original flow's source, so the passcode result still reaches the IS_FROM_REMOVE_SERVICE
    // branch of onPasscodeResult.
    override fun onDismissedSourceWithPreviousDialogSource(successPressed: Boolean, source: String, previousScreenSource: String) {
        if (successPressed) {
            if ("FINGER_PRINT_ENTER_PASSCODE_CLICKED".equals(source, ignoreCase = true)) {
                passcodeDialog?.dismiss()
                Log.d("AAA", "onDismissedSourceWithPreviousDialogSource: $previousScreenSource")

                DialogHelper.showPasscodeDialog(activity, previousScreenSource, this, true)
            }
        }
    }

    override fun onDismissed(successPressed: Boolean) {}

    // When showPasscodeDialog is true, a fingerprint prompt with an "enter passcode" option is
    // shown and, on API 23 and up, the helper starts listening; when false, the passcode dialog
    // opens straight away. The prompt is kept in passcodeDialog so later results can close it.
    override fun onFingerprintChecked(showPasscodeDialog: Boolean, sourceOfScreen: String) {
        if (showPasscodeDialog) {
            val message = AppUtils.getStringText(activity,
                    R.string.fingerprint_scan_your_finger_chnage_password)
            passcodeDialog = DialogHelper.showHtmlTwoButtonDialog(activity,
                    AppUtils.getDrawableCompat(activity, R.drawable.finger_scan),
                    activity!!.getString(R.string.warning),
                    this, message,
                    true, true, AppUtils.getStringText(activity, R.string.enter_passcode_dialog_title),
                    AppUtils.getStringText(activity, R.string.cancel_capital_text), "FINGER_PRINT_ENTER_PASSCODE_CLICKED", sourceOfScreen)

            // Start listening for the fingerprint
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) fingerprintHelper?.startAuthentication()
        } else DialogHelper.showPasscodeDialog(activity, sourceOfScreen, this, true)
    }

    // A success continues the removal exactly as onPasscodeResult does. Failures are counted per
    // source: three in a row for the same source close the prompt and fall back to the passcode
    // dialog. Example: failures with sources R, R, R give counts 1, 2, 3 and then the fallback; R,
    // S, R gives 1, 1, 1.
    override fun onFingerprintResult(successPressed: Boolean, sourceOfScreen: String) {
        if (successPressed) {
            passcodeDialog?.dismiss()
            retryCount = 0
            if ("IS_FROM_REMOVE_SERVICE".equals(sourceOfScreen, ignoreCase = true)) {
                if (isRemovingAssociate) {
                    // An associate account is only removed locally, so the list is renumbered and
                    // redrawn at once; for other accounts deleteService asks the server, and the
                    // local record is removed when response 222 succeeds.
                    accountServiceHandler.deleteById(selectedServiceId)

                    val itemList = accountServiceHandler.allServiceDetail
                    // Renumbers the remaining accounts so their orders run 0 to n-1 with no gap.
                    // Example: orders 0, 1, 2, 3 with the account at 1 deleted become 0, 1, 2.
                    for (i in itemList.indices) {
                        val accountServiceModel = accountServiceHandler.allServiceDetail[i]
                        accountServiceModel.order = i
                        accountServiceHandler.save(accountServiceModel)
                    }

                    populateList()
                } else {
                    deleteService()
                }
            }
        } else {
            if (AppUtils.isNotBlank(lastSource)) {
                if (sourceOfScreen.equals(lastSource, ignoreCase = true)) {
                    retryCount += 1
                } else {
                    retryCount = 1
                }
            } else {
                retryCount = 1
            }
            lastSource = sourceOfScreen
            if (retryCount == 3) {
                retryCount = 0
                passcodeDialog?.dismiss()
                DialogHelper.showPasscodeDialog(activity, sourceOfScreen, this, true)
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_home, container, false)
    }

    // Builds the views, then, only while the "FIRST_TIME_API_CALL" preference is "true", refreshes
    // each account whose isServiceEnable is "true"; blank values are left out here, unlike in
    // pull-to-refresh. The flag is then written as "false" whatever happened.
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setupViews()

        val firstTimeApiCall = PrefStore.getLttString(mainActivity, "FIRST_TIME_API_CALL")
        if ("true".equals(firstTimeApiCall, ignoreCase = true)) {
            val serviceArrayList: ArrayList<AccountService> = accountServiceHandler.allServiceDetail
            val enabledServiceAccounts = ArrayList<AccountService>()
            for (i in serviceArrayList.indices) {
                val accountServiceModel = serviceArrayList[i]
                if (AppUtils.isNotBlank(accountServiceModel.isServiceEnable)) {
                    if ("true".equals(accountServiceModel.isServiceEnable, ignoreCase = true))
                        enabledServiceAccounts.add(accountServiceModel)
                }
            }

            // The spinner is turned on only if at least one refresh is requested; refreshReceiver
            // or accountStatusReceiver turns it off.
            if (enabledServiceAccounts.isNotEmpty() && !mainActivity.isFinishing)
                requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
                    .isRefreshing = true
            for (j in enabledServiceAccounts.indices) {
                val accountServiceModel = enabledServiceAccounts[j]
                LTTApplication().refreshAccountService(accountServiceModel.id, "", "", false, false)
            }
        }

        PrefStore.putLttString(mainActivity, "FIRST_TIME_API_CALL", "false")
        // One-shot alert: the flag is set back to "false" right after the alert is shown.
        if ("true".equals(PrefStore.getLttString(activity, "is_service_added"), ignoreCase = true)) {
            DialogHelper.showDefaultAlert(activity)
            PrefStore.putLttString(activity, "is_service_added", "false")
        }
    }

    // Redraws only when advertisements are loaded; otherwise the list already drawn by setupViews
    // stays as it is.
    private fun refreshIfNotEmpty(){
        if (advertisements.size > 0)
            populateList()
    }

    // Menu actions collapse the action menu first. Adding an account through the menu needs an
    // internet connection, while imgPlus opens the same account-type screen without that check.
    override fun onClick(v: View) {
        when (v.id) {
            R.id.action_top_up -> {
                (requireView().findViewById<FloatingActionsMenu>(R.id.fabMenu)).collapse()
                mainActivity.replaceFragment(AccountFragment(), true, true, false,
                        true, AccountFragment::class.java.simpleName, null)
            }

            R.id.action_add_account -> {
                (requireView().findViewById<FloatingActionsMenu>(R.id.fabMenu)).collapse()
                if (AppUtils.hasInternet(context)) {
                    mainActivity.replaceFragment(SelectAccountTypeFragment(), true, true, false,
                            true, SelectAccountTypeFragment::class.java.simpleName, null)
                } else {
                    AppUtils.showToast(
                            getString(R.string.internet_error), context)
                }
            }

            R.id.ivSetting ->
                mainActivity.replaceFragment(NotificationFragment(), true, true, false,
                        true, NotificationFragment::class.java.simpleName, null)

            R.id.redeemCouponBtn -> {
                (requireView().findViewById<FloatingActionsMenu>(R.id.fabMenu)).collapse()
                startActivity(Intent(context, RedeemCouponActivity::class.java))
                activity?.overridePendingTransition(R.anim.fragment_fade_enter, R.anim.fragment_fade_exit)
            }

            R.id.background_dimmer -> (requireView().findViewById<FloatingActionsMenu>(R.id.fabMenu)).collapse()
            R.id.imgPlus -> mainActivity.replaceFragment(SelectAccountTypeFragment(), true, true, false,
                    true, SelectAccountTypeFragment::class.java.simpleName, null)
        }
    }

    // Two requests land here. Code 111 carries advertisements: a JSON object body is only logged,
    // while an array body replaces the advertisement list. Code 222 is the result of
    // deleteService.
    override fun onResponse(base: ResponseBase?, requestCode: Int) {
        if (requestCode == 111 && base != null)
            if (base.status == 200) {

                val response = base.result
                if (!TextUtils.isEmpty(response)) {
                    try {
                        // nextValue tells an object body from an array body before either is
                        // parsed.
                        val nextValue = JSONTokener(response).nextValue()
                        if (nextValue is JSONObject) {
                            val responseJsonObject = JSONObject(response)
                            LogUtils.log(responseJsonObject.toString())
                        } else if (nextValue is JSONArray) {
                            val responseJsonArray = JSONArray(response)
                            advertisements.clear()
                            for (i in 0 until responseJsonArray.length()) {
                                // Each entry needs all five string fields; getString throws on a
                                // missing one, the catch below stops the loop, and the list keeps
                                // only the entries read before it, without a redraw.
                                val advertisementJson = responseJsonArray.getJSONObject(i)
                                val advertiseModel = AdvertiseModel()
                                val id = advertisementJson.getString("id")
                                val image = advertisementJson.getString("image")
                                val title = advertisementJson.getString("title")
                                val content = advertisementJson.getString("content")
                                val external_url = advertisementJson.getString("external_url")
                                advertiseModel.id = id
                                advertiseModel.image = image
                                advertiseModel.title = title
                                advertiseModel.content = content
                                advertiseModel.external_url = external_url
                                advertisements.add(advertiseModel)

                                // Jumps to the top, where the advertisement block is placed.
                                if (serviceModelArrayList.size > 0) {
                                    val recyclerView: RecyclerView = requireView().findViewById(R.id.accountsRecyclerView)
                                    recyclerView.scrollToPosition(0)
                                }
                            }

                            refreshIfNotEmpty()
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }

        // A 200 response with a non-empty body removes the local record, renumbers orders from 0
        // and redraws. A null response or any other status shows an error dialog with the server's
        // message; a 200 with an empty body changes nothing.
        if (requestCode == 222) {
            if (base != null && base.status == 200) {
                if (!TextUtils.isEmpty(base.result)) {
                    accountServiceHandler.deleteById(selectedServiceId)

                    // Rearrange order array
                    val itemList = accountServiceHandler.allServiceDetail
                    for (i in itemList.indices) {
                        val accountServiceModel = accountServiceHandler.allServiceDetail[i]
                        accountServiceModel.order = i
                        accountServiceHandler.save(accountServiceModel)
                    }

                    populateList()
                }
            } else {
                DialogHelper.showTypedDialogSafely("DIALOG_TYPE_ERROR",
                        activity,
                        this,
                        base?.error?.message)
            }
        }
    }

    // position indexes serviceModelArrayList. Enabled accounts open their service screen only when
    // the status is ACTIVE, Expired or Lost (any case); other statuses do nothing. Any
    // isServiceEnable value other than "true" leads to the activation dialog.
    override fun onAccountClick(position: Int) {
        val accountServiceModel = serviceModelArrayList[position]
        val status = accountServiceModel.status

        val bundle = Bundle().apply {
            putParcelable("DATA", accountServiceModel)
        }

        if ("true".equals(accountServiceModel.isServiceEnable, ignoreCase = true)) {
            if ("ACTIVE".equals(status, ignoreCase = true) || "Expired".equals(status, ignoreCase = true)
                    || "Lost".equals(status, ignoreCase = true)) {
                navigateToService(accountServiceModel.service_type, accountServiceModel.packageType, bundle)
            }
        } else {
            val activateMessage = mainActivity.resources.getString(R.string.alert_actice_account)
            showInactiveDialog(activateMessage, mainActivity, accountServiceModel)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Receivers are dropped with the view because their handlers call requireView.
        LocalBroadcastManager.getInstance(mainActivity).unregisterReceiver(refreshReceiver)
        LocalBroadcastManager.getInstance(mainActivity).unregisterReceiver(serviceDataReceiver)
        LocalBroadcastManager.getInstance(mainActivity).unregisterReceiver(accountStatusReceiver)
        LocalBroadcastManager.getInstance(mainActivity).unregisterReceiver(progressReceiver)
    }

    override fun onPause() {
        super.onPause()
        // Stops slider auto-scroll while the screen is not in front.
        stopSliders()
    }

    override fun onResume() {
        super.onResume()
        if (context != null) {
            // Receivers are registered on each resume and unregistered in onDestroyView, so a
            // resume without a new view first drops the registrations of the last one.
            LocalBroadcastManager.getInstance(context!!).unregisterReceiver(refreshReceiver)
            LocalBroadcastManager.getInstance(context!!).unregisterReceiver(accountStatusReceiver)
            LocalBroadcastManager.getInstance(context!!).unregisterReceiver(progressReceiver)
            // Registers the list refresh, account status and main-page progress receivers.
            LocalBroadcastManager.getInstance(context!!).registerReceiver(
                    refreshReceiver, IntentFilter("broadcast_refresh_account_list"))
            LocalBroadcastManager.getInstance(context!!).registerReceiver(
                    accountStatusReceiver, IntentFilter("broadcast_refresh_account_staus"))
            LocalBroadcastManager.getInstance(context!!).registerReceiver(
                    progressReceiver, IntentFilter("broadcast_refresh_main_page"))
        }
    }

    // Activate only marks the account enabled in the local store and redraws; no request is sent.
    // Cancel closes the dialog through a no-op handler.
    private fun showInactiveDialog(msg: String, context: Context, accountServiceModel: AccountService) {
        val alertDialogBuilder = AlertDialog.Builder(context)
        alertDialogBuilder.setTitle(context.resources.getString(R.string.sorry))
        alertDialogBuilder.setMessage(msg)
        alertDialogBuilder.setPositiveButton(context.resources.getString(R.string.activate)
        ) { dialogInterface, i ->
            accountServiceModel.isServiceEnable = "true"
            accountServiceHandler.save(accountServiceModel)
            populateList()
        }
        alertDialogBuilder.setNegativeButton(context.resources
                .getString(R.string.cancel_text)
        ) { dialog: DialogInterface?, which: Int ->
            this.ignoreDialogClick(dialog, which)
        }
        val alert = alertDialogBuilder.create()
        alert.show()
    }

    private fun ignoreDialogClick(dialog: DialogInterface?, which: Int) {}

    // A passcode success continues the removal like onFingerprintResult. A success from the
    // forgot-passcode flow asks for reset confirmation, whose positive answer comes back to
    // onDismissedSource as "Forgot_Pass_dialog_reset".
    override fun onPasscodeResult(successPressed: Boolean, source: String) {
        if (successPressed) {
            if ("IS_FROM_REMOVE_SERVICE".equals(source, ignoreCase = true)) {
                if (isRemovingAssociate) {
                    accountServiceHandler.deleteById(selectedServiceId)

                    val accountList = accountServiceHandler.allServiceDetail
                    for (i in accountList.indices) {
                        val accountServiceModel = accountServiceHandler.allServiceDetail[i]
                        accountServiceModel.order = i
                        accountServiceHandler.save(accountServiceModel)
                    }

                    populateList()
                } else {
                    deleteService()
                }
            } else if (DialogHelper.FORGOT_PASSCODE_SOURCE.equals(source, ignoreCase = true)) {
                DialogHelper.showTwoButtonDialog(activity,
                        AppUtils.getDrawableCompat(activity, R.drawable.reset_logo),
                        AppUtils.getStringText(context, R.string.warning),
                        this,
                        AppUtils.getStringText(activity, R.string.reset_are_you_text),
                        true, true,
                        AppUtils.getStringText(activity, R.string.yes),
                        AppUtils.getStringText(activity, R.string.cancel_text),
                        "Forgot_Pass_dialog_reset")
            }
        }
    }

    // Edit opens UpdateAccountPinPasswordActivity with the account. Delete stores the account id
    // and decides the removal path before asking for confirmation; a null isAssociate returns
    // before any dialog, though selectedServiceId has already been updated.
    override fun onAccountEditOrDelete(position: Int, needEdit: Boolean) {
        if (needEdit) {
            val intent = Intent(mainActivity, UpdateAccountPinPasswordActivity::class.java)
            val mBundle = Bundle()
            mBundle.putParcelable("accountServiceModel", serviceModelArrayList[position])
            intent.putExtras(mBundle)
            startActivity(intent)
            mainActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out)
        } else {
            selectedServiceId = serviceModelArrayList[position].id
            if (serviceModelArrayList[position].isAssociate == null) return
            isRemovingAssociate = "true".equals(serviceModelArrayList[position].isAssociate,
                    ignoreCase = true)

            val status = serviceModelArrayList[position].status
            // The Pool and Idle statuses force removal through the server even for an associate.
            // Example: isAssociate "true" with status "Idle" leaves isRemovingAssociate false, so
            // deleteService runs.
            if (AppUtils.isNotBlank(status) && "Pool".equals(status, ignoreCase = true)) {
                isRemovingAssociate = false
            } else if (AppUtils.isNotBlank(status) && "Idle".equals(status, ignoreCase = true)) {
                isRemovingAssociate = false
            }

            // The positive answer returns to onDismissedSource with source IS_FROM_REMOVE_SERVICE,
            // which starts the fingerprint or passcode check.
            DialogHelper.showSpannableTwoButtonDialog(activity,
                    AppUtils.getDrawableCompat(activity, R.drawable.warning),
                    AppUtils.getStringText(context, R.string.warning),
                    this,
                    AppUtils.getStringText(activity, R.string.warning_delete_service_account),
                    true, true,
                    AppUtils.getStringText(activity, R.string.yes),
                    AppUtils.getStringText(activity, R.string.cancel_text),
                    "IS_FROM_REMOVE_SERVICE",
                    "")
        }
    }

    companion object

    // With a blank id nothing is sent. Otherwise a DELETE with the bearer token is sent under
    // request code 222, and the account's cached promotions are removed before the request starts,
    // whether or not the server accepts it.
    private fun deleteService() {
        val map = HashMap<String, String>()
        if (AppUtils.isNotBlank(selectedServiceId)) {
            val api_url = "https://api.telecom-app.example/v1/account/services/" + selectedServiceId
            val bearer_token = ApiRequestTask.getBearerToken(activity!!)

            val t = ApiRequestTask(this, api_url, map, "DELETE", 222, bearer_token, true)
            val accountServiceModel = accountServiceHandler.findById(selectedServiceId)
            if (accountServiceModel != null){
                Paper.book(accountServiceModel.username).delete("PROMOTIONS_DOCUMENT_KEY")
            }

            t.startRequest()
        }
    }

}

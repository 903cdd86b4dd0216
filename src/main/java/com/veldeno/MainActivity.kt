/*
 * Runs the main screen: a four-tab footer whose selection swaps one fragment at a time into
 * frame_container through replaceFragment. onCreate inflates the layout and calls setupTabs, which
 * picks the starting tab from saved state, then the intent action, then tab 0. It may then stack a
 * notification screen and observe popups, showing a promotion dialog once its first image is
 * preloaded. The tab listener is attached only after that first selection, so the starting
 * fragment is loaded by explicit calls rather than by the listener. onResume repeats a Siren
 * version check each time the activity returns to the foreground.
 */
package com.veldeno

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import com.bumptech.glide.Glide
import com.google.android.material.tabs.TabLayout
import com.veldeno.cache.AccountServiceDao
import com.veldeno.fragments.AccountListFragment
import com.veldeno.fragments.MoreFragment
import com.veldeno.fragments.NotificationFragment
import com.veldeno.fragments.ProductsFragment
import com.veldeno.fragments.SelectAccountTypeFragment
import com.veldeno.fragments.UpdateAccountPinPasswordFragment
import com.veldeno.listener.BackPressHandler
import com.veldeno.model.AccountService
import com.veldeno.model.CallToActionTypes
import com.veldeno.model.PopupModel
import com.veldeno.ui.popups.PopupsViewModel
import com.veldeno.promotions.catalog.PromotionsListFragment
import com.veldeno.shared.state.DataLoaded
import com.veldeno.shared.state.DataState
import com.veldeno.ui.promotions.catalog.details.PromotionsCatalogActivity
import com.veldeno.ui.promotions.popup.PromotionPopupDialog
import com.veldeno.ui.promotions.popup.PromotionPopupListener
import com.veldeno.util.AppUtils
import com.veldeno.util.hideKeyboard
import com.veldeno.util.onDrawableReady
import com.veldeno.util.setViewVisible
import com.eggheadgames.siren.ISirenListener
import com.eggheadgames.siren.Siren
import com.eggheadgames.siren.SirenAlertType
import com.eggheadgames.siren.SirenVersionCheckType
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import org.jetbrains.anko.startActivity
import org.koin.androidx.viewmodel.ext.android.viewModel

class MainActivity : BaseActivity(), PromotionPopupListener {

    /**
     * Tabs 0 and 1 reuse these two instances across switches, while tabs 2 and 3 build a new
     * fragment each time they are chosen.
     */
    private val myLttFragment = AccountListFragment()
    private val productsFragment = ProductsFragment()


    /**
     * Set by a fragment through setBackHandler; onBackPressed consults it only while
     * UpdateAccountPinPasswordFragment is the current fragment.
     */
    private var backHandler: BackPressHandler? = null


    /**
     * Looked up again on every access, so it is valid only after setContentView has inflated a
     * layout containing tab_footer.
     */
    private val tabLayout: TabLayout
        get() = findViewById(R.id.tab_footer)

    private val updateListener: ISirenListener


    /**
     * Assigned once here, so the same listener object is handed to Siren on every onResume.
     */
    init{
        updateListener = UpdateListener()
    }

    /**
     * Only logs what Siren reports and takes no action on cancel, skip or error; what the user
     * sees is governed by the alert types set in checkForUpdate.
     */
    private class UpdateListener : ISirenListener {
        override fun onCancel() {
            Log.d(TAG, "onCancel")
        }

        override fun onError(e: Exception) {
            Log.d(TAG, "onError")
            e.printStackTrace()
        }

        override fun onDetectNewVersionWithoutAlert(version: String) {
            Log.d(TAG, "onDetectNewVersionWithoutAlert: $version")
        }

        override fun onShowUpdateDialog() {
            Log.d(TAG, "onShowUpdateDialog")
        }

        override fun onSkipVersion() {
            Log.d(TAG, "onSkipVersion")
        }

        override fun onLaunchGooglePlay() {
            Log.d(TAG, "onLaunchGooglePlay")
        }
    }

    /**
     * Reconfigures the shared Siren instance before each check: major updates get a forced alert,
     * minor, patch and version-code updates an optional one, revisions none. IMMEDIATELY checks on
     * this call rather than waiting for a daily or weekly interval.
     */
    private fun checkForUpdate() {
        val appUpdater = Siren.getInstance(applicationContext)
        appUpdater.setSirenListener(updateListener)
        appUpdater.setMajorUpdateAlertType(SirenAlertType.FORCE)
        appUpdater.setMinorUpdateAlertType(SirenAlertType.OPTION)
        appUpdater.setPatchUpdateAlertType(SirenAlertType.OPTION)
        appUpdater.setRevisionUpdateAlertType(SirenAlertType.NONE)
        appUpdater.setVersionCodeUpdateAlertType(SirenAlertType.OPTION)
        appUpdater.checkVersion(this, SirenVersionCheckType.IMMEDIATELY, "https://api.example/v1/version")
    }

    /**
     * Because the check sits here, it repeats on every resume, including returns from other
     * activities.
     */
    protected override fun onResume() {
        super.onResume()
        checkForUpdate()
    }

    /**
     * Positions 0 to 3 follow the tab order built in setupTabs; any other position, or a null
     * view, leaves the icon unchanged.
     */
    private fun setInactiveTabIcon(view: View?, position: Int) {
        view?.let {
            when (position) {
                0 -> it.findViewById<ImageView>(R.id.iv_tab)
                        .setImageResource(R.drawable.myltt)

                1 -> it.findViewById<ImageView>(R.id.iv_tab)
                        .setImageResource(R.drawable.products)

                2 -> it.findViewById<ImageView>(R.id.iv_tab)
                        .setImageResource(R.drawable.ic_promotions_unselected)

                3 -> it.findViewById<ImageView>(R.id.iv_tab)
                        .setImageResource(R.drawable.more_menu)
            }
        }
    }

    /**
     * Counterpart of setInactiveTabIcon with the selected drawables; the listener calls it on both
     * selection and reselection.
     */
    private fun setActiveTabIcon(view: View?, position: Int) {
        view?.let {
            when (position) {
                0 -> it.findViewById<ImageView>(R.id.iv_tab)
                        .setImageResource(R.drawable.myltt_active)
                1 -> it.findViewById<ImageView>(R.id.iv_tab)
                        .setImageResource(R.drawable.products_active)

                2 -> it.findViewById<ImageView>(R.id.iv_tab)
                        .setImageResource(R.drawable.ic_promotions_selected)

                3 -> it.findViewById<ImageView>(R.id.iv_tab)
                        .setImageResource(R.drawable.more_active)
            }
        }
    }


    // inflates the custom view of a footer tab
    private fun createTabView(id: Int, title: String, isActive: Boolean, isNotify: Boolean): View {
        // Inflated without a parent, so the TabLayout supplies layout params when setCustomView
        // attaches it; the active look comes only from which drawable the caller passes as id.
        val inflater = LayoutInflater.from(this)
        val view = inflater.inflate(R.layout.common_tab_view, null)
        val imgtab = view.findViewById<ImageView>(R.id.iv_tab)
        val txttab = view.findViewById<TextView>(R.id.tv_tab)
        imgtab.setImageResource(id)
        txttab.text = title
        return view
    }


    private fun showPromoPopup() {
        // Obtained through Koin's viewModel delegate and observed with this activity as lifecycle
        // owner; each emitted state is passed to onPopupStateChanged.
        val viewModel: PopupsViewModel by viewModel()
        viewModel.getDisplayablePopups().observe(this, Observer {
            onPopupStateChanged(this, it)
        })
    }

    /**
     * Receivers registered with LocalBroadcastManager for this action get the account under the
     * "DATA" extra; the cast throws ClassCastException if AccountService is not Parcelable.
     */
    private fun broadcastAccountService(accountService: AccountService) {
        val intent = Intent("broadcast_extra_package_dashboard")
        intent.putExtra("DATA", accountService as Parcelable)
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
    }

    //method for Bottom navigation
    private fun selectTabFragment(tabPosition: Int) {
        // Every branch replaces the container without a back-stack entry, so switching tabs
        // discards the previous tab's screen. replaceFragment stops early when the current
        // fragment already has the same tag, so asking for the visible tab again commits nothing.
        when (tabPosition) {
            0 -> {
                replaceFragment(
                        myLttFragment,
                        true,
                        add = false,
                        replace = true,
                        addToBackStack = false,
                        tag = AccountListFragment::class.java.simpleName,
                        bundle = null
                )
            }
            1 -> {
                replaceFragment(
                        productsFragment,
                        true,
                        add = false,
                        replace = true,
                        addToBackStack = false,
                        tag = productsFragment.javaClass.simpleName,
                        bundle = null
                )
            }
            2 -> {
                // A new PromotionsListFragment each time, tagged with the fixed string
                // "javaClass", which is what the tag check in replaceFragment compares against.
                replaceFragment(
                        PromotionsListFragment(),
                        true,
                        add = false,
                        replace = true,
                        addToBackStack = false,
                        tag = "javaClass",
                        bundle = null
                )
            }
            3 -> {
                replaceFragment(
                        MoreFragment(),
                        true,
                        add = false,
                        replace = true,
                        addToBackStack = false,
                        tag = MoreFragment::class.java.simpleName,
                        bundle = null
                )
            }
        }
    }

    companion object

    {
        private val TAG = MainActivity::class.java.simpleName


        // Only a DataLoaded state shows anything. The data is treated as a list of PopupModel, and
        // first() throws NoSuchElementException on an empty list. The dialog is shown only after
        // Glide has preloaded the first popup's image, and runOnUiThread keeps show() on the main
        // thread whichever thread the callback arrives on.
        private fun onPopupStateChanged(activity: MainActivity, dataState: DataState<*>) {
            if (dataState is DataLoaded<*>) {
                val dialog = PromotionPopupDialog(activity, dataState.data as List<PopupModel>, activity)
                // Touches outside the dialog do not dismiss it, so the user has to act through the
                // dialog itself.
                dialog.setCanceledOnTouchOutside(false)

                Glide.with(activity).load((dataState.data as List<PopupModel>).first().imageUrl)
                        .onDrawableReady {
                            activity.runOnUiThread {
                                dialog.show()
                            }
                        }.preload()

            }
        }

    }

    fun getCurrentFragment(): Fragment? {
        val fragmentManager = supportFragmentManager
        // Whatever fragment currently sits in frame_container, added or replaced, counts as
        // current; replaceFragment, the reselect handler and onBackPressed all rely on this.
        return fragmentManager.findFragmentById(R.id.frame_container)
    }

    //start region for tabblayout
    fun setupTabs(savedInstanceState: Bundle?) {
        // The first two tabs differ by action only in which one starts with the active icon:
        // "fromLater" marks Products active, while "fromAddNow", "fromChoosePass" and a missing
        // action mark the first tab active. Any other non-null action adds neither of these two
        // tabs.
        if (intent.action != null) {
            when {
                intent.action.equals("fromLater", ignoreCase = true) -> {
                    tabLayout.addTab(tabLayout.newTab().setCustomView(createTabView(R.drawable.myltt, AppUtils.getStringText(this, R.string.myltt_tab),false,true)))
                    tabLayout.addTab(tabLayout.newTab().setCustomView(createTabView(R.drawable.products_active, AppUtils.getStringText(this, R.string.product_tab),true,false)))
                }
                intent.action.equals("fromAddNow", ignoreCase = true) -> {
                    tabLayout.addTab(tabLayout.newTab().setCustomView(createTabView(R.drawable.myltt_active, AppUtils.getStringText(this, R.string.myltt_tab),true,false)))
                    tabLayout.addTab(tabLayout.newTab().setCustomView(createTabView(R.drawable.products, AppUtils.getStringText(this, R.string.product_tab),false,true)))
                }
                intent.action.equals("fromChoosePass", ignoreCase = true) -> {
                    tabLayout.addTab(tabLayout.newTab().setCustomView(createTabView(R.drawable.myltt_active, AppUtils.getStringText(this, R.string.myltt_tab),true,false)))
                    tabLayout.addTab(tabLayout.newTab().setCustomView(createTabView(R.drawable.products, AppUtils.getStringText(this, R.string.product_tab),false,true)))
                }
            }
        }else{
            tabLayout.addTab(tabLayout.newTab().setCustomView(createTabView(R.drawable.myltt_active, AppUtils.getStringText(this, R.string.myltt_tab),true,false)))
            tabLayout.addTab(tabLayout.newTab().setCustomView(createTabView(R.drawable.products, AppUtils.getStringText(this, R.string.product_tab),false,true)))
        }
        // These two tabs are always appended last, so in the normal four-tab case positions 0 to 3
        // line up with selectTabFragment and the icon helpers.
        tabLayout.addTab(tabLayout.newTab().setCustomView(createTabView(R.drawable.settings, AppUtils.getStringText(this, R.string.offers),false,false)))
        tabLayout.addTab(tabLayout.newTab().setCustomView(createTabView(R.drawable.more_menu, AppUtils.getStringText(this, R.string.more_tab),false,false)))
        // Saved state wins over the intent action, so after recreation the last selected tab is
        // reopened instead of the one the launching intent asked for.
        if (savedInstanceState != null && savedInstanceState.containsKey("tab_position")) {
            val tabFooterView = findViewById<TabLayout>(R.id.tab_footer)
            if (tabFooterView != null) {
                selectTabFragment(savedInstanceState.getInt("tab_position"))
                // The !! throws NullPointerException if the saved position has no matching tab.
                tabLayout.getTabAt(savedInstanceState.getInt("tab_position"))!!.select()
            }
        } else if (intent.action != null) {
            when {
                intent.action.equals("fromLater", ignoreCase = true) -> {
                    // The listener is not attached yet, so select() only moves the selection;
                    // selectTabFragment must be called explicitly to load the fragment.
                    this@MainActivity.selectTabFragment(1)
                    val tab = tabLayout.getTabAt(1)!!
                    tab.select()
                }
                intent.action.equals("fromAddNow", ignoreCase = true) -> {
                    this@MainActivity.selectTabFragment(0)
                    val tab = tabLayout.getTabAt(0)!!
                    tab.select()
                    // Added on top of the account list with a back-stack entry, so Back returns to
                    // the first tab's screen.
                    replaceFragment(
                            SelectAccountTypeFragment(), true, add = true, replace = false, addToBackStack = true, tag =
                    SelectAccountTypeFragment::class.java.simpleName, null)
                }
                intent.action.equals("fromChoosePass", ignoreCase = true) -> {
                    this@MainActivity.selectTabFragment(0)
                    val tab = tabLayout.getTabAt(0)!!
                    tab.select()
                }
            }
        } else {
            this@MainActivity.selectTabFragment(0)
            val tab = tabLayout.getTabAt(0)!!
            tab.select()
        }
        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener
        {
            override fun onTabReselected(tab: TabLayout.Tab)
            {
                // Reselecting pops every back-stack entry of the current fragment's manager,
                // returning the tab to its root screen. popBackStack is asynchronous, so the loop
                // queues one pop per entry counted before it starts. Exceptions are printed and
                // ignored.
                setActiveTabIcon(tab.customView, tab.position)
                try {
                    val currentFragment = getCurrentFragment()
                    if (currentFragment != null) {
                        val fragmentManager = currentFragment.fragmentManager
                        if (fragmentManager != null) {
                            if (fragmentManager.backStackEntryCount > 0) {
                                for (i in 0 until fragmentManager.backStackEntryCount) {
                                    fragmentManager.popBackStack()
                                }
                            }
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }

            override fun onTabUnselected(tab: TabLayout.Tab) {
                setInactiveTabIcon(tab.customView, tab.position)
            }

            // Selecting swaps both icon and fragment; onTabUnselected has already reset the
            // previous tab's icon.
            override fun onTabSelected(tab: TabLayout.Tab) {
                setActiveTabIcon(tab.customView, tab.position)
                selectTabFragment(tab.position)

            }
        })
    }

    fun openPromotionsCatalog(id: Int)
    {
        // Anko's startActivity puts id into the intent extras under "promotion_id_key".
        startActivity<PromotionsCatalogActivity>("promotion_id_key" to id)

    }
    //end region

    fun replaceFragment(
            fragment: Fragment,
            withTabs: Boolean,
            add: Boolean,
            replace: Boolean,
            addToBackStack: Boolean,
            tag: String,
            bundle: Bundle?
    ) {
        // Arguments are applied before the tag check, so they are set even when no transaction
        // follows.
        if (bundle != null) fragment.arguments = bundle
        val fragmentManager = supportFragmentManager
        val fragmentTransaction = fragmentManager.beginTransaction()

        // Tags compare ignoring case. Example: with AccountListFragment shown,
        // selectTabFragment(0) returns here and the transaction begun above is never committed.
        if (getCurrentFragment() != null && getCurrentFragment()!!.tag.equals(tag, ignoreCase = true)) return

        // add is used only for a fragment not yet added; otherwise replace applies if requested.
        // With add true and replace false on a fragment that is already added, the transaction
        // carries no operation.
        if (add && !fragment.isAdded) {
            fragmentTransaction.add(R.id.frame_container, fragment, tag)
        } else if (replace) {
            fragmentTransaction.replace(R.id.frame_container, fragment, tag)
        }
        if (addToBackStack) {
            fragmentTransaction.addToBackStack(tag)
        }
        hideKeyboard()
        // Nothing is committed while the activity is finishing.
        if (!isFinishing) {
            fragmentTransaction.commit()
        }
    }

    // The names other screens call replaceFragment and setTabLayoutVisible by.
    fun loadFragment(fragment: Fragment, shouldAddToBackStack: Boolean, shouldCloseLastFragment: Boolean, isRecreateFlag: Boolean,
                     shouldRemoveBackStacks: Boolean, classSimpleName: String, bundle: Bundle?) =
            replaceFragment(fragment, shouldAddToBackStack, shouldCloseLastFragment, isRecreateFlag, shouldRemoveBackStacks, classSimpleName, bundle)
    fun openFragment(fragment: Fragment, withTabs: Boolean, add: Boolean, replace: Boolean, addToBackStack: Boolean, tag: String, bundle: Bundle?) =
            replaceFragment(fragment, withTabs, add, replace, addToBackStack, tag, bundle)
    fun addFragment(fragment: Fragment, withTabs: Boolean, add: Boolean, replace: Boolean, addToBackStack: Boolean, tag: String, bundle: Bundle?) =
            replaceFragment(fragment, withTabs, add, replace, addToBackStack, tag, bundle)
    /**
     * All five visibility aliases below only toggle the footer tabs.
     */
    fun setBottomBarVisible(visible: Boolean) = setTabLayoutVisible(visible)
    fun setBottomNavigationVisible(visible: Boolean) = setTabLayoutVisible(visible)
    fun setNavigationVisible(visible: Boolean) = setTabLayoutVisible(visible)
    fun setMainHeaderVisible(visible: Boolean) = setTabLayoutVisible(visible)
    fun setMainUiVisible(visible: Boolean) = setTabLayoutVisible(visible)

    override fun onPopupDismissed()
    {
    }

    /**
     * PUBLISH_PROMOTION opens the catalog for the popup's related id and switches the screen
     * underneath to the promotions tab, so that tab is showing on return. UNKNOWN shows a toast
     * naming the type; all other types do nothing.
     */
    override fun onPromotionSelected(model: PopupModel)
    {
        when(model.getCallToActionType())
        {
            CallToActionTypes.PUBLISH_PROMOTION->
            {
                val id = model.relatedId
                openPromotionsCatalog(id)
                selectTab(2)
            }
            CallToActionTypes.UNKNOWN-> {
                Toast.makeText(this, "${model.type} is not supported", Toast.LENGTH_SHORT).show()
            }

            else ->
            {

            }
        }

    }

    fun setBackHandler(handler: BackPressHandler?) {
        backHandler = handler
    }

    /**
     * Selecting an unselected tab already fires onTabSelected, which loads its fragment; the
     * explicit call then stops at the tag check. The call still loads the fragment if the listener
     * is not attached yet or the tab was already selected.
     */
    fun selectTab(tabIndex: Int) {
        val tab = tabLayout.getTabAt(tabIndex)
        tab?.select()

        selectTabFragment(tabIndex)
    }

    fun setTabLayoutVisible(visible: Boolean) {
        // A fresh lookup with a null check, so the call does nothing when the layout has no
        // tab_footer.
        val tabLayout = findViewById<TabLayout>(R.id.tab_footer)
        tabLayout?.let {
            it.setViewVisible(visible)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Example: a request code of 0x10021 masks to 0x21, which is 33, so the branch below runs
        // for it when the result is RESULT_OK.
        super.onActivityResult(requestCode, resultCode, data)
        // A fragment's request reaches the activity with the fragment's index in the upper bits.
        if ((requestCode and 0xffff) == 33 && resultCode == Activity.RESULT_OK) {
            // Each !! throws if the result has no extras, no "DATA" parcelable, or no stored
            // account with that id. The broadcast carries the copy read from AccountServiceDao,
            // not the parcel that was received.
            val accountService: AccountService =
                    data!!.extras!!.getParcelable<AccountService>("DATA")!!

            val fetchedAccount = AccountServiceDao().findById(accountService.id)!!
            broadcastAccountService(fetchedAccount)
        }
    }

    protected override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // tab_position is written only when the footer exists, and setupTabs reads it back only if
        // the key is present.
        if (findViewById<TabLayout>(R.id.tab_footer) != null) {
            outState.putInt("tab_position", tabLayout.selectedTabPosition)
        }
    }

    /**
     * With UpdateAccountPinPasswordFragment on screen, a registered handler is told first, with
     * true. Default back handling runs afterwards in every case, and any exception along the way
     * is caught and ignored.
     */
    override fun onBackPressed() {
        try {
            if (applicationContext != null) {
                if (getCurrentFragment() != null) {
                    if (getCurrentFragment() is UpdateAccountPinPasswordFragment) {
                        if (backHandler != null) {
                            backHandler!!.handleBackPress(true)
                        }
                    }
                }
            }
            super.onBackPressed()
        } catch (e: Exception) {

        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home_dash_board)
        // Must follow setContentView, because tabLayout looks up tab_footer in the inflated
        // layout.
        setupTabs(savedInstanceState)
        if (intent != null) {
            // The notification screen is added over the starting tab's fragment with a back-stack
            // entry, so Back returns to that tab.
            if (intent.getBooleanExtra("open_notification", false)) {
                replaceFragment(
                        NotificationFragment(), true, add = true, replace = false, addToBackStack = true, tag =
                NotificationFragment::class.java.simpleName, null)
            }

            // A missing extra counts as false, so popups are requested unless the intent
            // explicitly sets DO_NOT_SHOW_POPUPS to true.
            if (!intent.getBooleanExtra("DO_NOT_SHOW_POPUPS", false)) {
                showPromoPopup()
            }
        }
    }
}

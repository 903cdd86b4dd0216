/*
 * Shows the details screen for one account service and runs the actions on it: voucher top-up, buy
 * extra, change and reorder package, history, pending orders, settings and renaming. The
 * AccountService comes from the DATA argument in onActivityCreated. initComponents then wires the
 * views, and setDataDetail binds the account to them and copies serviceId, username, password,
 * type and PIN into fields that the top-up and SMS paths read. Top-up results come back as
 * LiveData from the view model; the other results come through four local broadcast receivers
 * registered per view and unregistered in onDestroyView. Dialog outcomes return through the
 * DialogDismissListener and VoucherDialogListener callbacks, where a source string selects the
 * follow-up action.
 */
package com.veldeno.fragments.account_details

import android.app.ProgressDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Parcelable
import android.text.Spanned
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.viewpager.widget.ViewPager
import com.veldeno.LTTApplication
import com.veldeno.MainActivity
import com.veldeno.R
import com.veldeno.SelectExtraPackageActivity
import com.veldeno.WelcomeActivity
import com.veldeno.cache.AccountServiceDao
import com.veldeno.promotions.list.PromotionsListFragment
import com.veldeno.serial.voucher.SerialVoucherDialogFragment
import com.veldeno.fragments.AccountSettingsFragment
import com.veldeno.fragments.BaseFragment
import com.veldeno.fragments.HistoryFragment
import com.veldeno.fragments.PendingOrdersFragment
import com.veldeno.fragments.SelectPackageFragment
import com.veldeno.fragments.UpdateAccountPinPasswordFragment
import com.veldeno.listener.DialogDismissListener
import com.veldeno.listener.VoucherDialogListener
import com.veldeno.model.AccountService
import com.veldeno.model.PromotionsList
import com.veldeno.shared.failure.ResponseFailure
import com.veldeno.shared.state.FormError
import com.veldeno.shared.state.FormLoading
import com.veldeno.shared.state.FormSuccess
import com.veldeno.util.AppUtils
import com.veldeno.util.DialogHelper
import com.veldeno.util.LambdaDismissListener
import com.veldeno.util.PrefStore
import com.veldeno.utils.confirmOfflineSms
import com.veldeno.format.DateUtils
import com.veldeno.format.TimeUtils
import com.veldeno.util.fromHtml
import com.veldeno.util.hideView as gone
import com.veldeno.util.hideKeyboard
import com.veldeno.utils.isNetworkConnected
import com.veldeno.util.registerReceiver as registerLocalReceiver
import com.veldeno.utils.runSafely
import com.veldeno.utils.runWithNetworkCheck
import com.veldeno.utils.showConfirmDialog
import com.veldeno.utils.showNoNetworkDialog
import com.veldeno.util.unregisterReceiver as unregisterLocalReceiver
import io.paperdb.Paper
import kotlinx.android.synthetic.main.fragment_monthly_plan.*
import org.jetbrains.anko.support.v4.sendSMS
import org.koin.androidx.viewmodel.ext.android.viewModel
import java.util.HashMap
import java.util.Locale

/**
 * Acts as its own click listener for the header and action buttons, and as the dismiss and voucher
 * listener for dialogs it opens, so onClick, onDismissedSource and onDismissedValidateEnterVoucher
 * are where user choices arrive.
 */
class MonthlyNetPlanFragment : BaseFragment(),
                         View.OnClickListener, DialogDismissListener, VoucherDialogListener {

    /**
     * Sent with rename requests and matched in friendlyNameReceiver.
     */
    private val TAG = MonthlyNetPlanFragment::class.java.simpleName
    /**
     * Created on the first showProgress and reused afterwards; hideProgressDialog only dismisses
     * it and never clears the reference.
     */
    private var mProgressDialog: ProgressDialog? = null
    /**
     * Set to this in initComponents and handed to the dialogs shown from changePackageReceiver; it
     * is null until initComponents has run.
     */
    private var objOnDialogDismiss: DialogDismissListener? = null
    /**
     * Precondition: assigned from the DATA argument before initComponents, which reads it outside
     * any try block; the refresh receiver later replaces it with the copy held by
     * AccountServiceDao.
     */
    lateinit var account: AccountService
    /**
     * Empty until setDataDetail copies account.id into it; it keys refreshes, the DAO lookup,
     * reorder matching and the id passed to child screens.
     */
    var serviceId: String = ""
    private var accountServiceHandler: AccountServiceDao =
        AccountServiceDao()
    /**
     * userName, password, pin and serviceType are copied from account in setDataDetail only when
     * non-empty, so a refreshed account with an empty field keeps the earlier value.
     */
    private var userName: String = ""
    private var password: String = ""
    private var pin: String = ""
    private var serviceType: String = ""
    /**
     * Shared source string for both INVALID_LOGIN error dialogs; onDismissedSource matches it to
     * open UpdateAccountPinPasswordFragment.
     */
    private val updateNowSource="update_now"
    /**
     * Last meter page reported by onPageScrolled; setDataDetail reapplies it after replacing the
     * pager adapter so a refresh does not jump back to page 0.
     */
    private var currentMeterPage = 0

    /**
     * Koin-provided view model; only topUpAccount and resetTopUpState are used here.
     */
    val model: AccountDetailsViewModel by viewModel()

    /**
     * Redeems a voucher for this service
     */
    fun apiEnterVoucher(voucher: String) {
        // Builds the form from the cached credential fields. The password key is always present,
        // holding an empty string when no password is cached.
        val params = HashMap<String, String>()
        params["voucher"] = voucher
        if (AppUtils.isNotNullAndEmpty(password)) {
            params["password"] = password
        } else
            params["password"] = ""
        // For serviceType 10 the PIN goes in lte_pin with pin empty, otherwise in pin with lte_pin
        // empty; types 9 and 10 put the username in number with username empty. Keys for an empty
        // PIN or username are left out. Example: type 10, pin abcd, userName u1 gives pin empty,
        // lte_pin abcd, username empty, number u1; type 3 with the same values gives pin abcd,
        // lte_pin empty, username u1, number empty.
        if (serviceType.equals("10", true)) {
            if (AppUtils.isNotNullAndEmpty(pin)) {
                params["pin"] = ""
                params["lte_pin"] = pin
            }
        } else {
            if (AppUtils.isNotNullAndEmpty(pin)) {
                params["pin"] = pin
                params["lte_pin"] = ""
            }
        }
        if (serviceType.equals("9", true) || serviceType.equals("10", true)) {
            if (AppUtils.isNotNullAndEmpty(userName)) {
                params["username"] = ""
                params["number"] = userName
            }
        } else {
            if (AppUtils.isNotNullAndEmpty(userName)) {
                params["username"] = userName
                params["number"] = ""
            }
        }

        // Each call adds an observer tied to this fragment. The loader is hidden first on every
        // emission, and FormLoading shows it again, so a loading state followed by a result leaves
        // no dialog open.
        model.topUpAccount(serviceId, params).observe(this) { state ->
            hideProgressDialog()
            when (state) {
                is FormLoading -> {
                    showProgress()
                }
                is FormSuccess<*> -> {
                    hideProgressDialog()
                    // The result's toString() is shown as the success message.
                    handleSuccessfulResponse(state.result.toString())
                    model.resetTopUpState()
                }
                is FormError -> {
                    hideProgressDialog()
                    val failure = state.failure
                    // Only two failure kinds get handling; any other FormError just hides the
                    // loader and resets the top-up state.
                    when (failure) {
                        is TopUpNetworkFailure -> {
                            // The failure's number is appended as the last field of the SMS
                            // fallback body.
                            handleTopUpNetworkFailure(
                                failure.number
                            )
                        }
                        is ResponseFailure -> {
                            handleTopUpResponseFailure(failure)
                        }
                    }
                    model.resetTopUpState()
                }
            }
        }
    }

    /**
     * Shows the success dialog after a top-up
     */
    fun handleSuccessfulResponse(message: String){
        // Also used as the result callback of SerialVoucherDialogFragment. Closing the dialog
        // reaches DialogCallback through LambdaDismissListener.
        DialogHelper.showCallbackDialog(context,
            ContextCompat.getDrawable(
                requireContext(),
                R.drawable.success_operationcompleted_logo
            ),
            getString(R.string.dialog_success_title),
            listener = LambdaDismissListener(
                DialogCallback()
            ),
            message = message, showCancel = true,
            showOk = true, okText = getString(R.string.done),
            cancelText = null, source = "")
    }

    /**
     * Handles the success dialog's close: OK shows the loader, any other close reopens the voucher
     * dialog for another entry. The loader shown on OK is dismissed by later hideProgressDialog
     * calls, such as the one in the refresh receiver when this fragment is on top.
     */
    private inner class DialogCallback: (Boolean) -> Unit{
        override fun invoke(isOkPressed: Boolean) {
            this@MonthlyNetPlanFragment.runSafely {
                if(isOkPressed) {
                    showProgress()
                } else{
                    openVoucherDialog()
                }
            }
            // Outside the runSafely block, so the account refresh with notifyStatus true is posted
            // 2000 ms later whichever button closed the dialog.
            Handler().postDelayed({
                LTTApplication()
                    .refreshAccountService(
                        serviceId,
                        isNewService = false,
                        notifyStatus = true
                    )
            }, 2000)
        }
    }

    /**
     * Handle top up network failures
     */
    private fun handleTopUpNetworkFailure(requestBody: String) {
        // The SMS fallback is offered only while isNetworkConnected reports a connection;
        // otherwise the no-network dialog opens with an empty action.
        if(isNetworkConnected()){
            confirmOfflineSms {
                if(it) {
                    // Body layout is 1#smsAccountId#service_pin#request, sent to the number stored
                    // under the sms_number preference.
                    val smsBody = "1#" + account.smsAccountId + "#" + account.service_pin + "#" + requestBody
                    sendSMS(PrefStore.getPref(
                        context, "sms_number"), smsBody
                    )
                }
            }
        }else{
            showNoNetworkDialog {
            }
        }
    }
    /**
     * Handle top up response failure
     */
    private fun handleTopUpResponseFailure(failure: ResponseFailure) {
        // Hides the keyboard before the dialog appears. INVALID_LOGIN, compared ignoring case,
        // gets an Update now choice whose source is updateNowSource; any other code shows only the
        // server message.
        hideKeyboard()
        if (failure.error.code.equals("INVALID_LOGIN", true)) {
            DialogHelper.showErrorDialog(
                activity,
                AppUtils.getDrawable(
                    activity,
                    R.drawable.error_logo
                ),
                getString(R.string.dialog_error_title),
                this,
                failure.error.message + "\n" + getString(R.string.update_service_pin),
                showCancel = true,
                showOk = true,
                okText = getString(R.string.update_now),
                cancelText = getString(R.string.cancel_text),
                source = updateNowSource
            )
        } else {
            DialogHelper.showMessage(
                "DIALOG_TYPE_ERROR",
                activity,
                this,
                failure.error.message
            )
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // If the arguments lack DATA, account stays uninitialized and the first read of it in
        // initComponents throws UninitializedPropertyAccessException.
        if (arguments != null && arguments?.containsKey("DATA")!!) {
            val data = arguments?.getParcelable<Parcelable>("DATA")
            // The cast throws if DATA holds a Parcelable that is not an AccountService.
            account = data!! as AccountService
        }
        initComponents()
        // This runs for each new view, so the receivers registered here are unregistered in
        // onDestroyView.
        registerLocalReceiver(mMessageReceiver, "scan_qr_number")
        registerLocalReceiver(changePackageReceiver, "broadcast_change_package")
        registerLocalReceiver(refresh, "broadcast_refresh_account_staus")
        registerLocalReceiver(friendlyNameReceiver, "broadcast_update_friendly_name")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflates the layout whose synthetic view properties the rest of this class reads.
        return inflater.inflate(
            R.layout.fragment_monthly_plan, container, false)
    }

    override fun onClick(v: View) {
        when (v.id) {

            R.id.ivAccountBack -> {
                fragmentManager?.popBackStack()
            }

            R.id.ivNotification -> openSettings()

            R.id.imgEdit -> updateFriendlyName()

            R.id.llbtnFourGLytTopUp -> {
                openVoucherDialog()

            }
            R.id.llbtnFourGLytBuyExtra -> {
                val buyExtraEnabled: Boolean
                // Enabled only when buyExtraEnable equals true ignoring case; null or empty counts
                // as disabled.
                buyExtraEnabled = if (AppUtils.isNotNullAndEmpty(account.buyExtraEnable)) account.buyExtraEnable.equals("true", true) else false
                if (buyExtraEnabled) {
                    val intent = Intent(
                        activity,
                        SelectExtraPackageActivity::class.java
                    )
                    intent.putExtra("id", serviceId)
                    // Request code 33 is also used by the offline_sms branches of
                    // onDismissedSource, which open the same activity.
                    startActivityForResult(
                        intent,
                        33
                    )
                    activity?.overridePendingTransition(
                        R.anim.slide_in,
                        R.anim.slide_out
                    )
                } else {
                    // When disabled, the reason is shown if present; with no reason the tap does
                    // nothing.
                    if (AppUtils.isNotNullAndEmpty(account.buyExtraReason)) {
                        AppUtils.showAlert(
                            account.buyExtraReason,
                            mainActivity
                        )
                    }
                }
            }
            R.id.llbtnFourGLytChangePackage -> {
                // Uses isNullOrBlank rather than isNotNullAndEmpty, so a whitespace-only flag also
                // counts as disabled.
                val changePackageEnabled = if (account.changePacEnable.isNullOrBlank()) false else account.changePacEnable.equals("true", true)
                if (changePackageEnabled) {
                    val bundle = Bundle()
                    bundle.putString("id", serviceId)
                    mainActivity.loadFragment(
                        SelectPackageFragment(),
                        shouldAddToBackStack = true,
                        shouldCloseLastFragment = true,
                        isRecreateFlag = false,
                        shouldRemoveBackStacks = true,
                        classSimpleName = SelectPackageFragment::class.java.simpleName,
                        bundle = bundle
                    )
                } else {
                    if (AppUtils.isNotNullAndEmpty(account.changePacReason)) {
                        AppUtils.showAlert(
                            account.changePacReason,
                            mainActivity
                        )
                    }
                }
            }
            R.id.txtFourGLytHistory -> {
                // History and pending orders both receive serviceId under the id key and are
                // loaded with isRecreateFlag true, unlike the settings and package screens.
                val bundle = Bundle()
                bundle.putString("id", serviceId)
                mainActivity.loadFragment(
                    HistoryFragment(),
                    shouldAddToBackStack = true,
                    shouldCloseLastFragment = false,
                    isRecreateFlag = true,
                    shouldRemoveBackStacks = true,
                    classSimpleName = HistoryFragment::class.java.simpleName,
                    bundle = bundle
                )
            }
            R.id.txtFourGLytPendingOrder -> {
                val bundle = Bundle()
                bundle.putString("id", serviceId)
                mainActivity.loadFragment(
                    PendingOrdersFragment(),
                    shouldAddToBackStack = true,
                    shouldCloseLastFragment = false,
                    isRecreateFlag = true,
                    shouldRemoveBackStacks = true,
                    classSimpleName = PendingOrdersFragment::class.java.simpleName,
                    bundle = bundle
                )
            }
            // Tapping the data meter starts the reorder flow.
            R.id.dataMeterHolder -> reorderPackage()
            else -> {
            }
        }
    }

    /**
     * Runs after account is set. Order matters: headerSet writes a default title that
     * setDataDetail then overwrites with the account's friendly name when it has one.
     */
    internal fun initComponents() {
        swpRefreshFourGLyt.setOnRefreshListener {
            // Pull-to-refresh; the spinner is stopped by the refresh receiver when this fragment
            // is on top.
            LTTApplication().refreshAccountService(serviceId, isNewService = false, notifyStatus = true)
        }
        headerSet()
        llbtnFourGLytTopUp.setOnClickListener(this)
        llbtnFourGLytBuyExtra.setOnClickListener(this)
        llbtnFourGLytChangePackage.setOnClickListener(this)
        txtFourGLytHistory.setOnClickListener(this)
        txtFourGLytPendingOrder.setOnClickListener(this)
        setDataDetail()
        // Stored for the dialogs shown from changePackageReceiver.
        objOnDialogDismiss = this@MonthlyNetPlanFragment
        promoPackageBadge.setColor(ContextCompat.getColor(requireContext(), R.color.red))

        // Opens the promotions list for this account, passing its username and id; the Single
        // suffix makes the class tag differ from the plain PromotionsListFragment name.
        btnFourGLytDial.setOnClickListener {
            mainActivity?.loadFragment(
                PromotionsListFragment(),
                shouldAddToBackStack = true,
                shouldCloseLastFragment = true,
                isRecreateFlag = false,
                shouldRemoveBackStacks = true,
                classSimpleName = PromotionsListFragment::class.java.simpleName + "Single",
                bundle = Bundle().also { bundle ->
                    bundle.putString(
                        "user_name_key",
                        account.username
                    )
                    bundle.putString(
                        "service_id_key",
                        account.id
                    )
                }
            )
        }

        val activeColor = ContextCompat.getColor(requireContext(), R.color.white)
        val inActiveColor = ContextCompat.getColor(requireContext(), R.color.gray_c8)
        // The on-peak and off-peak badges are set as opposites, chosen from the off-peak window
        // times.
        val isOnPeak: Boolean = TimeUtils.isOnPeak(account.offPeakPkgStartTime, account.offPeakPkgEndTime)
        btnFourGLytOnPeakBadge.showBadge = isOnPeak
        btnFourGLytOffPeakBadge.showBadge = !isOnPeak
        rtlMeterViewPager.setOnTouchListener { _, event ->
            when (event.action) {
                MotionEvent.ACTION_MOVE -> {
                    // Disable nested scroll
                    swpRefreshFourGLyt.setEnabled(false)
                    nestedSrvFitGLyt.setEnabled(false)
                }
                // Pull-to-refresh and the outer scroll view are turned back on when the gesture
                // ends or is cancelled.
                MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP -> {
                    swpRefreshFourGLyt.setEnabled(true)
                    nestedSrvFitGLyt.setEnabled(true)
                }
            }
            // Return false as we still want the view pager to get the event
            // and perform swipe
            false
        }
        // listen to page selection and based on scroll propagate the alpha
        // of the color text
        rtlMeterViewPager.addOnPageChangeListener(object: ViewPager.OnPageChangeListener {
            // scrollPosition runs from 0 on page 0 to 1 on page 1. The header container is shifted
            // by its width times that value, negated for right-to-left layouts; for example, width
            // 400 px halfway through gives 200 px, or -200 px in RTL.
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                currentMeterPage = position
                val scrollPosition = position + positionOffset
                val scrollAmount = view!!.findViewById<View>(R.id.lltFourGCntTopContainer).width * scrollPosition
                view!!.findViewById<View>(R.id.lltFourGCntTopContainer).translationX =
                    if (view!!.findViewById<View>(R.id.lltFourGCntTopContainer).layoutDirection == View.LAYOUT_DIRECTION_RTL) {
                        -scrollAmount
                    } else {
                        scrollAmount
                    }
                // blendARGB uses ratio 1 - s. At s = 0 the used text is fully inActiveColor and
                // the remaining text fully activeColor; at s = 1 they swap; at 0.5 both are an
                // even mix. The on-peak icon is tinted with the used color.
                val usedColor = ColorUtils.blendARGB(
                    activeColor,
                    inActiveColor,
                    1f - scrollPosition
                )
                txtFourGCntUsed.setTextColor(usedColor)
                btnFourGLytOnPeak.setColorFilter(PorterDuffColorFilter(
                    usedColor, PorterDuff.Mode.SRC_IN
                ))
                txtFourGCntRemaining.setTextColor(
                    ColorUtils.blendARGB(
                        activeColor,
                        inActiveColor,
                        scrollPosition
                    )
                )
                // Fades the promotions badge three times faster than the swipe: alpha 1 at s = 0,
                // 0.5 at s = 1/6 and 0 at s = 1/3.
                promoPackageBadge.alpha = 1f - scrollPosition * 3
            }
            override fun onPageSelected(position: Int) {}
            override fun onPageScrollStateChanged(state: Int) {}
        })
        // The Remaining label selects page 0 and the Used label selects page 1, both with
        // animation.
        txtFourGCntRemaining.setOnClickListener{
            rtlMeterViewPager.setCurrentItem(0, true)
        }
        txtFourGCntUsed.setOnClickListener{
            rtlMeterViewPager.setCurrentItem(1,true)
        }
    }

    private fun openSettings() {
        // Casts the host activity to MainActivity and opens settings for this serviceId.
        val mBundle = Bundle()
            mBundle.putString("id", serviceId)
            val accountSettingFragment = AccountSettingsFragment()
            (activity as MainActivity).loadFragment(
                accountSettingFragment,
                shouldAddToBackStack = true,
                shouldCloseLastFragment = true,
                isRecreateFlag = false,
                shouldRemoveBackStacks = true,
                classSimpleName = AccountSettingsFragment::class.java.simpleName,
                bundle = mBundle
            )
    }


    /**
     * Listens on scan_qr_number; a scanned number opens the voucher dialog prefilled with it, and
     * a missing extra is ignored.
     */
    private val mMessageReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val number = intent.getStringExtra("number")
            if (number != null) {
                openVoucherDialog(number)
            }
        }
    }

    /**
     * Acts only when isReorder is true and the serviceId extra matches this one ignoring case, so
     * broadcasts for other services are dropped. On success it shows a dialog whose source
     * CHANGE_PACKAGE_SUCCESS_OK has a branch in onDismissedSource.
     */
    private val changePackageReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val isReorder = intent.getBooleanExtra("isReorder",false)
            val isError = intent.getBooleanExtra("isError",false)
            val reorderedServiceId = intent.getStringExtra("serviceId")
            val errorCode = intent.getStringExtra("errorCode")
            val errorMsg  =  intent.getStringExtra("errorMsg")
            if(isReorder){
                if (reorderedServiceId != null) {
                    if(reorderedServiceId.equals(serviceId,true)) {
                        if (!isError) {
                            DialogHelper.showDialog(
                                mainActivity,
                                AppUtils.getDrawable(
                                    mainActivity,
                                    R.drawable.success_operationcompleted_logo
                                ),
                                AppUtils.getString(
                                    mainActivity,
                                    R.string.dialog_success_title
                                ),
                                objOnDialogDismiss,
                                AppUtils.getString(
                                    mainActivity,
                                    R.string.dialog_success_order
                                ),
                                showCancel = false,
                                showOk = true,
                                okText = AppUtils.getString(
                                    mainActivity,
                                    R.string.ok_capital
                                ),
                                cancelText = null,
                                source = "CHANGE_PACKAGE_SUCCESS_OK"
                            )
                        }else{
                            // NETWORK_FAILURE offers the SMS reorder when connected and shows the
                            // no-network dialog otherwise; INVALID_LOGIN offers the PIN update
                            // screen; anything else shows errorMsg.
                            if (errorCode =="NETWORK_FAILURE") {
                                if (this@MonthlyNetPlanFragment.isNetworkConnected())
                                    this@MonthlyNetPlanFragment.confirmOfflineSms {
                                        if (it)
                                            reorderOffline()
                                }
                            else
                                this@MonthlyNetPlanFragment.showNoNetworkDialog {
                            }
                            } else if (errorCode.equals("INVALID_LOGIN", true)) {
                                DialogHelper.showErrorDialog(
                                    activity,
                                    AppUtils.getDrawable(
                                        activity,
                                        R.drawable.error_logo
                                    ),
                                    getString(R.string.dialog_error_title),
                                    objOnDialogDismiss,
                                    "$errorMsg\n${getString(R.string.update_service_pin)}",
                                    showCancel = true,
                                    showOk = true,
                                    okText = getString(R.string.update_now),
                                    cancelText = getString(R.string.cancel_text),
                                    source = updateNowSource
                                )
                            } else{
                                DialogHelper.showMessage(
                                    "DIALOG_TYPE_ERROR",
                                    activity,
                                    objOnDialogDismiss,
                                    errorMsg
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * On success the account is reloaded from AccountServiceDao by serviceId and the screen is
     * bound again; a null lookup keeps the old account. The rebinding runs even when another
     * fragment is on top, but the feedback below only runs when the frame_container fragment's tag
     * equals this class's simple name.
     */
    private val refresh: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val success = intent.getBooleanExtra("success", false)
            if (success) {
                val accountService =
                    accountServiceHandler.getAccountService(serviceId)
                if (accountService != null) {
                    account = accountService
                    setDataDetail()
                }
            }
            val activeFragment = fragmentManager?.findFragmentById(R.id.frame_container)?.tag
            if (activeFragment == MonthlyNetPlanFragment::class.java.simpleName) {
                if (!success) {
                    // A failed pull-to-refresh offers the SMS detail request; a failure with no
                    // spinner showing only shows a toast.
                    if (swpRefreshFourGLyt?.isRefreshing == true) {
                        sendMessageRetrieveDetail()
                    } else {
                        Toast.makeText(
                            context,
                            R.string.internet_error,
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
                // The loader and the spinner are cleared for both outcomes.
                hideProgressDialog()
                swpRefreshFourGLyt?.isRefreshing = false


            }
        }
    }

    /**
     * Handles rename results and ignores broadcasts whose TAG differs from this class's TAG. An
     * error shows errorMessage as a toast, success writes updated_name when present, and the
     * loader from updateFriendlyName is hidden in both cases.
     */
    private val friendlyNameReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val tag = intent.getStringExtra("TAG")
            if (tag.equals(TAG, ignoreCase = true)) {
                val isError = intent.getBooleanExtra("isError", false)
                val errorMessage = intent.getStringExtra("errorMessage")
                if (isError) {
                    AppUtils.showToast(
                        errorMessage,
                        activity
                    )
                } else {
                    val updatedName = intent.getStringExtra("updated_name")
                    if (updatedName != null) txtFourGLytFriendlyName.text =
                        updatedName
                }
                hideProgressDialog()
            }
        }
    }

    override fun onDismissed(isOkPressed: Boolean) {

    }

    override fun onDismissedSourceWithPreviousDialogSource(
        isOkPressed: Boolean,
        source: String,
        previousScreenSource: String
    ) {
    }

    /**
     * Uses its own anonymous listener, so OK here calls apiEnterVoucher directly, without the
     * IS_FROM_ENTER_VOUCHER check applied by this fragment's own onDismissedValidateEnterVoucher.
     * An empty number opens a blank dialog.
     */
    private fun openVoucherDialog(number: String="") {
        DialogHelper.showEnterVoucherDialog(
            activity,
            "IS_FROM_ENTER_VOUCHER",
            number,
            object : VoucherDialogListener {
                override fun onDamagedVouchersClicked(number: String?) {
                    SerialVoucherDialogFragment(account) {
                        handleSuccessfulResponse(it)
                    }.show(childFragmentManager, "TAG")
                }

                override fun onDismissedValidateEnterVoucher(
                    isOkPressed: Boolean,
                    number: String?,
                    strSpecialCaseName: String?
                ) {
                    if (isOkPressed)
                        this@MonthlyNetPlanFragment.runSafely {
                            // number is asserted non-null before the request.
                            apiEnterVoucher(number!!)
                        }
                }
            }
        )
    }

    /**
     * Voucher Dialog Listener
     */
    override fun onDismissedValidateEnterVoucher(
        isOkPressed: Boolean,
        number: String,
        strSpecialCaseName: String
    ) {
        // Reached when this fragment itself was passed as the voucher listener, as in the
        // offline_sms_top_up branch; only the IS_FROM_ENTER_VOUCHER case with OK submits.
        if (strSpecialCaseName.equals("IS_FROM_ENTER_VOUCHER", true))
            if (isOkPressed)
                apiEnterVoucher(number)
    }

    /**
     * Dispatches on the dialog source, compared ignoring case; a cancel on any dialog returns at
     * once.
     */
    override fun onDismissedSource(isOkPressed: Boolean, strSpecialCaseName: String) {
        if (!isOkPressed) {
            return
        }
        if (strSpecialCaseName.equals("offline_sms", true)) {
            // offline_sms and offline_sms_passcode both open extra-package selection for this
            // serviceId with request code 33, like the Buy Extra button.
            val intent = Intent(
                activity,
                SelectExtraPackageActivity::class.java
            )
            intent.putExtra("id", serviceId)
            startActivityForResult(
                intent,
                33
            )
            activity!!.overridePendingTransition(
                R.anim.slide_in,
                R.anim.slide_out
            )
        }else if(strSpecialCaseName.equals("CHANGE_PACKAGE_SUCCESS_OK",true)){
            // After a successful reorder, refreshes without status notification and leaves this
            // screen.
            LTTApplication()
                .refreshAccountService(serviceId,"", "", isNewService = false, notifyStatus = false)
            mainActivity.onBackPressed()
    } else if (strSpecialCaseName.equals("offline_sms_passcode", true)) {
            val intent = Intent(
                activity,
                SelectExtraPackageActivity::class.java
            )
            intent.putExtra("id", serviceId)
            startActivityForResult(
                intent,
                33
            )
            activity!!.overridePendingTransition(
                R.anim.slide_in,
                R.anim.slide_out
            )
        } else if (strSpecialCaseName.equals("Forgot_Pass_dialog", true)) {
            // Chains a second confirmation. Its OK comes back here as Forgot_Pass_dialog_reset,
            // which logs out with OPERATION_COMPLETED as the next source, and that branch restarts
            // at WelcomeActivity.
            DialogHelper.showDialog(
                activity,
                AppUtils.getDrawable(
                    activity,
                    R.drawable.reset_logo
                ),
                getString(R.string.warning),
                this,
                getString(R.string.reset_are_you_text),
                showCancel = true,
                showOk = true,
                okText = getString(R.string.yes),
                cancelText = getString(R.string.cancel_text),
                source = "Forgot_Pass_dialog_reset"
            )
        } else if (strSpecialCaseName.equals("Forgot_Pass_dialog_reset", true)) {
            AppUtils.logout(context,this,"OPERATION_COMPLETED")
        } else if (strSpecialCaseName.equals("OPERATION_COMPLETED", true)) {
            val intent = Intent(
                activity,
                WelcomeActivity::class.java
            )
            // NEW_TASK with CLEAR_TASK removes the existing activities in the task, so back cannot
            // return to this account.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(intent)
            activity!!.overridePendingTransition(
                R.anim.slide_in,
                R.anim.slide_out
            )
        }else if(strSpecialCaseName.equals("offline_sms_top_up",true)){
            // Passes this fragment as the listener, so the entered voucher comes back through
            // onDismissedValidateEnterVoucher.
            DialogHelper.showEnterVoucherDialog(
                activity,
                "IS_FROM_ENTER_VOUCHER",
                "",
                this
            )
        } else if(strSpecialCaseName.equals(updateNowSource,true)){
            // Hands the full account to the PIN and password update screen.
            val bundle = Bundle()
            bundle.putParcelable("accountServiceModel", account)
            mainActivity.loadFragment(
                UpdateAccountPinPasswordFragment(),
                shouldAddToBackStack = true,
                shouldCloseLastFragment = true,
                isRecreateFlag = false,
                shouldRemoveBackStacks = true,
                classSimpleName = UpdateAccountPinPasswordFragment::class.java.simpleName,
                bundle = bundle
            )
        }
    }

    override fun onDamagedVouchersClicked(number: String?) {
        // A successful serial voucher result is shown through handleSuccessfulResponse, just as in
        // the anonymous listener in openVoucherDialog.
        SerialVoucherDialogFragment(account) {
            handleSuccessfulResponse(it)
        }.show(childFragmentManager, "TAG")


    }
    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onDestroyView() {
        // Removes the same four receivers registered in onActivityCreated before the view is torn
        // down, since their handlers write to synthetic view fields.
        unregisterLocalReceiver(mMessageReceiver)
        unregisterLocalReceiver(changePackageReceiver)
        unregisterLocalReceiver(refresh)
        unregisterLocalReceiver(friendlyNameReceiver)
        super.onDestroyView()
    }

    private fun reorderPackage() {
        // The message text depends on whether the off-peak package is enabled; packageName is
        // inserted and the HTML is converted to a Spanned.
        var msg: String? = null
        msg = if (account.offPeakPkgEnabled) {
            getString(R.string.re_order_warning_off_peak, account.packageName)
        } else {
            getString(R.string.re_order_warning, account.packageName)
        }
        val spnMsg: Spanned = fromHtml(msg)
        if (!account.reOrderEnable.isNullOrBlank()) {
            // Only reOrderEnable equal to true ignoring case opens the confirmation; the return
            // then skips the reason alert, which is shown otherwise when reOrderReason is
            // non-blank.
            if (account.reOrderEnable.equals("true", ignoreCase = true)) {
                showConfirmDialog(spnMsg, dialogAction = { confirmed ->
                    if(confirmed) {
                        // changePackage runs only after the user confirms and runWithNetworkCheck
                        // passes true; changePackageReceiver handles only broadcasts marked
                        // isReorder for this serviceId.
                        runWithNetworkCheck {
                            if (it) {
                                LTTApplication()
                                    .changePackage(
                                        account,
                                        serviceId,
                                        "",
                                        true
                                    )
                            }
                        }
                    }
                })
                return
            }
        }
        if(!account.reOrderReason.isNullOrBlank())
            AppUtils.showAlert(
                account.reOrderReason,
                mainActivity
            )
    }

    fun reorderOffline(){
        val reorderSms: String
        // SMS body layout is 9#smsAccountId#service_pin, sent to the sms_number preference; this
        // runs after an online reorder reports NETWORK_FAILURE and the user agrees.
        reorderSms = "9#" + account.smsAccountId + "#" + account.service_pin
        sendSMS(PrefStore.getPref(
            context, "sms_number"
        ), reorderSms)

    }

    private fun setDataDetail() {
        // Binds the whole account to the screen; it runs from initComponents and again from the
        // refresh receiver. Every step sits in one try, so an exception in any step skips the
        // remaining ones and is only printed.
        try {
            // Promotions are cached in a Paper book named after the username. With no cached list
            // the badge stays as it was; a list with nothing in it hides the badge; otherwise the
            // badge shows whether promotions are available.
            val promotionsList = Paper.book(account.username).read<PromotionsList>("PROMOTIONS_DOCUMENT_KEY")
            if (promotionsList != null) {
                if (!promotionsList.hasAny) {
                    promoPackageBadge.gone()
                } else {
                    promoPackageBadge
                        .showBadge = promotionsList.hasAvailablePromotions
                }
            }
            // A new adapter is built on each call, so currentMeterPage is reapplied to keep the
            // selected meter page.
            val adapter = AccountDetailsPagerAdapter(
                requireContext(), account, this
            )
            rtlMeterViewPager.adapter = adapter
            rtlMeterViewPager.currentItem = currentMeterPage
            if(!account.offPeakPkgEnabled){
                flSwitchContainer.visibility = View.GONE
            }
            // Invalid logins and associate accounts leave this screen by back press, but the rest
            // of the binding still runs.
            if (account.isValidLogin.equals("false", true)) {
                mainActivity.onBackPressed()
            } else {
                if (account.isAssociate.equals("true", true)) {
                    mainActivity.onBackPressed()
                }
            }

            // A disabled service dims every action to 0.5 and makes them non-clickable. When the
            // service is enabled, Buy Extra and Change Package keep the 0.5 look unless their flag
            // equals true, yet stay clickable, and onClick then shows the reason if there is one.
            if (account.isServiceEnable.equals("false", ignoreCase = true)) {
                llbtnFourGLytTopUp.isClickable = false
                llbtnFourGLytBuyExtra.isClickable = false
                llbtnFourGLytChangePackage.isClickable = false
                txtFourGLytPendingOrder.isClickable = false
                txtFourGLytHistory.isClickable = false
                llbtnFourGLytTopUp.alpha = 0.5f
                llbtnFourGLytBuyExtra.alpha = 0.5f
                llbtnFourGLytChangePackage.alpha = 0.5f
                txtFourGLytPendingOrder.alpha = 0.5f
                txtFourGLytHistory.alpha = 0.5f
            } else {
                llbtnFourGLytTopUp.isClickable = true
                llbtnFourGLytBuyExtra.isClickable = true
                llbtnFourGLytChangePackage.isClickable = true
                txtFourGLytPendingOrder.isClickable = true
                txtFourGLytHistory.isClickable = true
                llbtnFourGLytTopUp.alpha = 1f
                txtFourGLytPendingOrder.alpha = 1f
                txtFourGLytHistory.alpha = 1f
                if(AppUtils.isNotNullAndEmpty(account.changePacEnable)){
                    if(account.changePacEnable.equals("true",true)) {
                        llbtnFourGLytChangePackage.alpha = 1f
                    }else
                        llbtnFourGLytChangePackage.alpha = 0.5f
                }else
                    llbtnFourGLytChangePackage.alpha = 0.5f

                if(AppUtils.isNotNullAndEmpty(account.buyExtraEnable)) {
                    if (account.buyExtraEnable.equals("true", true)) {
                        llbtnFourGLytBuyExtra.alpha = 1f
                    } else
                        llbtnFourGLytBuyExtra.alpha = 0.5f
                }else
                    llbtnFourGLytBuyExtra.alpha = 0.5f
            }
            // serviceId is set only here, so refreshes and child screens see an empty id until the
            // first bind.
            serviceId = account.id
            if (!TextUtils.isEmpty(account.friendlyName)) {
                txtFourGLytFriendlyName.text = account.friendlyName
            }
            // Maps Active, Lost and Expired to localized text and icons; any other status is shown
            // upper-cased in Locale.US, for example suspended becomes SUSPENDED.
            if (account.status.equals("Active", ignoreCase = true)) {
                txtFourGLytStatus.text = resources.getString(R.string.active)
                imgFourGLytStatus.setImageResource(R.drawable.status)
            } else if (AppUtils.isNotNullAndEmpty(account.status) && account.status
                    .equals("Lost", true)) {
                txtFourGLytStatus.text = resources.getString(R.string.lost)
                imgFourGLytStatus.setImageResource(R.drawable.info_orange)
            } else if (AppUtils.isNotNullAndEmpty(account.status) && account.status
                    .equals("Expired", true)) {
                txtFourGLytStatus.text = resources.getString(R.string.expired)
                imgFourGLytStatus.setImageResource(R.drawable.minus)
            } else {
                txtFourGLytStatus.text = account.status.uppercase(Locale.US)
                imgFourGLytStatus.setImageResource(R.drawable.minus)
            }
            txtFourGLytTopUpValidity.text = account.creditValidDate
            txtFourGLytDataValidity.text = DateUtils.formatDate(
                account.quotaValidDate
            )
            txtFourGLytPackageName.text = account.packageName
            // Unlimited packages show the unlimited label with an empty quota; other packages show
            // the quota number with the GB unit.
            if (account.packageQuota != null) {
                if (account.isUnlimited) {
                    txtFourGLytTotalData.text = getString(R.string.unlimited)
                    txtFourGLytData.text = ""
                } else {
                    txtFourGLytData.text = account.packageQuota
                    txtFourGLytTotalData.text = getString(R.string.gb)
                }
            }
            // An Unlimited max speed hides the Mbps unit with INVISIBLE, so its space stays
            // reserved.
            if (account.package_max_speed.equals("Unlimited", ignoreCase = true)) {
                tvTextMbpsFourGLy.visibility = View.INVISIBLE
                txtFourGLytSpeed.text = resources.getString(R.string.unlimited)
            } else {
                tvTextMbpsFourGLy.visibility = View.VISIBLE
                txtFourGLytSpeed.text = account.package_max_speed
            }
            if (AppUtils.isNotNullAndEmpty(account.username)) {
                userName = account.username
            }
            if (AppUtils.isNotNullAndEmpty(account.servicePassword)) {
                password = account.servicePassword
            }
            if (AppUtils.isNotNullAndEmpty(account.service_type)) {
                serviceType = account.service_type
            }
            if (AppUtils.isNotNullAndEmpty(account.service_pin)) {
                pin = account.service_pin
            }
            // An expired package greys out Buy Extra and removes its click listener, overriding
            // the one set in initComponents; a non-expired package restores it. The button
            // background must be a GradientDrawable, or the cast throws.
            if (account.packageStatus != null) {
                if (account.packageStatus.equals("Expired", ignoreCase = true)) {
                    imgFourGLytOptionsMenu.setColorFilter(
                        ContextCompat.getColor(
                            activity!!,
                            R.color.disable_gray
                        ), PorterDuff.Mode.SRC_IN
                    )
                    val drawable =
                        llbtnFourGLytBuyExtra.background as GradientDrawable
                    drawable.setStroke(
                        2,
                        resources.getColor(R.color.disable_gray)
                    ) // Border width & color
                    drawable.setColor(resources.getColor(R.color.group_two_bg_color))
                    txtFourGLytBuyExtra.setTextColor(resources.getColor(R.color.disable_gray))
                    tvExpireFourGLy.visibility = View.VISIBLE
                    tvFourGLyView.visibility = View.GONE
                    llbtnFourGLytBuyExtra.setOnClickListener(null)
                } else {
                    tvExpireFourGLy.visibility = View.GONE
                    tvFourGLyView.visibility = View.VISIBLE
                    llbtnFourGLytBuyExtra.setOnClickListener(this)
                    val drawable =
                        llbtnFourGLytBuyExtra.background as GradientDrawable
                    drawable.setStroke(
                        2,
                        resources.getColor(R.color.dialog_button_color)
                    ) // Border width & color
                    drawable.setColor(resources.getColor(R.color.white))
                    txtFourGLytBuyExtra.setTextColor(resources.getColor(R.color.fourg_lte_btn_buy_extra_color))
                    imgFourGLytOptionsMenu.setColorFilter(null)
                }
            }
            var username = account.username
            if (username.endsWith("@provider.example")) {
                username = account.username.replace("@provider.example", "")
            }
            txtFourGLytServiceName.text = username
            // Requests service details for serviceId; the activity must be attached.
            LTTApplication().loadServiceDetails(serviceId, activity!!)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun headerSet() {
        // Sets a default title that setDataDetail replaces with friendlyName when that is
        // non-empty.
        ivAccountBack.setOnClickListener(this)
        ivNotification.setOnClickListener(this)
        txtFourGLytFriendlyName.text = getString(R.string.fourg_lte)
        ivNotification.visibility = View.VISIBLE
        ivNotification.setImageDrawable(
            AppUtils.getDrawable(
                activity,
                R.drawable.setting
            )
        )
        imgEdit.setOnClickListener(this)
    }

    fun showProgress() {
        // Builds the indeterminate dialog once against mainActivity; every call shows it again.
        if (mProgressDialog == null) {
            mProgressDialog = ProgressDialog(mainActivity)
            mProgressDialog!!.setMessage(getString(R.string.api_loader_msg))
            mProgressDialog!!.isIndeterminate = true
        }
        mProgressDialog!!.show()
    }

    private fun hideProgressDialog() {
        // Does nothing when no dialog was created or it is already hidden, so every result path
        // can call it without checking.
        if (mProgressDialog != null) {
            if (mProgressDialog!!.isShowing) {
                mProgressDialog!!.dismiss()
            }
        }
    }

    private fun updateFriendlyName() {
        // On OK, shows the loader and sends the rename with TAG; friendlyNameReceiver matches that
        // TAG to show the result and hide the loader.
        DialogHelper.showFriendlyNameDialog(
            activity, null,
            account.friendlyName
        ) { isPressOk, friendlyName, currentPass ->
            if (isPressOk) {
                showProgress()
                LTTApplication().updateFriendlyName(
                    account, friendlyName, TAG
                )
            }
        }
    }

    private fun sendMessage() {
        val intent = Intent("broadcast_refresh_account_list")
        LocalBroadcastManager.getInstance(mainActivity).sendBroadcast(intent)
    }

    private fun sendMessageRetrieveDetail() {
        // After a failed pull-to-refresh, offers an SMS detail request with body
        // 0#smsAccountId#service_pin when connected; without a connection only the no-network
        // dialog is shown.
        if(isNetworkConnected()) {
            confirmOfflineSms {
                if(it) {
                    val requestBody = "0#" + account.smsAccountId + "#" + account.service_pin
                    sendSMS(PrefStore.getPref(
                        context, "sms_number"), requestBody
                    )
                }
            }
        }else
            showNoNetworkDialog {
            }
    }

}

/*
 * Shows one phone account's details screen: a header with an editable name and a favourite star,
 * the credit and status, a minutes/SMS/MB usage tab strip with an animated progress bar, and
 * buttons for top-up, package change, history and pending orders. The account arrives as a
 * parcelable argument. populateAccountDetails copies it onto the views and into the credential
 * fields that apiEnterVoucher later sends. Local broadcasts keep the screen current: a refresh
 * result reloads the account from AccountServiceDao, a status flag enables or greys out the
 * actions, a scanned number opens the voucher dialog and a rename result updates the title. A
 * voucher top-up goes through AccountDetailsViewModel, whose FormState drives the progress dialog
 * and the success or failure dialogs, and after a network failure the user may resend the top-up
 * by SMS. Dialog buttons come back through onDismissedSource, keyed by a source string that
 * selects the follow-up screen or SMS text.
 */
package com.veldeno.fragments

import android.app.ProgressDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.veldeno.LTTApplication
import com.veldeno.R
import com.veldeno.SelectExtraPackageActivity
import com.veldeno.cache.AccountServiceDao
import com.veldeno.fragments.account_details.AccountDetailsViewModel
import com.veldeno.fragments.account_details.TopUpNetworkFailure
import com.veldeno.listener.DialogDismissListener
import com.veldeno.listener.DialogSourceListener
import com.veldeno.listener.VoucherDialogListener
import com.veldeno.model.AccountService
import com.veldeno.serial.voucher.SerialVoucherDialogFragment
import com.veldeno.shared.failure.ResponseFailure
import com.veldeno.shared.state.FormError
import com.veldeno.shared.state.FormLoading
import com.veldeno.shared.state.FormState
import com.veldeno.shared.state.FormSuccess
import com.veldeno.util.AppUtils
import com.veldeno.util.DialogHelper
import com.veldeno.util.LambdaDismissListener
import com.veldeno.util.PrefStore
import com.veldeno.util.ProgressAnimation
import com.veldeno.format.CurrencyParser
import com.veldeno.format.CurrencyUnit
import com.veldeno.util.hideKeyboard
import com.veldeno.util.isSmsEnabled
import com.veldeno.util.postDelayed
import com.veldeno.util.showSmsNotEnabledDialog
import com.veldeno.util.showUseSmsDialog
import com.veldeno.util.unregisterReceiver
import org.jetbrains.anko.support.v4.sendSMS
import org.koin.androidx.viewmodel.ext.android.viewModel
import java.util.Locale

/**
 * Acts as its own click listener for the views wired in setupViews and headerSet, and as the
 * listener passed to DialogHelper, so dialog results arrive in onDismissedSource and
 * onFriendlyNameResult.
 */
class LibyaPhoneFragment : BaseFragment(), View.OnClickListener, DialogDismissListener,
    DialogSourceListener {

    /**
     * Regular and bold faces are loaded in setupViews before the first highlightUsageTabs call;
     * selected tabs use bold and the rest use regular.
     */
    private var regularTypeface: Typeface? = null
    private var boldTypeface: Typeface? = null
    /**
     * Created lazily by showProgress and reused for every later load; hideProgressDialog does
     * nothing while it is null.
     */
    private var progressDialog: ProgressDialog? = null

    /**
     * Set from the "DATA" argument in onActivityCreated and replaced by the DAO copy after a
     * successful refresh broadcast; every screen section and SMS text reads it, so it must be set
     * before setupViews runs.
     */
    private lateinit var account: AccountService
    private lateinit var accountServiceDao: AccountServiceDao
    /**
     * Also the value of the "TAG" extra that friendlyNameReceiver matches, because
     * onFriendlyNameResult passes it to updateFriendlyName.
     */
    private val TAG: String = LibyaPhoneFragment::class.java.simpleName

    /**
     * Koin-provided view model that runs the voucher top-up and reports its progress as FormState.
     */
    val model: AccountDetailsViewModel by viewModel()

    /**
     * Copied from account.id in populateAccountDetails, so it stays empty until the first
     * populate; refresh, navigation bundles and the voucher call all key on it.
     */
    private var accountId: String = ""
    /**
     * These credential fields feed apiEnterVoucher and are copied from the account only when the
     * account value is not blank, so a blank value on a later refresh leaves the previous one in
     * place.
     */
    private var username: String = ""
    private var servicePassword: String = ""
    private var servicePin: String = ""
    private var serviceType: String = ""

    /**
     * Dialog source string shared by the update-PIN warning in handleTopUpResponseFailure and by
     * its handler in onDismissedSource.
     */
    private val updateNowAction = "update_now"

    // refresh with the new account with broadcast
    private val refreshAccountReceiver = object : BroadcastReceiver() {
        // Handles refresh results only while this fragment is the one in frame_container under its
        // class-name tag, so an instance that is not on screen ignores them.
        override fun onReceive(context: Context, intent: Intent) {

            fragmentManager
                ?.findFragmentById(R.id.frame_container)
                ?.let { fragment ->

                    if (fragment.tag == LibyaPhoneFragment::class.java.simpleName) {

                        // A missing "success" extra counts as success.
                        val isSuccess = intent.getBooleanExtra("success", true)
                        if (isSuccess) {

                            // When the DAO has no row for accountId, the old account object is
                            // kept and shown again.
                            accountServiceDao
                                .findById(accountId)
                                ?.let { refreshed -> account = refreshed }

                            populateAccountDetails()
                        }
                        else {

                            val swipeRefreshLayout =
                                view?.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)

                            // A failure during pull-to-refresh offers to ask for the details by
                            // SMS; any other failure only shows a toast.
                            if (swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing)
                                sendMessageRetrieveDetail()
                            else
                                Toast.makeText(context, R.string.internet_error, Toast.LENGTH_SHORT).show()

                        }

                        // Runs for success and failure alike, closing the dialog from showProgress
                        // and stopping the refresh spinner.
                        hideProgressDialog()

                        view?.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
                            ?.isRefreshing = false
                    }

                }

        }
    }

    /**
     * Chooses the dialog by the "sms_is_enable" preference. When it reads "true" in any case, the
     * two-button dialog's source makes onDismissedSource share the retrieval SMS on Yes; otherwise
     * a single OK dialog says SMS is not enabled.
     */
    private fun sendMessageRetrieveDetail() {
        if (PrefStore.getPref(
                activity,
                "sms_is_enable"
            ).equals("true", ignoreCase = true))
            DialogHelper.showSpannableTwoButtonDialog(
                activity,
                AppUtils.getDrawableCompat(activity, R.drawable.warning_select_pac),
                AppUtils.getStringText(activity, R.string.warning),
                this,
                AppUtils.getStringText(activity, R.string.sms_warning), true, true,
                AppUtils.getStringText(activity, R.string.use_sms),
                AppUtils.getStringText(activity, R.string.cancel_text),
                "IS_FROM_OFFLINE_SMS_RETRIVE_DETAIL", ""
            )
        else
            DialogHelper.showTwoButtonDialog(
                activity,
                AppUtils.getDrawableCompat(activity, R.drawable.warning),
                AppUtils.getStringText(activity, R.string.warning),
                this,
                AppUtils.getStringText(activity, R.string.sms_not_enable), false, true,
                AppUtils.getStringText(activity, R.string.ok_capital), null, ""
            )
    }

    /**
     * Observer for the enterVoucher result. The dialog is always hidden first, so a FormLoading
     * state shows it again and any other state leaves it closed.
     */
    private fun onFormStateChanged(state: FormState) {

        hideProgressDialog()

        when (state) {
            is FormLoading -> showProgress()
            is FormSuccess<*> -> {
                // The success payload is passed on as its toString text, which becomes the message
                // of the success dialog.
                handleSuccessfulResponse(state.result.toString())
                // The model state is cleared after each handled success or error, before any later
                // enterVoucher call.
                model.clearState()
            }
            is FormError -> {

                val failure = state.failure
                // A network failure carries the voucher number so it can be resent by SMS, and a
                // ResponseFailure shows the server error; any other failure type only clears the
                // state.
                if (failure is TopUpNetworkFailure)
                    handleTopUpNetworkFailure(failure.number)
                else if (failure is ResponseFailure)
                    handleTopUpResponseFailure(failure)
                model.clearState()
            }
        }
    }

    // end refresh

    // refresh with the new account with broadcast
    private fun reloadAccount() {
        // Requests a refresh of this account with notifyStatus set; pull-to-refresh and the
        // delayed call after a successful top-up both come here.
        LTTApplication()
            .refreshAccountService(accountId, isNewService = false, notifyStatus = true)
    }
    // end refresh with the new account with broadcast

    // enable or disable the account actions by the service status
    private val statusReceiver = object : BroadcastReceiver() {
        // Listens on the same "broadcast_refresh_account_staus" action as refreshAccountReceiver
        // but reads the "status" string extra, so a broadcast without that extra changes nothing.
        // "false" in any case greys out and disables the star, top-up, change-package, history and
        // pending-order controls, and any other value re-enables them.
        override fun onReceive(context: Context, intent: Intent) {

            val status = intent.getStringExtra("status")

            if (status != null) {

                if (status.equals("false", ignoreCase = true)) {
                    requireView().findViewById<ImageView>(R.id.imgLibyaStar).isClickable =
                        false
                    requireView().findViewById<LinearLayout>(R.id.llBtnLibyaPhoneTopUp).isClickable =
                        false
                    requireView().findViewById<LinearLayout>(R.id.llBtnLibyaPhoneChangePackage).isClickable =
                        false
                    requireView().findViewById<TextView>(R.id.txtLibyaPhonePendingOrder).isClickable = false
                    requireView().findViewById<TextView>(R.id.txtLibyaPhoneHistory).isClickable = false
                    requireView().findViewById<ImageView>(R.id.imgLibyaStar).alpha = 0.5f
                    requireView().findViewById<LinearLayout>(R.id.llBtnLibyaPhoneTopUp).alpha = 0.5f
                    requireView().findViewById<LinearLayout>(R.id.llBtnLibyaPhoneChangePackage).alpha = 0.5f
                    requireView().findViewById<TextView>(R.id.txtLibyaPhonePendingOrder).alpha = 0.5f
                    requireView().findViewById<TextView>(R.id.txtLibyaPhoneHistory).alpha = 0.5f

                }

                else {
                    requireView().findViewById<ImageView>(R.id.imgLibyaStar).isClickable =
                        true
                    requireView().findViewById<LinearLayout>(R.id.llBtnLibyaPhoneTopUp).isClickable =
                        true
                    requireView().findViewById<LinearLayout>(R.id.llBtnLibyaPhoneChangePackage).isClickable =
                        true
                    requireView().findViewById<TextView>(R.id.txtLibyaPhonePendingOrder).isClickable = true
                    requireView().findViewById<TextView>(R.id.txtLibyaPhoneHistory).isClickable = true
                    requireView().findViewById<ImageView>(R.id.imgLibyaStar).alpha = 1.0f
                    requireView().findViewById<LinearLayout>(R.id.llBtnLibyaPhoneTopUp).alpha = 1.0f
                    requireView().findViewById<TextView>(R.id.txtLibyaPhonePendingOrder).alpha = 1.0f
                    requireView().findViewById<TextView>(R.id.txtLibyaPhoneHistory).alpha = 1.0f

                    // Change package stays clickable but is drawn at half alpha unless
                    // changePacEnable is "true"; onClick repeats the same test and shows
                    // changePacReason instead of opening the package screen.
                    if (AppUtils.isNotBlank(account.changePacEnable)
                        && account.changePacEnable.equals("true", ignoreCase = true)
                    )
                        requireView().findViewById<LinearLayout>(R.id.llBtnLibyaPhoneChangePackage)
                            .alpha = 1.0f
                    else
                        requireView().findViewById<LinearLayout>(R.id.llBtnLibyaPhoneChangePackage)
                            .alpha = 0.5f

                }

            }

        }

    }

    // get voucher number
    private val scanQrReceiver: BroadcastReceiver = object : BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent) {

            // A scanned voucher number opens the voucher dialog with that number filled in; an
            // intent without "number" is ignored.
            val voucherNumber = intent.getStringExtra("number")

            if (voucherNumber != null)
                openVoucherDialog(voucherNumber)
        }

    }
    // get voucher number

    // update friendly name
    private val friendlyNameReceiver = object : BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent) {

            // Only broadcasts whose "TAG" extra matches this class's TAG are handled, so renames
            // started with another tag are skipped.
            if (intent.getStringExtra("TAG").equals(
                    TAG,
                    ignoreCase = true
                )
            ) {

                val isError = intent.getBooleanExtra("isError", false)
                val errorMessage = intent.getStringExtra("errorMessage")

                if (isError)
                    AppUtils.showToast(
                        errorMessage,
                        activity
                    )

                else {
                    // On success the title shows the new name from the "updated_name" extra; on
                    // error the "errorMessage" text is shown as a toast instead.
                    val updatedFriendlyName = intent.getStringExtra("updated_name")
                    requireView().findViewById<TextView>(R.id.txtAccountTitle).text =
                        updatedFriendlyName
                }

                hideProgressDialog()
            }

        }

    }


    /**
     * Starts the rename only when the edit dialog was confirmed and came from the
     * "update_friendly_name" source used in onClick; the progress dialog stays up until
     * friendlyNameReceiver handles the result.
     */
    override fun onFriendlyNameResult(isUpdate: Boolean, name: String, source: String) {

        if (isUpdate)
            if (source.equals("update_friendly_name", ignoreCase = true)) {
                showProgress()
                LTTApplication().updateFriendlyName(account, name, TAG)
            }

    }
    // end update friendly name

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View =
        inflater.inflate(R.layout.fragment_libya_phone, container, false)

    /**
     * Reads the account, creates the DAO and registers the refresh receiver before building the
     * views, because setupViews and populateAccountDetails both read account.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        val args = arguments
        if (args != null && args.containsKey("DATA")) {
            // The !! requires a non-null account stored under "DATA".
            account = args.getParcelable<AccountService>("DATA")!!
        }

        accountServiceDao = AccountServiceDao()

        // LocalBroadcastManager.getInstance returns one process-wide manager, so the receivers
        // registered here and in setupViews all share it. This runs for each new view, and each
        // receiver is unregistered in onDestroyView.
        LocalBroadcastManager.getInstance(mainActivity)
            .registerReceiver(
                refreshAccountReceiver,
                IntentFilter("broadcast_refresh_account_staus")
            )

        setupViews()
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.imgEdit ->
                DialogHelper.showEditFriendlyNameDialog(
                    activity,
                    "update_friendly_name",
                    account.friendlyName,
                    this
                )

            R.id.imgLibyaStar -> {
                // Toggles the favourite flag as text: "true" in any case becomes "false", and any
                // other value, null included, becomes "true".
                val isLike = if (account.isLike.equals("true", true)) "false" else "true"
                account.isLike = isLike
                updateFavoriteStar(isLike)
                // The toggled value is written to the DAO before the list-refresh broadcast is
                // sent, so the stored flag is already updated when the broadcast goes out.
                accountServiceDao.save(account)
                sendMessage()
            }

            R.id.ivAccountBack -> mainActivity.onBackPressed()

            R.id.ivNotification -> {
                val bundle = Bundle()
                bundle.putString("id", accountId)
                // Account settings receive only the account id, under "id".
                mainActivity.loadFragment(
                    AccountSettingsFragment(),
                    true,
                    true,
                    false,
                    true,
                    AccountSettingsFragment::class.java.simpleName,
                    bundle
                )
            }

            // Opens package selection only when changePacEnable is "true" in any case. Otherwise a
            // non-blank changePacReason is shown in a sorry dialog, and when both are blank the
            // click does nothing.
            R.id.llBtnLibyaPhoneChangePackage ->
                if (AppUtils.isNotBlank(account.changePacEnable)
                    && account.changePacEnable.equals("true", ignoreCase = true)
                )

                    Bundle().apply {
                        putString("id", accountId)
                        mainActivity.loadFragment(
                            SelectPackageFragment(),
                            true,
                            true,
                            false,
                            true,
                            SelectPackageFragment::class.java.simpleName,
                            this
                        )
                    }

                else if (AppUtils.isNotBlank(account.changePacReason))
                    AppUtils.showSorryDialog(account.changePacReason, mainActivity)

            // Opens the voucher dialog with an empty number; a scanned number reaches the same
            // dialog through scanQrReceiver instead.
            R.id.llBtnLibyaPhoneTopUp -> openVoucherDialog()

            R.id.txtLibyaMMS -> {

                // The three tab flags are independent, and each tab handler here sets exactly one
                // of them.
                highlightUsageTabs(minutesSelected = false, smsSelected = false,
                    mmsSelected = true)

                // update the actual detail of the 'GB' and the valid date and the progress
                val mmsString = AppUtils.getStringText(activity, R.string.mb_text)

                // updateUsageCounters matches this localised label to pick the MB figures, so the
                // label text alone selects the data set.
                updateUsageCounters(mmsString)

            }

            R.id.txtLibyaMinutes -> {

                highlightUsageTabs(minutesSelected = true, smsSelected = false,
                    mmsSelected = false)

                // update the actual detail of the 'MINUTES' and the valid date and the progress
                val minutesString = AppUtils.getStringText(activity, R.string.minutes)
                updateUsageCounters(minutesString)

            }

            R.id.txtLibyaPhoneHistory ->
                Bundle().apply {

                    putString("id", accountId)

                    mainActivity.loadFragment(
                        HistoryFragment(),
                        true,
                        false,
                        true,
                        true,
                        HistoryFragment::class.java.simpleName,
                        this
                    )

                }

            R.id.txtLibyaPhonePendingOrder ->
                Bundle().apply {

                    putString("id", accountId)

                    mainActivity.loadFragment(
                        PendingOrdersFragment(),
                        true,
                        false,
                        true,
                        true,
                        PendingOrdersFragment::class.java.simpleName,
                        this
                    )
                }

            R.id.txtLibyaSMS -> {

                highlightUsageTabs(minutesSelected = false, smsSelected = true,
                    mmsSelected = false)

                // update the actual detail of the 'SMS'
                // and the valid date and the progress
                val smsString = AppUtils.getStringText(activity, R.string.sms)

                updateUsageCounters(smsString)

            }
        }
    }

    /**
     * Announces through a local broadcast, with no extras, that the account list changed.
     */
    private fun sendMessage() {

        Intent("broadcast_refresh_account_list").also {
            LocalBroadcastManager.getInstance(mainActivity)
                .sendBroadcast(it)
        }
    }

    /**
     * Must run after the view exists because every lookup uses requireView. It wires the
     * listeners, loads the typefaces before the first tab highlight, registers three more
     * receivers and finally fills in the account.
     */
    private fun setupViews() {

        // set the click listeners of pull to refresh view
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
            .setOnRefreshListener { reloadAccount() }
        // end

        headerSet()

        requireView().findViewById<ImageView>(R.id.imgLibyaStar).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.llBtnLibyaPhoneTopUp).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.llLibyaPhoneOption).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.llBtnLibyaPhoneChangePackage).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.txtLibyaMinutes).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.txtLibyaSMS).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.txtLibyaMMS).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.txtLibyaPhoneHistory).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.txtLibyaPhonePendingOrder).setOnClickListener(this)

        regularTypeface =
            ResourcesCompat.getFont(mainActivity, R.font.montserrat_regular)
        boldTypeface = ResourcesCompat.getFont(mainActivity, R.font.montserrat_bold)

        highlightUsageTabs(minutesSelected = true, smsSelected = false,
            mmsSelected = false) // first we highlight minutes

        LocalBroadcastManager.getInstance(requireActivity())
            .registerReceiver(scanQrReceiver, IntentFilter("scan_qr_number"))

        LocalBroadcastManager.getInstance(mainActivity)
            .registerReceiver(statusReceiver, IntentFilter("broadcast_refresh_account_staus"))

        LocalBroadcastManager.getInstance(mainActivity)
            .registerReceiver(friendlyNameReceiver, IntentFilter("broadcast_update_friendly_name"))

        populateAccountDetails()
    }

    /**
     * Sets up the header: back navigation, a settings icon that opens account settings, the rename
     * icon, and a default title that populateAccountDetails replaces with the friendly name when
     * one is set.
     */
    private fun headerSet() {

        requireView().findViewById<ImageView>(R.id.ivAccountBack).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.txtAccountTitle).text =
            AppUtils.getStringText(activity, R.string.libya_phone)

        requireView().findViewById<ImageView>(R.id.ivNotification).visibility = View.VISIBLE
        requireView().findViewById<ImageView>(R.id.ivNotification).setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.ivNotification).setImageDrawable(
            AppUtils.getDrawableCompat(
                activity,
                R.drawable.setting
            )
        )

        requireView().findViewById<ImageView>(R.id.imgEdit).setOnClickListener(this)
    }

    /**
     * Copies the account onto every section of the screen and into the credential fields. The
     * whole body is wrapped in a try, so any exception stops the remaining updates and is only
     * printed.
     */
    private fun populateAccountDetails() {

        try {

            if (account.isValidLogin.equals("false", ignoreCase = true))
                mainActivity.onBackPressed()
            else if (account.isAssociate.equals("true", ignoreCase = true))
                mainActivity.onBackPressed()

            // Follows the same rules as statusReceiver: isServiceEnable "false" disables and greys
            // out the actions, and any other value enables them, with change package greyed unless
            // changePacEnable is "true".
            if (account.isServiceEnable.equals(
                    "false",
                    ignoreCase = true
                )
            ) {
                requireView().findViewById<ImageView>(R.id.imgLibyaStar).isClickable =
                    false
                requireView().findViewById<LinearLayout>(R.id.llBtnLibyaPhoneTopUp).isClickable =
                    false
                requireView().findViewById<LinearLayout>(R.id.llBtnLibyaPhoneChangePackage).isClickable =
                    false
                requireView().findViewById<TextView>(R.id.txtLibyaPhonePendingOrder).isClickable = false
                requireView().findViewById<TextView>(R.id.txtLibyaPhoneHistory).isClickable = false
                requireView().findViewById<ImageView>(R.id.imgLibyaStar).alpha = 0.5f
                requireView().findViewById<LinearLayout>(R.id.llBtnLibyaPhoneTopUp).alpha = 0.5f
                requireView().findViewById<LinearLayout>(R.id.llBtnLibyaPhoneChangePackage).alpha = 0.5f
                requireView().findViewById<TextView>(R.id.txtLibyaPhonePendingOrder).alpha = 0.5f
                requireView().findViewById<TextView>(R.id.txtLibyaPhoneHistory).alpha = 0.5f
            }
            else {
                requireView().findViewById<ImageView>(R.id.imgLibyaStar).isClickable =
                    true
                requireView().findViewById<LinearLayout>(R.id.llBtnLibyaPhoneTopUp).isClickable =
                    true
                requireView().findViewById<LinearLayout>(R.id.llBtnLibyaPhoneChangePackage).isClickable =
                    true
                requireView().findViewById<TextView>(R.id.txtLibyaPhonePendingOrder).isClickable = true
                requireView().findViewById<TextView>(R.id.txtLibyaPhoneHistory).isClickable = true
                requireView().findViewById<ImageView>(R.id.imgLibyaStar).alpha = 1.0f
                requireView().findViewById<LinearLayout>(R.id.llBtnLibyaPhoneTopUp).alpha = 1.0f
                requireView().findViewById<TextView>(R.id.txtLibyaPhonePendingOrder).alpha = 1.0f
                requireView().findViewById<TextView>(R.id.txtLibyaPhoneHistory).alpha = 1.0f
                if (AppUtils.isNotBlank(account.changePacEnable)) {
                    if (account.changePacEnable.equals("true", ignoreCase = true))
                        requireView().findViewById<LinearLayout>(R.id.llBtnLibyaPhoneChangePackage)
                            .alpha = 1.0f
                    else
                        requireView().findViewById<LinearLayout>(R.id.llBtnLibyaPhoneChangePackage)
                            .alpha = 0.5f
                }
                else
                    requireView().findViewById<LinearLayout>(R.id.llBtnLibyaPhoneChangePackage)
                        .alpha = 0.5f
            }

            // An empty friendlyName keeps the default title set by headerSet.
            if (!TextUtils.isEmpty(account.friendlyName)) {
                requireView().findViewById<TextView>(R.id.txtAccountTitle).text =
                    account.friendlyName
            }

            // accountId is set only here, after the title, service-enable and friendly-name steps,
            // so the handlers that use it see a real id only once the first populate reaches this
            // line.
            accountId = account.id
            // A null isLike is drawn as the gray star.
            updateFavoriteStar(account.isLike ?: "")

            requireView().findViewById<TextView>(R.id.txtCreditValidDate).text =
                account.creditValidDate

            val creditAmount = account.credit_amount

            // An empty amount leaves the previous credit text in place. Otherwise CurrencyParser
            // turns it into a CurrencyUnit, and the label is its format(2) text, a space, then the
            // string for its unit resource.
            if (!TextUtils.isEmpty(creditAmount)) {
                val currencyUnit: CurrencyUnit = CurrencyParser
                    .parse(creditAmount)

                requireView().findViewById<TextView>(R.id.txtCreditAmount).text =
                    String.format("%s %s", currencyUnit.format(2), getString(currencyUnit
                        .getUnitRes()))

            }

            // Active, Lost and Expired in any case get their localised text and icon. Any other
            // status is shown in upper case with the minus icon, and a null status leaves the text
            // null.
            account.status
                .also { status ->

                    if (status.equals("Active", ignoreCase = true)) {
                        requireView().findViewById<TextView>(R.id.txtStatus).text =
                            resources.getString(R.string.active)
                        requireView().findViewById<ImageView>(R.id.imgStatus)
                            .setImageResource(R.drawable.status)
                    }
                    else if (AppUtils.isNotBlank(status) && status.equals("Lost", ignoreCase = true)) {
                        requireView().findViewById<TextView>(R.id.txtStatus).text =
                            resources.getString(R.string.lost)
                        requireView().findViewById<ImageView>(R.id.imgStatus)
                            .setImageResource(R.drawable.info_orange)
                    }
                    else if (AppUtils.isNotBlank(status) && status.equals("Expired", ignoreCase = true)) {
                        requireView().findViewById<TextView>(R.id.txtStatus).text =
                            resources.getString(R.string.expired)
                        requireView().findViewById<ImageView>(R.id.imgStatus)
                            .setImageResource(R.drawable.minus)
                    }
                    else {
                        requireView().findViewById<TextView>(R.id.txtStatus).text = status?.uppercase()
                        requireView().findViewById<ImageView>(R.id.imgStatus)
                            .setImageResource(R.drawable.minus)
                    }

                }

            requireView().findViewById<TextView>(R.id.txtPackageName).text =
                account.packageName

            if (AppUtils.isNotBlank(account.username))
                username = account.username

            if (AppUtils.isNotBlank(account.servicePassword))
                servicePassword = account.servicePassword

            if (AppUtils.isNotBlank(account.service_type))
                serviceType = account.service_type

            account.service_pin
                .also {

                    if (AppUtils.isNotBlank(it))
                        servicePin = it
                }

            // Counters are reset to minutes on every populate, including after a refresh, while
            // the tab highlight is not changed here.
            val minutesString = AppUtils.getStringText(activity, R.string.minutes)
            updateUsageCounters(minutesString)

            // this is to check for the expired package or not
            if (account.packageStatus != null) {
                // A null packageStatus leaves both views as they are. "Expired" hides the package
                // details and shows the expired text, and any other value does the reverse.
                if (account.packageStatus.equals("Expired", ignoreCase = true)) {
                    requireView().findViewById<TextView>(R.id.txtPackageExpired).visibility =
                        View.VISIBLE
                    requireView().findViewById<LinearLayout>(R.id.llPackageDetails).visibility =
                        View.GONE
                }
                else {
                    requireView().findViewById<TextView>(R.id.txtPackageExpired).visibility =
                        View.GONE
                    requireView().findViewById<LinearLayout>(R.id.llPackageDetails).visibility =
                        View.VISIBLE
                }
            }
            // end

            // remove the domain suffix from username
            var username = account.username

            // The local variable shadows the field, so only the displayed text loses the suffix;
            // the username field used by apiEnterVoucher keeps the full value.
            if (account.username.contains("@isp.example")) {
                username = account.username.replace("@isp.example", "")
            }

            requireView().findViewById<TextView>(R.id.txtUsername).text = username
            // end

            LTTApplication().fetchExtraPackages(accountId,
                requireActivity())

        }
        catch (exception: Exception) {
            exception.printStackTrace()
        }
    }

    /**
     * Fills the usage panel for one tab. usageType is compared, ignoring case, with the localised
     * minutes, SMS and MB labels, and a label that matches none leaves actual, quota and date at
     * 0, 0 and empty.
     */
    private fun updateUsageCounters(usageType: String) {

        // show the selected usage type
        requireView().findViewById<TextView>(R.id.txtUsageType).text = usageType

        // find the progress and calculate and attach the values to it

        var totalActual = 0
        var totalQuota = 0
        var totalValidDate = ""

        if (usageType.equals(AppUtils.getStringText(activity, R.string.minutes),
                ignoreCase = true)) {
            // Minutes pair with packageMinutesQuota, SMS with packageSmsQuota, and the MB tab uses
            // mmsAmount against packageGprsQuota.
            totalActual = account.minutesAmount.toInt()
            totalQuota = account.packageMinutesQuota.toInt()
            totalValidDate = account.minutesValidDate
        } else if (usageType.equals(AppUtils.getStringText(activity, R.string.sms),
                ignoreCase = true)) {
            totalActual = account.smsAmount.toInt()
            totalQuota = account.packageSmsQuota.toInt()
            totalValidDate = account.smsValidDate
        } else if (usageType.equals(AppUtils.getStringText(activity, R.string.mb_text),
                ignoreCase = true)) {
            totalActual = account.mmsAmount.toInt()
            totalQuota = account.packageGprsQuota.toInt()
            totalValidDate = account.mmsValidDate
        }

        // updating the valid date

        requireView().findViewById<TextView>(R.id.txtUsageValidDate).text =
            totalValidDate

        // end updating the valid date

        // updating the progress

        requireView().findViewById<TextView>(R.id.txtUsageAmount).text =
            String.format(Locale.UK, "%d", totalActual)

        // Both counts are printed as plain integers with Locale.UK, so the digit style does not
        // follow the device locale.
        requireView().findViewById<TextView>(R.id.txtUsageQuota).text =
            String.format(Locale.UK, "%d", totalQuota)

        val progressBar =
            requireView().findViewById<ProgressBar>(R.id.progressUsage)
        // The bar is scaled in percent, from 0 to 100.
        progressBar.max = 100

        // a package without quota shows an empty progress
        val percentage = if (totalQuota != 0) totalActual * 100 / totalQuota else 0

        // Animates from 0 to the percentage, capped at 100. Example: 30 used of 200 gives
        // 30*100/200 = 15, and 250 of 200 gives 125, drawn as 100. Integer division drops
        // fractions, so 1 of 300 shows 0.
        val anim = ProgressAnimation(
            progressBar, 0f,
            percentage
                .coerceAtMost(100)
                .toFloat()
        )
        // Each call restarts the one-second animation from 0, including every tab switch.
        anim.duration = 1000
        progressBar.startAnimation(anim)
    }

    /**
     * Sets each tab from its own flag. A selected tab gets the active colour, a visible indicator
     * and the bold face, and any other tab gets the inactive colour, a hidden indicator and the
     * regular face. The typefaces must already be loaded by setupViews.
     */
    private fun highlightUsageTabs(minutesSelected: Boolean, smsSelected: Boolean,
                                   mmsSelected: Boolean) {

        if (minutesSelected) {

            requireView().findViewById<TextView>(R.id.txtLibyaMinutes).setTextColor(
                AppUtils
                    .getColorCompat(activity, R.color.libya_phone_minute_active_color)
            )

            requireView().findViewById<View>(R.id.viewMinutesIndicator).visibility =
                View.VISIBLE
            requireView().findViewById<TextView>(R.id.txtLibyaMinutes).typeface =
                boldTypeface

        }
        else {

            requireView().findViewById<TextView>(R.id.txtLibyaMinutes).setTextColor(
                AppUtils
                    .getColorCompat(activity, R.color.libya_phone_minute_inactive_color)
            )

            requireView().findViewById<View>(R.id.viewMinutesIndicator).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.txtLibyaMinutes).typeface =
                regularTypeface

        } // choosing selected or not selected minute tabs

        if (smsSelected) {

            requireView().findViewById<TextView>(R.id.txtLibyaSMS).setTextColor(
                AppUtils
                    .getColorCompat(activity, R.color.libya_phone_minute_active_color)
            )

            requireView().findViewById<View>(R.id.viewSmsIndicator).visibility = View.VISIBLE

            requireView().findViewById<TextView>(R.id.txtLibyaSMS).typeface =
                boldTypeface
        }
        else {

            requireView().findViewById<TextView>(R.id.txtLibyaSMS).setTextColor(
                AppUtils
                    .getColorCompat(activity, R.color.libya_phone_minute_inactive_color)
            )

            requireView().findViewById<View>(R.id.viewSmsIndicator).visibility = View.GONE

            requireView().findViewById<TextView>(R.id.txtLibyaSMS).typeface =
                regularTypeface
        } // choosing selected or not selected sms tabs

        if (mmsSelected) {

            requireView().findViewById<TextView>(R.id.txtLibyaMMS)
                .setTextColor(
                    AppUtils
                        .getColorCompat(activity, R.color.libya_phone_minute_active_color)
                )

            requireView().findViewById<View>(R.id.viewMmsIndicator)
                .visibility = View.VISIBLE

            requireView().findViewById<TextView>(R.id.txtLibyaMMS).typeface =
                boldTypeface

        }
        else {

            requireView().findViewById<TextView>(R.id.txtLibyaMMS).setTextColor(
                AppUtils
                    .getColorCompat(activity, R.color.libya_phone_minute_inactive_color)
            )

            requireView().findViewById<View>(R.id.viewMmsIndicator).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.txtLibyaMMS).typeface =
                regularTypeface

        } // choosing selected or not selected mms tabs

    }

    /**
     * Any value other than "true" in any case, including the empty string, shows the gray star.
     */
    private fun updateFavoriteStar(isLike: String) {

        if (isLike.equals("true", ignoreCase = true))
            requireView().findViewById<ImageView>(R.id.imgLibyaStar).setImageResource(R.drawable.star_yellow)
        else
            requireView().findViewById<ImageView>(R.id.imgLibyaStar).setImageResource(R.drawable.star_gray)
    }

    /**
     * Removes the four receivers registered in onActivityCreated and setupViews, since all four
     * are registered again whenever a new view is created.
     */
    override fun onDestroyView() {
        unregisterReceiver(this, statusReceiver)
        unregisterReceiver(this, scanQrReceiver)
        unregisterReceiver(this, refreshAccountReceiver)
        unregisterReceiver(this, friendlyNameReceiver)
        super.onDestroyView()
    }

    // to know what action the user have used during the some of the dialogs
    override fun onDismissedSourceWithPreviousDialogSource(isYesBtn: Boolean, source: String,
                                                           previousScreenSource: String) {
        // Unused
    }

    /**
     * Routes the Yes button of this fragment's dialogs by their source string; No and unknown
     * sources do nothing.
     */
    override fun onDismissedSource(isYesBtn: Boolean, source: String) {

        if (isYesBtn)

            // Comes from the INVALID_LOGIN warning in handleTopUpResponseFailure and opens the
            // PIN/password update screen with the whole account under "accountServiceModel".
            if (source.equals(updateNowAction, ignoreCase = true)) {

                val bundle = Bundle()
                bundle.putParcelable("accountServiceModel",
                    account)

                mainActivity.loadFragment(
                    UpdateAccountPinPasswordFragment(),
                    true,
                    true,
                    false,
                    true,
                    UpdateAccountPinPasswordFragment::class.java.simpleName,
                    bundle
                )

            }
            else if (source.equals("OFFLINE_SMS_LIBYA", ignoreCase = true)) {

                val intent = Intent(
                    activity,
                    SelectExtraPackageActivity::class.java
                )
                intent.putExtra("id", accountId)

                // The extra-package screen gets the account id under "id" and is started for a
                // result with request code 33, with the slide animation applied to the transition.
                startActivityForResult(intent, 33)

                requireActivity().overridePendingTransition(R.anim.slide_in, R.anim.slide_out)

            }
            else if (source.equals("IS_FROM_OFFLINE_SMS_RETRIVE_DETAIL",
                    ignoreCase = true)) {

                // Example: smsAccountId 123 and service_pin 4567 give "0#123#4567", which is
                // handed to the SMS share helper.
                val smsText = "0#" + account.smsAccountId + '#' + account.service_pin
                AppUtils.shareViaSms(mainActivity, smsText)
            }

    }

    override fun onDismissed(isYesBtn: Boolean) {

        // Unused
    }

    /**
     * Builds the indeterminate dialog once and shows that same instance on every later call.
     */
    private fun showProgress() {

        if (progressDialog == null) {

            progressDialog = ProgressDialog(mainActivity)
                .apply {
                    setMessage(getString(R.string.api_loader_msg))
                    isIndeterminate = true
                }
        }

        progressDialog!!.show()

    }

    /**
     * Does nothing when no dialog has been created yet or when it is already hidden.
     */
    private fun hideProgressDialog() =
        progressDialog
            ?.let { if (it.isShowing) it.dismiss() }

    // entering voucher
    private fun apiEnterVoucher(voucherNumber: String) {

        // Builds the top-up parameters. "voucher" and "password" are always present, and password
        // is an empty string when servicePassword is blank.
        val voucherCodeParams =
            hashMapOf<String, String>()
                .apply { put("voucher", voucherNumber) }

        if (AppUtils.isNotBlank(servicePassword))
            voucherCodeParams["password"] = servicePassword
        else
            voucherCodeParams["password"] = ""

        // serviceType "10" sends the PIN as "lte_pin" with "pin" empty, and any other type sends
        // it as "pin" with "lte_pin" empty. A blank PIN adds neither key.
        if (serviceType.equals("10", ignoreCase = true)) {
            if (AppUtils.isNotBlank(servicePin)) {
                voucherCodeParams["pin"] = ""
                voucherCodeParams["lte_pin"] = servicePin
            }
        } else {
            if (AppUtils.isNotBlank(servicePin)) {
                voucherCodeParams["pin"] = servicePin
                voucherCodeParams["lte_pin"] = ""
            }
        }

        // Types "9" and "10" send the username as "number" with "username" empty, and other types
        // do the reverse; a blank username adds neither key. Example: type "10", PIN "4567" and
        // username "u1" give pin "", lte_pin "4567", username "" and number "u1".
        if (serviceType.equals("9", ignoreCase = true)
            || serviceType.equals("10", ignoreCase = true)) {

            if (AppUtils.isNotBlank(username)) {
                voucherCodeParams["username"] = ""
                voucherCodeParams["number"] = username
            }

        } else {

            if (AppUtils.isNotBlank(username)) {
                voucherCodeParams["username"] = username
                voucherCodeParams["number"] = ""
            }
        }

        // Each call observes the returned result with this fragment as lifecycle owner, and
        // onFormStateChanged handles loading, success and failure.
        model.enterVoucher(accountId, voucherCodeParams)
            .observe(this, this::onFormStateChanged)

    }

    /**
     * Shows the success dialog with the server message. On dismissal, confirming shows the
     * progress dialog and the other choice reopens the voucher dialog; in both cases reloadAccount
     * runs 6000 ms later, and refreshAccountReceiver hides the progress dialog when a matching
     * refresh broadcast arrives.
     */
    private fun handleSuccessfulResponse(resultMessage: String) {

        DialogHelper.showTopUpSuccessDialog(
            context, ContextCompat.getDrawable(
                requireContext(),
                R.drawable.success_operationcompleted_logo
            ),
            getString(R.string.dialog_success_title),
            LambdaDismissListener { isConfirmed ->
                postDelayed(this) { if (isConfirmed) showProgress() else openVoucherDialog() }

                Handler()
                    .postDelayed(
                        { reloadAccount() },
                        6000
                    )
            },
            resultMessage, true, true,
            getString(R.string.done), null, ""
        )
    }

    /**
     * number pre-fills the dialog: it is empty for a manual top-up and holds the scanned value
     * when it comes from scanQrReceiver.
     */
    private fun openVoucherDialog(number: String = "") {

        DialogHelper
            .showEnterVoucherDialog(
                activity,
                "IS_FROM_ENTER_VOUCHER",
                number,
                object : VoucherDialogListener {
                    override fun onDismissedValidateEnterVoucher(
                        isTyped: Boolean,
                        voucherCode: String?,
                        tag: String?
                    ) {
                        // Only a typed code is submitted, and the call goes through the
                        // postDelayed helper rather than running inside the dialog callback.
                        if (isTyped)
                            postDelayed(this@LibyaPhoneFragment) { apiEnterVoucher(voucherCode!!) }
                    }

                    // The damaged-voucher flow gets the account and reports success through the
                    // same handleSuccessfulResponse dialog.
                    override fun onDamagedVouchersClicked(tag: String?) {
                        SerialVoucherDialogFragment(
                            account
                        ) { handleSuccessfulResponse(it) }
                            .show(childFragmentManager, "TAG")
                    }
                })

    }

    /**
     * The keyboard is hidden first. An "INVALID_LOGIN" code in any case appends the update-PIN
     * prompt and uses updateNowAction as source, so Yes opens the update screen through
     * onDismissedSource; any other code shows a plain error dialog with the server message.
     */
    private fun handleTopUpResponseFailure(failure: ResponseFailure) {

        hideKeyboard(this)

        if (failure.error.code.equals("INVALID_LOGIN", ignoreCase = true))
            DialogHelper.showUpdatePinWarningDialog(
                activity,
                AppUtils.getDrawableCompat(activity, R.drawable.error_logo),
                getString(R.string.dialog_error_title),
                this,
                failure.error.message + "\n" + getString(R.string.update_service_pin),
                true,
                true,
                getString(R.string.update_now),
                getString(R.string.cancel_text),
                updateNowAction
            )

        else
            DialogHelper.showTypedDialogSafely(
                "DIALOG_TYPE_ERROR",
                activity,
                this,
                failure.error.message
            )
    }

    private fun handleTopUpNetworkFailure(voucher: String) {

        // With SMS enabled, the user may resend the failed top-up by SMS, and declining does
        // nothing. Otherwise only the SMS-not-enabled dialog is shown, with an empty callback.
        if (isSmsEnabled(this))
            showUseSmsDialog(this) { confirm ->
                if (confirm) {
                    // Example: smsAccountId 123, service_pin 4567 and voucher "abc" give
                    // "1#123#4567#abc". The destination number is read from the "sms_number"
                    // preference.
                    val smsText = "1#" + account.smsAccountId + '#' +
                            account.service_pin + '#' + voucher
                    val number = PrefStore.getPref(context, "sms_number")
                    sendSMS(number, smsText)
                }
            }
        else
            showSmsNotEnabledDialog(this) { }

    }
}

/*
 * Shows one account service's credit, validity date, status, package and name. It lets the user
 * top up with a voucher, change package, rename the service, or open settings, history and pending
 * orders. The account comes from the fragment arguments, and populateAccountDetails copies its id,
 * credentials and type into fields that apiEnterVoucher later sends with the voucher. The view
 * model's FormState LiveData drives onFormStateChanged, which sends success to a dialog and
 * failures to the SMS fallback or to PIN-update and error dialogs. Broadcast receivers bring
 * refresh results, service status, scanned numbers, package-change results and friendly-name
 * results, and dialog outcomes return through onDismissedSource, keyed by their source strings.
 */
package com.veldeno.fragments

import android.app.ProgressDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.veldeno.LTTApplication
import com.veldeno.R
import com.veldeno.cache.AccountServiceDao
import com.veldeno.fragments.account_details.AccountDetailsViewModel
import com.veldeno.fragments.account_details.TopUpNetworkFailure
import com.veldeno.listener.DialogDismissListener
import com.veldeno.listener.FriendlyNameDialogListener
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
import com.veldeno.format.CurrencyParser
import com.veldeno.util.hideKeyboard
import com.veldeno.util.isSmsEnabled
import com.veldeno.util.postDelayed
import com.veldeno.util.registerReceiver
import com.veldeno.util.showSmsNotEnabledDialog
import com.veldeno.util.showUseSmsDialog
import com.veldeno.util.unregisterReceiver
import org.jetbrains.anko.support.v4.sendSMS
import org.koin.androidx.viewmodel.ext.android.viewModel
import java.util.Locale

/**
 * Account screen for one service passed in the arguments under "DATA". It keeps five broadcast
 * receivers from onActivityCreated to onDestroyView and handles voucher top-up, package change,
 * friendly-name edits and the SMS fallback.
 */
class LibyaPaygFragment : BaseFragment(), View.OnClickListener, DialogDismissListener, FriendlyNameDialogListener {


    /**
     * friendlyNameReceiver compares the broadcast "TAG" extra with this value, and
     * onFriendlyNameConfirmed passes it to updateFriendlyName, so only replies to this screen's
     * rename request are handled.
     */
    private val tag = LibyaPaygFragment::class.java.simpleName
    /**
     * Starts empty and is set only in populateAccountDetails from account.id. refreshFromServer,
     * the receivers and the navigation bundles all read it, so before the first populate they
     * would use "".
     */
    private var accountId = ""
    /**
     * Assigned from the "DATA" argument in onActivityCreated and replaced on a successful refresh.
     * Every reader assumes it is initialized, but only populateAccountDetails catches the
     * exception thrown when it is not.
     */
    private lateinit var account: AccountService
    /**
     * Created once by showProgress and then reused. hideProgressDialog dismisses it only while it
     * is showing, so extra hide calls do nothing.
     */
    private var progressDialog: ProgressDialog? = null

    /**
     * These four values are copied from account only when the account's value is not blank, so a
     * blank value in a refreshed account keeps the earlier one. apiEnterVoucher reads all four.
     */
    private var accountUsername = ""
    private var servicePassword = ""
    private var servicePin = ""
    private var serviceType = ""
    /**
     * Source key given to both PIN-warning dialogs. onDismissedSource matches it to open
     * UpdateAccountPinPasswordFragment with the current account.
     */
    private val updateNowSource = "update_now"

    /**
     * Stays null until setupListeners assigns this. setupListeners runs in the same
     * onActivityCreated call right after the receivers are registered, so changePackageReceiver
     * finds it set.
     */
    private var dialogListener: DialogDismissListener? = null

    /**
     * Provided by the Koin viewModel delegate for this fragment. Its enterVoucher returns the
     * LiveData of FormState that apiEnterVoucher observes.
     */
    val model: AccountDetailsViewModel by viewModel()


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The layout is only inflated here. Wiring waits for onActivityCreated, because
        // setupListeners and populateAccountDetails call requireView().
        return inflater.inflate(R.layout.fragment_libya_payg, container, false)


    }


    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Without a "DATA" entry, account stays uninitialized. The later populateAccountDetails
        // call then fails inside its own try/catch and leaves the layout defaults.
        val bundle = arguments
        if (bundle != null && bundle.containsKey("DATA")) {
            account = bundle.getParcelable<AccountService>("DATA")!!
        }
        // Each registration here is matched by an unregisterReceiver in onDestroyView. The action
        // strings are the filters the senders must use.
        registerReceiver(this, scanQrReceiver, "scan_qr_number")
        registerReceiver(this, statusReceiver, "broadcast_refresh_account_staus")
        registerReceiver(this, changePackageReceiver, "broadcast_change_package")
        // Same action as statusReceiver, so one broadcast reaches both. statusReceiver reads the
        // "status" extra and this one reads "success".
        registerReceiver(this, successReceiver, "broadcast_refresh_account_staus")
        registerReceiver(this, friendlyNameReceiver, "broadcast_update_friendly_name")
        setupListeners()
    }

    /**
     * Acts only when the fragment in frame_container has this class's simple name as its tag, so a
     * refresh broadcast does nothing while another screen is on top.
     */
    private val successReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val manager = fragmentManager ?: return


            val fragment =
                manager.findFragmentById(R.id.frame_container)
            if (fragment == null ||
                fragment.tag != LibyaPaygFragment::class.java.simpleName
            ) return
            // "success" defaults to true, so a broadcast without the extra is treated as a success
            // and reloads from the cache.
            val success = intent.getBooleanExtra("success", true)
            if (success) {
                // Reloads the cached account by accountId. If nothing is found, the current
                // account is kept and the screen is still repopulated.
                AccountServiceDao().findById(accountId)?.let { account = it }
                populateAccountDetails()
            } else {
                val refreshLayout =
                    view?.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
                // A failure during a pull-to-refresh offers SMS retrieval through
                // sendMessageRetrieveDetail. Any other failure only shows the internet-error
                // toast.
                if (refreshLayout?.isRefreshing == true) {
                    sendMessageRetrieveDetail()
                } else Toast.makeText(context, R.string.internet_error, Toast.LENGTH_SHORT)
                    .show()
            }
            // Both branches end here, closing any progress dialog opened by showProgress (for
            // example after the top-up success dialog) and stopping the refresh spinner.
            hideProgressDialog()
            val refreshLayout =
                view?.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
            refreshLayout?.isRefreshing = false
        }
    }

    /**
     * A "status" of "false" in any case disables and dims History, Pending Order, Top Up and
     * Change Package. Any other value enables them. Broadcasts without the extra are ignored.
     */
    private val statusReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val status = intent.getStringExtra("status") ?: return
            if (status.equals("false", ignoreCase = true)) {
                requireView().findViewById<TextView>(R.id.txtHistory).isClickable = false
                requireView().findViewById<TextView>(R.id.txtPendingOrder).isClickable = false
                requireView().findViewById<LinearLayout>(R.id.btnTopUp).isClickable = false
                requireView().findViewById<LinearLayout>(R.id.btnChangePackage).isClickable = false
                requireView().findViewById<TextView>(R.id.txtHistory).alpha = 0.5f
                requireView().findViewById<TextView>(R.id.txtPendingOrder).alpha = 0.5f
                requireView().findViewById<LinearLayout>(R.id.btnTopUp).alpha = 0.5f
                requireView().findViewById<LinearLayout>(R.id.btnChangePackage).alpha = 0.5f
            } else {
                requireView().findViewById<TextView>(R.id.txtHistory).isClickable = true
                requireView().findViewById<TextView>(R.id.txtPendingOrder).isClickable = true
                requireView().findViewById<LinearLayout>(R.id.btnTopUp).isClickable = true
                requireView().findViewById<LinearLayout>(R.id.btnChangePackage).isClickable = true
                requireView().findViewById<TextView>(R.id.txtHistory).alpha = 1.0f
                requireView().findViewById<TextView>(R.id.txtPendingOrder).alpha = 1.0f
                requireView().findViewById<LinearLayout>(R.id.btnTopUp).alpha = 1.0f
                // Change Package is made clickable either way, but it is undimmed only when
                // changePacEnable is "true". onClick then shows the reason instead of navigating.
                // populateAccountDetails follows the same rule.
                if (AppUtils.isNotBlank(account.changePacEnable)) {
                    if (account.changePacEnable.equals("true", ignoreCase = true)) {
                        requireView().findViewById<LinearLayout>(R.id.btnChangePackage).alpha = 1.0f
                    } else {
                        requireView().findViewById<LinearLayout>(R.id.btnChangePackage).alpha = 0.5f
                    }
                } else {
                    requireView().findViewById<LinearLayout>(R.id.btnChangePackage).alpha = 0.5f
                }
            }
        }
    }

    /**
     * A scanned number is used to prefill the voucher dialog. Broadcasts without "number" are
     * ignored.
     */
    private val scanQrReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val number = intent.getStringExtra("number") ?: return
            openVoucherDialog(number)
        }
    }

    /**
     * Only reorder broadcasts for this accountId are handled. A missing serviceId compares as
     * unequal, so that broadcast is dropped.
     */
    private val changePackageReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val isReorder = intent.getBooleanExtra("isReorder", false)
            val isError = intent.getBooleanExtra("isError", false)
            val serviceId = intent.getStringExtra("serviceId")
            val errorCode = intent.getStringExtra("errorCode")
            val errorMsg = intent.getStringExtra("errorMsg")
            if (isReorder && serviceId.equals(accountId, ignoreCase = true)) {
                if (!isError) {
                    // The success dialog uses the source "CHANGE_PACKAGE_SECCESS_OK". On confirm,
                    // onDismissedSource refreshes the account and navigates back.
                    DialogHelper.showTwoButtonDialog(
                        mainActivity,
                        AppUtils.getDrawableCompat(mainActivity, R.drawable.success_operationcompleted_logo),
                        AppUtils.getStringSafe(mainActivity, R.string.dialog_success_title),
                        dialogListener,
                        AppUtils.getStringSafe(mainActivity, R.string.dialog_success_order),
                        false,
                        true,
                        AppUtils.getStringSafe(mainActivity, R.string.ok_capital),
                        null,
                        "CHANGE_PACKAGE_SECCESS_OK"
                    )
                } else {
                    // An "INVALID_LOGIN" code in any case appends the update-PIN hint to the
                    // server message and offers the PIN update screen through updateNowSource.
                    if (errorCode.equals("INVALID_LOGIN", ignoreCase = true)) {
                        DialogHelper.showUpdatePinWarningDialog(
                            activity,
                            AppUtils.getDrawableCompat(activity, R.drawable.error_logo),
                            AppUtils.getStringSafe(activity, R.string.dialog_error_title),
                            dialogListener,
                            errorMsg + "\n" + AppUtils.getStringSafe(activity, R.string.update_service_pin),
                            true,
                            true,
                            AppUtils.getStringSafe(activity, R.string.update_now),
                            AppUtils.getStringSafe(activity, R.string.cancel_text),
                            updateNowSource
                        )
                    } else {
                        // Any other error code shows a generic error dialog with the server
                        // message.
                        DialogHelper.showTypedDialogSafely(
                            "DIALOG_TYPE_ERROR",
                            activity,
                            dialogListener,
                            errorMsg
                        )
                    }
                }
            }
        }
    }

    /**
     * Handles the result of updateFriendlyName, and only when the "TAG" extra equals tag. A
     * missing TAG never matches.
     */
    private val friendlyNameReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val requestedTag = intent.getStringExtra("TAG")
            if (requestedTag.equals(tag, ignoreCase = true)) {
                val isError = intent.getBooleanExtra("isError", false)
                val errorMessage = intent.getStringExtra("errorMessage")
                if (isError) AppUtils.showToast(
                    errorMessage,
                    activity
                ) else {
                    val updatedFriendlyName = intent.getStringExtra("updated_name")
                    // Only the label changes here. account.friendlyName keeps its old value until
                    // account is replaced, for example by successReceiver.
                    requireView().findViewById<TextView>(R.id.txtFriendlyName).text = updatedFriendlyName
                }
                // Called on both the error and success paths, closing the dialog that
                // onFriendlyNameConfirmed opened.
                hideProgressDialog()
            }
        }
    }



    /**
     * Every state first closes any progress dialog, so Loading reopens it and the other states
     * leave it closed.
     */
    private fun onFormStateChanged(state: FormState) {
        hideProgressDialog()
        when (state) {
            is FormLoading -> showProgress()

            is FormSuccess<*> -> {
                // The result's string form becomes the success message. The same method handles
                // the serial-voucher path.
                handleSuccessfulResponse(state.result.toString())
                // resetState runs after success and after error, but not for Loading.
                model.resetState()
            }

            is FormError -> {
                val failure = state.failure
                // handling failures according to their types
                if (failure is TopUpNetworkFailure) {
                    // The failure carries the voucher that was entered, which becomes the last
                    // field of the SMS.
                    handleTopUpNetworkFailure(failure.number)
                } else if (failure is ResponseFailure) {
                    // Any FormError whose failure is neither type only closes the progress dialog.
                    handleTopUpResponseFailure(failure)
                }

                model.resetState()
            }

        }

    }




    /**
     * Needs the inflated view, which is why it runs from onActivityCreated.
     */
    private fun setupListeners() {
        val refreshLayout =
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
        // Pull-to-refresh only starts the request. The result comes back through successReceiver,
        // which stops the spinner.
        refreshLayout.setOnRefreshListener { refreshFromServer() }
        headerSet()
        dialogListener = this
        requireView().findViewById<TextView>(R.id.txtHistory).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.txtPendingOrder).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.btnTopUp).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.btnChangePackage).setOnClickListener(this)

        // Runs after headerSet, so a non-empty friendlyName replaces the default title that
        // headerSet writes to txtFriendlyName.
        populateAccountDetails()
    }


    /**
     * Fire-and-forget request. The outcome arrives as the broadcast handled by successReceiver.
     */
    private fun refreshFromServer() {
        LTTApplication().refreshAccountService(accountId, "", "", false, true)
    }
    /**
     * voucher prefills the entry field. It is empty for the Top Up button and the scanned number
     * for scanQrReceiver.
     */
    private fun openVoucherDialog(voucher:String="") {
        DialogHelper.showEnterVoucherDialog(activity,
                "IS_FROM_ENTER_VOUCHER",voucher,
                object:VoucherDialogListener{
                    override fun onDamagedVouchersClicked(source: String?) {
                        // The serial-voucher dialog gets the current account, and its success
                        // callback reuses handleSuccessfulResponse, so both top-up routes end in
                        // the same dialog.
                        SerialVoucherDialogFragment(
                                account
                        ) { handleSuccessfulResponse(it)}.show(childFragmentManager, "TAG")
                    }

                    override fun onDismissedValidateEnterVoucher(
                            confirmed:Boolean,
                            enteredVoucher: String?,
                            action: String?
                    ) {
                        // Only a confirmed dialog submits. enteredVoucher is assumed non-null on
                        // confirm, and the call runs after postDelayed's delay rather than at
                        // once.
                        if (confirmed) {
                            postDelayed {
                                apiEnterVoucher(enteredVoucher!!)
                            }
                        }
                    }
                }
        )
   }

    /**
     * Builds the form from the fields set by populateAccountDetails. For example, serviceType "10"
     * with PIN "1234" and username "abc" gives pin "", lte_pin "1234", username "" and number
     * "abc". With serviceType "3" it gives pin "1234", lte_pin "", username "abc" and number "".
     */
    private fun apiEnterVoucher(voucher:String) {
        val postData = HashMap<String, String>()
        postData["voucher"] = voucher
        // "password" is always sent, as an empty string when no password is known.
        if (AppUtils.isNotBlank(servicePassword)) {
            postData["password"] = servicePassword
        } else postData["password"] = ""
        if (serviceType.equals("10", ignoreCase = true)) {
            // The pin keys are added only when servicePin is not blank. Otherwise neither "pin"
            // nor "lte_pin" is sent. The same holds for "username"/"number" below.
            if (AppUtils.isNotBlank(servicePin)) {
                postData["pin"] = ""
                postData["lte_pin"] = servicePin
            }
        } else {
            if (AppUtils.isNotBlank(servicePin)) {
                postData["pin"] = servicePin
                postData["lte_pin"] = ""
            }
        }
        if (serviceType.equals("9", ignoreCase = true) || serviceType.equals(
                        "10",
                        ignoreCase = true
                )
        ) {
            if (AppUtils.isNotBlank(accountUsername)) {
                postData["username"] = ""
                postData["number"] = accountUsername
            }
        } else {
            if (AppUtils.isNotBlank(accountUsername)) {
                postData["username"] = accountUsername
                postData["number"] = ""
            }
        }

        // Each call observes a new LiveData with this fragment as lifecycle owner, and every
        // emitted state goes to onFormStateChanged.
        model.enterVoucher(accountId,postData).observe(this, this::onFormStateChanged)


    }


    /**
     * Done confirms and shows the progress dialog, and dismissing reopens an empty voucher dialog.
     * Either way a refresh runs 6000 ms later, and its broadcast reaches successReceiver, which
     * closes that progress dialog.
     */
    private fun handleSuccessfulResponse(message:String) {
        DialogHelper.showTopUpSuccessDialog(
                context,
                ContextCompat.getDrawable(requireContext(), R.drawable.success_operationcompleted_logo),
                getString(R.string.dialog_success_title),
                LambdaDismissListener { confirmed ->
                        postDelayed {
                            if (confirmed) showProgress()
                            else openVoucherDialog()
                        }

                        // Handler() binds to the looper of the thread that runs the dismiss
                        // callback.
                        val handler = Handler()
                        handler.postDelayed({ LTTApplication().refreshAccountService(accountId, "", "", false, true) }, 6000)
                    },
                message,
                true,
                true,
                getString(R.string.done),
                null,
                "")
    }


    /**
     * voucher is the voucher carried by the network failure. It is appended as the last field of
     * the SMS.
     */
    private fun handleTopUpNetworkFailure(voucher: String) {
        // With SMS disabled, only the not-enabled dialog is shown and nothing else happens.
        val enableSMS = isSmsEnabled(this)
        if (enableSMS) {
            showUseSmsDialog(this,
                    {
                            if (it) {
                                // Format is "1#<smsAccountId>#<service_pin>#<voucher>", e.g.
                                // smsAccountId 55 and PIN 1234 give "1#55#1234#<voucher>". The
                                // detail query in onDismissedSource uses the "0#" prefix instead.
                                val text = "1#${account.smsAccountId}#${account.service_pin}#$voucher"
                                // The destination number is read from PrefStore under
                                // "sms_number".
                                val smsNumber: String = PrefStore.getLttString(context,"sms_number")
                                // Anko's sendSMS opens the device's SMS app with the number and
                                // body filled in. The user still has to send it.
                                sendSMS(smsNumber,text)
                            }
                    }
            )
        } else {
            showSmsNotEnabledDialog(this
            ) {

            }
        }
    }

    private fun handleTopUpResponseFailure(failure: ResponseFailure) {
        // Closes the keyboard left open by the voucher dialog before the error dialog appears.
        hideKeyboard(this)
        // Same branching as changePackageReceiver's error path, but with this as the listener, so
        // "Update now" reaches onDismissedSource directly.
        if (failure.error.code.equals("INVALID_LOGIN",ignoreCase = true)) {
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
                    updateNowSource
            )
        } else {
            DialogHelper.showTypedDialogSafely(
                    "DIALOG_TYPE_ERROR",
                    activity,
                    this,
                    failure.error.message
            )
        }
    }


    /**
     * The title defaults to the libya_phone string. ivNotification is given the settings drawable
     * and opens AccountSettingsFragment in onClick.
     */
    private fun headerSet() {
        requireView().findViewById<ImageView>(R.id.ivBack).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.txtFriendlyName).text = AppUtils.getStringSafe(activity, R.string.libya_phone)
        requireView().findViewById<ImageView>(R.id.ivNotification).visibility = View.VISIBLE
        requireView().findViewById<ImageView>(R.id.ivNotification).setImageDrawable(AppUtils.getDrawableCompat(activity, R.drawable.setting))
        requireView().findViewById<ImageView>(R.id.ivNotification).setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.imgEdit).setOnClickListener(this)
    }

    private fun hideProgressDialog() {
        if (progressDialog != null && progressDialog!!.isShowing) {
            progressDialog!!.dismiss()
        }
    }

    private fun sendMessageRetrieveDetail() {
        // Unlike handleTopUpNetworkFailure, this reads the "sms_is_enable" preference string
        // directly and compares it with "true".
        val isSmsEnable = PrefStore.getLttString(activity, "sms_is_enable")
        if (isSmsEnable.equals("true", ignoreCase = true)) {
            // Confirming this dialog makes onDismissedSource share the "0#" detail query by SMS.
            DialogHelper.showSpannableTwoButtonDialog(
                    activity,
                    AppUtils.getDrawableCompat(activity, R.drawable.warning_select_pac),
                    AppUtils.getStringSafe(activity, R.string.warning),
                    this,
                    AppUtils.getStringSafe(activity, R.string.sms_warning),
                    true,
                    true,
                    AppUtils.getStringSafe(activity, R.string.use_sms),
                    AppUtils.getStringSafe(activity, R.string.cancel_text),
                    "IS_FROM_OFFLINE_SMS_RETRIVE_DETAIL",
                    ""
            )
        } else {
            // The fallback dialog uses an empty source, which onDismissedSource ignores.
            DialogHelper.showTwoButtonDialog(
                    activity,
                    AppUtils.getDrawableCompat(activity, R.drawable.warning),
                    AppUtils.getStringSafe(activity, R.string.warning),
                    this,
                    AppUtils.getStringSafe(activity, R.string.sms_not_enable),
                    false,
                    true,
                    AppUtils.getStringSafe(activity, R.string.ok_capital),
                    null,
                    ""
            )
        }
    }

    /**
     * Creates the dialog on mainActivity the first time and then shows the same instance on every
     * later call.
     */
    private fun showProgress() {
        if (progressDialog == null) {
            progressDialog = ProgressDialog(mainActivity)
            progressDialog!!.setMessage(getString(R.string.api_loader_msg))
            progressDialog!!.isIndeterminate = true
        }
        progressDialog!!.show()
    }


    override fun onClick(v: View) {
        when (v.id) {
            R.id.btnChangePackage -> {
                // Navigates only when changePacEnable is "true". Otherwise changePacReason is
                // shown if present, and a blank reason makes the tap do nothing.
                if (AppUtils.isNotBlank(account.changePacEnable)) {
                    if (account.changePacEnable.equals("true", ignoreCase = true)) {
                        val bundle = Bundle()
                        bundle.putString("id", accountId)
                        mainActivity.replaceFragment(
                            SelectPackageFragment(), true,
                            true, false, true,
                            SelectPackageFragment::class.java.simpleName, bundle
                        )
                    } else if (AppUtils.isNotBlank(account.changePacReason))
                        AppUtils.showSorryDialog(account.changePacReason, mainActivity)
                } else if (AppUtils.isNotBlank(account.changePacReason))
                    AppUtils.showSorryDialog(account.changePacReason, mainActivity)
            }
            R.id.btnTopUp -> openVoucherDialog()
            R.id.imgEdit -> DialogHelper.showEditFriendlyNameDialog(
                activity,
                "update_friendly_name",
                account.friendlyName,
                this
            )
            R.id.ivBack -> mainActivity.onBackPressed()
            R.id.ivNotification -> {
                val bundle = Bundle()
                bundle.putString("id", accountId)

                mainActivity.replaceFragment(
                    AccountSettingsFragment(), true,
                    true, false, true,
                    AccountSettingsFragment::class.java.simpleName, bundle
                )
            }
            // History and Pending Orders pass the same id bundle but a different order of flags
            // from the other screens.
            R.id.txtHistory -> {
                val bundle = Bundle()
                bundle.putString("id", accountId)
                mainActivity.replaceFragment(
                    HistoryFragment(), true, false, true,
                    true, HistoryFragment::class.java.simpleName, bundle
                )
            }
            R.id.txtPendingOrder -> {
                val bundle = Bundle()
                bundle.putString("id", accountId)
                mainActivity.replaceFragment(
                    PendingOrdersFragment(), true, false, true,
                    true, PendingOrdersFragment::class.java.simpleName, bundle
                )
            }
        }
    }

    /**
     * The plain dismiss callback is not used. Every dialog outcome this screen needs arrives
     * through onDismissedSource.
     */
    override fun onDismissed(dialogResponse: Boolean) {
    }

    /**
     * Routes confirmed dialogs by source string, ignoring case. Cancelled dialogs and unknown
     * sources do nothing.
     */
    override fun onDismissedSource(dialogResponse: Boolean, sourceData: String) {
        if (dialogResponse) {
            val isUpdateNow = sourceData.equals(updateNowSource, ignoreCase = true)
            if (isUpdateNow) {
                val bundle = Bundle()
                bundle.putParcelable("accountServiceModel", account)
                mainActivity.replaceFragment(
                    UpdateAccountPinPasswordFragment(), true,
                    true, false, true,
                    UpdateAccountPinPasswordFragment::class.java.simpleName, bundle
                )
            } else if (sourceData.equals("CHANGE_PACKAGE_SECCESS_OK", ignoreCase = true)) {
                // Refreshes with the last flag false, unlike refreshFromServer, and then leaves
                // the screen.
                LTTApplication().refreshAccountService(accountId, "", "", false, false)
                mainActivity.onBackPressed()
            } else if (sourceData.equals("IS_FROM_OFFLINE_SMS_RETRIVE_DETAIL", ignoreCase = true)) {
                // smsAccountId 55 and PIN 1234 give "0#55#1234". It is shared through
                // AppUtils.shareViaSms rather than sendSMS.
                val text = "0#" + account.smsAccountId + "#" + account.service_pin
                AppUtils.shareViaSms(mainActivity, text)
            }
        }
    }

    override fun onDismissedSourceWithPreviousDialogSource(
            dialogResponse: Boolean,
            source: String,
            previousScreenSource: String
    ) {
    }

    /**
     * Only a confirmed dialog with the "update_friendly_name" source starts the update. The
     * progress dialog opened here is closed by friendlyNameReceiver.
     */
    override fun onFriendlyNameConfirmed(confirm: Boolean, friendlyName: String, source: String) {
        if (confirm) {
            if (source.equals("update_friendly_name", ignoreCase = true)) {
                showProgress()
                LTTApplication().updateFriendlyName(account, friendlyName, tag)
            }
        }
    }

    override fun onDestroyView() {
        // Matches the five registrations in onActivityCreated, which runs again for each new view.
        // successReceiver and statusReceiver are removed separately even though they share an action.
        unregisterReceiver(this, statusReceiver)
        unregisterReceiver(this, scanQrReceiver)
        unregisterReceiver(this, changePackageReceiver)
        unregisterReceiver(this, successReceiver)
        unregisterReceiver(this, friendlyNameReceiver)
        super.onDestroyView()
    }

    /**
     * Any exception is printed and swallowed, so a failure part-way leaves the views written up to
     * that point.
     */
    private fun populateAccountDetails() {
        try {
            val v = requireView()
            val isValidLogin = account.isValidLogin
            // Leaves the screen when isValidLogin is "false" or isAssociate is "true". Population
            // still continues after onBackPressed.
            if (!isValidLogin.equals("false", ignoreCase = true)) {
                if (account.isAssociate.equals("true", ignoreCase = true)) {
                    mainActivity.onBackPressed()
                }
            } else {
                mainActivity.onBackPressed()
            }
            val isEnableService = account.isServiceEnable
            // Uses the same enable and dim rules as statusReceiver, but driven by
            // account.isServiceEnable.
            if (isEnableService.equals("false", ignoreCase = true)) {
                v.findViewById<TextView>(R.id.txtHistory).isClickable = false
                v.findViewById<TextView>(R.id.txtPendingOrder).isClickable = false
                v.findViewById<LinearLayout>(R.id.btnTopUp).isClickable = false
                v.findViewById<LinearLayout>(R.id.btnChangePackage).isClickable = false
                v.findViewById<TextView>(R.id.txtHistory).alpha = 0.5f
                v.findViewById<TextView>(R.id.txtPendingOrder).alpha = 0.5f
                v.findViewById<LinearLayout>(R.id.btnTopUp).alpha = 0.5f
                v.findViewById<LinearLayout>(R.id.btnChangePackage).alpha = 0.5f
            } else {
                v.findViewById<TextView>(R.id.txtHistory).isClickable = true
                v.findViewById<TextView>(R.id.txtPendingOrder).isClickable = true
                v.findViewById<LinearLayout>(R.id.btnTopUp).isClickable = true
                v.findViewById<LinearLayout>(R.id.btnChangePackage).isClickable = true
                v.findViewById<TextView>(R.id.txtHistory).alpha = 1f
                v.findViewById<TextView>(R.id.txtPendingOrder).alpha = 1f
                v.findViewById<LinearLayout>(R.id.btnTopUp).alpha = 1f
                if (AppUtils.isNotBlank(account.changePacEnable)) {
                    if (account.changePacEnable.equals("true", ignoreCase = true)) {
                        v.findViewById<LinearLayout>(R.id.btnChangePackage).alpha = 1f
                    } else {
                        v.findViewById<LinearLayout>(R.id.btnChangePackage).alpha = 0.5f
                    }
                } else {
                    v.findViewById<LinearLayout>(R.id.btnChangePackage).alpha = 0.5f
                }
            }
            if (!TextUtils.isEmpty(account.friendlyName)) {
                v.findViewById<TextView>(R.id.txtFriendlyName).text = account.friendlyName
            }
            // Set on every populate, so a reloaded account also updates the id used by later
            // requests and navigation.
            accountId = account.id

            v.findViewById<TextView>(R.id.txtCreditValidDate).text = account.creditValidDate
            val amount = account.credit_amount
            if (!TextUtils.isEmpty(amount)) {
                // The amount is parsed once. The numeric text is formatted with two decimals, and
                // the unit label comes from the parsed currency.
                val currency = CurrencyParser.parse(amount)
                v.findViewById<TextView>(R.id.txtCreditAmount).text = currency.format(2)
                v.findViewById<TextView>(R.id.txtCreditUnit).setText(currency.getUnitRes())
            }

            val status = account.status
            // Comparison ignores case. A null status fails every check and reaches the final
            // branch.
            if (status.equals("Active", true)) {
                v.findViewById<TextView>(R.id.txtStatus).text =
                    resources.getString(R.string.active)
                v.findViewById<ImageView>(R.id.ivStatus)
                    .setImageResource(R.drawable.status)
            } else if (AppUtils.isNotBlank(status) && status.equals("Lost", true)) {
                v.findViewById<TextView>(R.id.txtStatus).text =
                    resources.getString(R.string.lost)
                v.findViewById<ImageView>(R.id.ivStatus)
                    .setImageResource(R.drawable.info_orange)
            } else if (AppUtils.isNotBlank(status) && status.equals("Expired", true)) {
                v.findViewById<TextView>(R.id.txtStatus).text =
                    resources.getString(R.string.expired)
                v.findViewById<ImageView>(R.id.ivStatus)
                    .setImageResource(R.drawable.minus)
            } else  {
                // Any other status is shown in upper case using Locale.ROOT. A null status leaves
                // the text null.
                v.findViewById<TextView>(R.id.txtStatus).text = status?.uppercase(Locale.ROOT)
                v.findViewById<ImageView>(R.id.ivStatus).setImageResource(R.drawable.minus)
            }



            v.findViewById<TextView>(R.id.txtPackageName).text = account.packageName
            if (AppUtils.isNotBlank(account.username)) {
                accountUsername = account.username
            }
            if (AppUtils.isNotBlank(account.servicePassword)) {
                servicePassword = account.servicePassword
            }
            if (AppUtils.isNotBlank(account.service_type)) {
                serviceType = account.service_type
            }
            if (AppUtils.isNotBlank(account.service_pin)) {
                servicePin = account.service_pin
            }
            // show the login name without its mail domain
            var username: String = account.username
            if (username.contains("@mail.example")) {
                username = account.username.replace("@mail.example", "")
            }
            v.findViewById<TextView>(R.id.txtUsername).text = username
            // Runs on every successful populate, including each one triggered by successReceiver.
            LTTApplication().fetchExtraPackages(accountId, requireActivity())
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}

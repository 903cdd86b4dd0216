/*
 * Lets the user pick one of the stored account services and redeem a voucher against it.
 * setupViews loads the accounts into a list. Tapping one runs onServiceSelected, which copies the
 * account's credentials into fields and opens the voucher dialog; a number broadcast opens the
 * same dialog prefilled. A submitted voucher goes to apiEnterVoucher, which builds the request
 * from those fields and observes the view model's form state, turning failures into an SMS offer
 * or an error dialog. Dialog results come back through onDismissedSource, which tells them apart
 * by the source string given when each dialog was shown.
 */
package com.veldeno.fragments

import android.app.ProgressDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import org.jetbrains.anko.support.v4.sendSMS
import com.veldeno.LTTApplication
import com.veldeno.R
import com.veldeno.adapter.AccountAdapter
import com.veldeno.cache.AccountServiceDao
import com.veldeno.fragments.account_details.AccountDetailsViewModel
import com.veldeno.fragments.account_details.TopUpNetworkFailure
import com.veldeno.listener.AccountClickListener
import com.veldeno.listener.DialogDismissListener
import com.veldeno.listener.VoucherDialogListener
import com.veldeno.model.AccountService
import com.veldeno.serial.voucher.SerialVoucherDialogFragment
import com.veldeno.shared.failure.ResponseFailure
import com.veldeno.shared.state.FormError
import com.veldeno.shared.state.FormInitial
import com.veldeno.shared.state.FormLoading
import com.veldeno.shared.state.FormState
import com.veldeno.shared.state.FormSuccess
import com.veldeno.util.AppUtils
import com.veldeno.util.DialogHelper
import com.veldeno.util.PrefStore
import com.veldeno.util.hideKeyboard
import com.veldeno.util.isSmsEnabled
import com.veldeno.util.postDelayed
import com.veldeno.util.registerReceiver
import com.veldeno.util.showSmsNotEnabledDialog
import com.veldeno.util.showUseSmsDialog
import com.veldeno.util.unregisterReceiver
import org.koin.androidx.viewmodel.ext.android.viewModel

class AccountFragment : BaseFragment(), View.OnClickListener, AccountClickListener, DialogDismissListener {

    /**
     * Credentials of the picked account, copied in onServiceSelected and read by apiEnterVoucher.
     * They stay empty until an account is picked, and serviceId keeps the id of the last pick.
     */
    private var serviceId = ""
    private var username = ""
    private var password = ""
    private var servicePin = ""
    private var serviceType = ""
    /**
     * Filled in setupAccountList; onServiceSelected indexes it by adapter position, so the adapter
     * must be built from this same list.
     */
    private lateinit var serviceList: ArrayList<AccountService>
    private lateinit var accountServiceHandler: AccountServiceDao
    private var accountAdapter: AccountAdapter? = null
    private var selectedAccount: AccountService? = null
    private var progressDialog: ProgressDialog? = null
    /**
     * Source tag given to the invalid-login dialog so that onDismissedSource can tell its result
     * apart from other dialogs.
     */
    private val updateNowSource = "update_now"
    private val accountViewModel: AccountDetailsViewModel by viewModel()

    // Reloads the selected account when its status is refreshed
    private val refreshReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Re-reads the account by the stored serviceId and closes the spinner that
            // onDismissedSource shows after a confirmed top-up.
            selectedAccount = accountServiceHandler.findById(serviceId)
            hideProgressDialog()
        }
    }


    private val numberReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        // Opens the voucher dialog prefilled with the "number" extra; an intent without that extra
        // is ignored.
        override fun onReceive(context: Context, intent: Intent) {
            val number = intent.getStringExtra("number")
            if(number!=null){
                openVoucherDialog(number)
            }
        }
    }

    /*******************
     * VIEWS
     */
    private fun headerSet() {
        requireView().findViewById<ImageView>(R.id.accountBackIcon).visibility = View.VISIBLE
        requireView().findViewById<ImageView>(R.id.accountBackIcon).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.headerTitle).text = AppUtils.getStringSafe(activity, R.string.select_account)
        requireView().findViewById<ImageView>(R.id.headerEndIcon).visibility = View.GONE
    }
    fun setupViews() {
        headerSet()
        requireView().findViewById<LinearLayout>(R.id.addAccountLayout).setOnClickListener(this)
        requireView().findViewById<RecyclerView>(R.id.accountRecyclerView).layoutManager = LinearLayoutManager(mainActivity)
        setupAccountList()
    }

    /**
     * The DAO is created here, so accountServiceHandler is usable only after setupViews has run.
     * With no stored accounts no adapter is set and the list stays empty.
     */
    private fun setupAccountList() {
        accountServiceHandler = AccountServiceDao()
        serviceList = accountServiceHandler.getAll()
        if (serviceList.size > 0) {
            accountAdapter = AccountAdapter(mainActivity, serviceList, this@AccountFragment)
            requireView().findViewById<RecyclerView>(R.id.accountRecyclerView).adapter = accountAdapter
            accountAdapter!!.notifyDataSetChanged()
        }

    }

    //*******************************
    // LOADING VIEWS
    private fun showProgress() {
        // The dialog is built once and reused, so later calls only show it again.
        if (progressDialog == null) {
            progressDialog = ProgressDialog(mainActivity)
            progressDialog!!.setMessage(getString(R.string.api_loader_msg))
            progressDialog!!.isIndeterminate = true
        }
        progressDialog?.show()
    }

    private fun hideProgressDialog() {
        progressDialog?.let {
            if (it.isShowing) {
                it.dismiss()
            }
        }
    }

    override fun onServiceSelected(selectedId: Int, position: Int) {
        // The id becomes the string used for the API call and for refresh lookups, while position
        // picks the model out of serviceList.
        serviceId = selectedId.toString()
        selectedAccount = serviceList[position]
        // A blank field of this account must not keep the value of the account picked before.
        username = ""
        password = ""
        serviceType = ""
        servicePin = ""
        selectedAccount?.let {
            if(AppUtils.isNotBlank(it.username)){
                username = it.username
            }
            if(AppUtils.isNotBlank(it.servicePassword)){
                password = it.servicePassword
            }
            if(AppUtils.isNotBlank(it.service_type)){
                serviceType = it.service_type
            }
            if(AppUtils.isNotBlank(it.service_pin)){
                servicePin = selectedAccount!!.service_pin
            }
        }
        // An empty code leaves the voucher field for the user to type.
        openVoucherDialog("")
    }


    //******************************
    // VoucherAction
    private fun openVoucherDialog(code: String) {
        // A valid submission calls apiEnterVoucher after a delay. The damaged-vouchers link opens
        // SerialVoucherDialogFragment for the selected account, and its result goes to the same
        // success dialog.
        DialogHelper.showEnterVoucherDialog(
            activity,
            "IS_FROM_ENTER_VOUCHER",
            code,
            object : VoucherDialogListener {
                override fun onDismissedValidateEnterVoucher(isValidVoucherSubmitted: Boolean, voucherCode: String?, voucherAction: String?) {
                    if (isValidVoucherSubmitted) {
                        postDelayed {
                            apiEnterVoucher(voucherCode!!)
                        }
                    }
                }

                override fun onDamagedVouchersClicked(dispute: String?) {
                    // Needs selectedAccount to be set; the callback receives the message text that
                    // the success dialog shows.
                    SerialVoucherDialogFragment(selectedAccount!!) {
                        showSuccessDialog(it)
                    }.show(childFragmentManager, "TAG")
                }
            }
        )
    }

    private fun apiEnterVoucher(voucher: String) {
        // The password key is always sent, empty when the account has none. Pin, lte_pin, username
        // and number are added only when the matching field is non-blank.
        val request: MutableMap<String, String> = HashMap()
        request["voucher"] = voucher
        if (AppUtils.isNotBlank(password)) {
            request["password"] = password
        } else {
            request["password"] = ""
        }
        // Service type 10 sends its pin as lte_pin
        if (serviceType.equals("10", true)) {
            // For example, type "10" with pin 1234 sends pin="" and lte_pin=1234, while type "3"
            // sends pin=1234 and lte_pin="". A blank pin adds neither key.
            if (AppUtils.isNotBlank(servicePin)) {
                request["pin"] = ""
                request["lte_pin"] = servicePin
            }
        } else {
            if (AppUtils.isNotBlank(servicePin)) {
                request["pin"] = servicePin
                request["lte_pin"] = ""
            }
        }
        // Service types 9 and 10 are identified by number instead of username
        if (serviceType.equals("9", true)||serviceType.equals("10", true)) {
            // For type "9" or "10" with username abc, number=abc and username="" are sent; any
            // other type sends username=abc and number="".
            if (AppUtils.isNotBlank(username)) {
                request["username"] = ""
                request["number"] = username
            }
        } else {
            if (AppUtils.isNotBlank(username)) {
                request["username"] = username
                request["number"] = ""
            }
        }
        // Observed with the fragment as owner. Every state first hides the spinner, so the spinner
        // is visible only while FormLoading is the latest state.
        accountViewModel.enterVoucher(serviceId, request)
            .observe(this) { formState: FormState ->
                hideProgressDialog()
                when (formState) {
                    is FormLoading -> showProgress()
                    is FormSuccess<*> -> {
                        // A success result is cast to String and shown as the message.
                        val message: String = formState.result as String
                        showSuccessDialog(message)
                    }
                    is FormError -> {
                        if (formState.failure is TopUpNetworkFailure) {
                            handleTopUpNetworkFailure(formState.failure.number)
                        } else if (formState.failure is ResponseFailure) {
                            handleTopUpResponseFailure(formState.failure)
                        }
                        // Failures of other types show no dialog, but the top-up state is still
                        // reset to FormInitial.
                        accountViewModel.getTopUpState().setValue(FormInitial())
                    }
                }
            }
    }
    /**
     * Receives the number field of TopUpNetworkFailure. When SMS is enabled and the user agrees,
     * the text is sent to the number stored under sms_number. For example, smsAccountId 7, pin
     * 1234 and number 99 give "1#7#1234#99". A null account or field is written as "null".
     */
    private fun handleTopUpNetworkFailure(message: String) {
        // check if sms on, then popup send-sms dialog ...
        if (isSmsEnabled()) {
            showUseSmsDialog {
                if(it){
                    // SMS body: 1#<sms account id>#<service pin>#<voucher>
                    val smsMessage = "1#" + selectedAccount?.smsAccountId + "#" + selectedAccount?.service_pin + "#" + message
                    val smsNumberString: String = PrefStore.getLttString(context, "sms_number")
                    this@AccountFragment.sendSMS(smsNumberString, smsMessage)
                }
            }
        } else {
            showSmsNotEnabledDialog { }
        }
    }

    private fun handleTopUpResponseFailure(failure: ResponseFailure) {
        hideKeyboard()
        // INVALID_LOGIN shows a dialog offering to update the pin, tagged with updateNowSource.
        // Any other code shows the server's message as an error.
        if (failure.error.code.equals("INVALID_LOGIN", true)) {
            DialogHelper.showUpdatePinWarningDialog(activity, AppUtils.getDrawableCompat(activity, R.drawable.error_logo), getString(R.string.dialog_error_title), this@AccountFragment, failure.error.message + "\n" + getString(R.string.update_service_pin), true, true, getString(R.string.update_now), getString(R.string.cancel_text), updateNowSource)
        } else {
            DialogHelper.showTypedDialogSafely("DIALOG_TYPE_ERROR", activity, this@AccountFragment, failure.error.message)
        }
    }

    /**
     * The success dialog is tagged "SUCCESS_TOP_UP", which onDismissedSource uses to start the
     * account refresh.
     */
    private fun showSuccessDialog(message: String) {
        DialogHelper.showTopUpSuccessDialog(context, ContextCompat.getDrawable(context!!, R.drawable.success_operationcompleted_logo), getString(R.string.dialog_success_title), this, message, true, true, getString(R.string.done), null, "SUCCESS_TOP_UP")
    }
    //******************************
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // setupViews must come before the receivers are registered, because refreshReceiver reads
        // accountServiceHandler, which setupAccountList initializes.
        setupViews()
        // This runs for each new view; both receivers are unregistered in onDestroyView.
        registerReceiver(refreshReceiver, "broadcast_refresh_account_staus")
        registerReceiver(numberReceiver, "scan_qr_number")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_account, container, false)
    }

    /**
     *  LISTENERS
     */
    override fun onClick(view: View) {
        when (view.id) {
            // These ids must be the same views whose listeners were set in headerSet, or the
            // clicks fall through.
            R.id.addAccountLayout -> {
                // Opens the flow for adding a new account type.
                mainActivity.replaceFragment(SelectAccountTypeFragment(), true, true, false, true, SelectAccountTypeFragment::class.java.simpleName, null)
            }
            R.id.accountBackIcon -> {
                mainActivity.onBackPressed()
            }
        }
    }
    override fun onDestroyView() {
        super.onDestroyView()
        unregisterReceiver(refreshReceiver)
        unregisterReceiver(numberReceiver)
    }

    /**
     * Left empty; this screen acts only on onDismissedSource.
     */
    override fun onDismissed(isSubmitted: Boolean) {

    }

    /**
     * Confirming the pin dialog opens UpdateAccountPinPasswordFragment with the selected account
     * under accountServiceModel. Confirming the success dialog shows the spinner and refreshes the
     * account after 2 seconds, and refreshReceiver then hides the spinner. Confirming the offline
     * SMS dialog reopens the voucher dialog.
     */
    override fun onDismissedSource(isSubmitted: Boolean, source: String) {
        if (isSubmitted) {
            if (source.equals(updateNowSource, true)) {
                val bundle = Bundle()
                bundle.putParcelable("accountServiceModel", selectedAccount)
                mainActivity.replaceFragment(UpdateAccountPinPasswordFragment(), true, true, false, true, UpdateAccountPinPasswordFragment::class.java.simpleName, bundle)
            }
            else if (source.equals("SUCCESS_TOP_UP", true)) {
                showProgress()
                Handler().postDelayed({
                    LTTApplication().refreshAccountService(serviceId, "", "", false, true)
                }, 2000)
            }
            else if(source.equals("offline_sms_top_up", true)){
                openVoucherDialog("")
            }
        }
        else{
            // Closing the success dialog without confirming reopens the voucher dialog at once and
            // refreshes the account after 6 seconds, with no spinner.
            if(source.equals("SUCCESS_TOP_UP", true)){
                openVoucherDialog("")
                Handler().postDelayed({
                    LTTApplication().refreshAccountService(serviceId, "", "", false, true)
                }, 6000)
            }
        }
    }

    /**
     * Left empty; dialogs that report a previous source are not acted on here.
     */
    override fun onDismissedSourceWithPreviousDialogSource(isSubmitted: Boolean, source: String, previousDialogSource: String) {

    }
}

/*
 * Shows one pay-as-you-go account service. onActivityCreated reads an AccountService from the
 * "DATA" argument, registers four broadcast receivers and calls initContent, which wires the click
 * listeners, fills the screen through setDataDetail and copies the login fields used by voucher
 * top-ups. A top-up goes from the voucher dialog through apiEnterVoucher to the view model.
 * handleModelState then turns its FormState stream into a progress dialog, a success dialog, an
 * SMS fallback or an error dialog. Refreshes are requested from the application object and come
 * back as broadcasts, which reload the service from AccountServiceDao and redraw it. accountId
 * stays empty until setDataDetail assigns it, so any refresh or top-up before that carries an
 * empty id.
 */
package com.veldeno.fragments

import android.app.ProgressDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.util.TypedValue.COMPLEX_UNIT_SP
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.core.content.ContextCompat

import com.veldeno.LTTApplication
import com.veldeno.R
import com.veldeno.cache.AccountServiceDao
import com.veldeno.format.CurrencyParser
import com.veldeno.format.FileSizeFormatter
import com.veldeno.format.TimeUtils
import com.veldeno.fragments.account_details.AccountDetailsViewModel
import com.veldeno.fragments.account_details.TopUpNetworkFailure
import com.veldeno.listener.DialogDismissListener
import com.veldeno.listener.FriendlyNameDialogListener
import com.veldeno.listener.VoucherDialogListener
import com.veldeno.model.AccountService
import com.veldeno.model.PromotionsList
import com.veldeno.promotions.list.PromotionsListFragment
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
import com.veldeno.util.hideKeyboard
import com.veldeno.util.hideView
import com.veldeno.util.isSmsEnabled
import com.veldeno.util.postDelayed
import com.veldeno.util.registerReceiver
import com.veldeno.util.showSmsNotEnabledDialog
import com.veldeno.util.showUseSmsDialog
import com.veldeno.util.showView
import com.veldeno.util.unregisterReceiver

import io.paperdb.Paper

import kotlinx.android.synthetic.main.fragment_payg.*

import org.jetbrains.anko.support.v4.sendSMS
import org.koin.androidx.viewmodel.ext.android.viewModel

import java.util.Locale

/**
 * Acts as its own click, dialog-dismiss, voucher and friendly-name listener. Dialogs opened with
 * this as listener report back through onDismissedSource, onDismissedValidateEnterVoucher and
 * onFriendlyNameRequested.
 */
class PaygAccountFragment : BaseFragment(), View.OnClickListener, DialogDismissListener,
    VoucherDialogListener, FriendlyNameDialogListener {

    /**
     * Simple class name used to match broadcasts and fragments. updateNameReceiver accepts only
     * intents whose "TAG" extra equals it, and updateFriendlyName is given it.
     * refreshStatusReceiver compares it with the tag of the fragment in frame_container, so the
     * screen redraws only when it was added under this name.
     */
    private val tag: String = PaygAccountFragment::class.java.simpleName

    /**
     * View model from Koin's viewModel delegate. topUpVoucher returns an observable state stream,
     * and handleModelState calls resetState after every success or error.
     */
    private val model: AccountDetailsViewModel by viewModel()
    /**
     * lateinit: it must be set from the "DATA" argument before initContent reads it outside
     * setDataDetail's try block. It is replaced by refreshed copies from AccountServiceDao.
     */
    private lateinit var accountService: AccountService
    /**
     * Source key given to the update-PIN warning dialogs. onDismissedSource compares against it to
     * open the PIN and password update screen.
     */
    private val updateNowSource = "update_now"
    /**
     * Empty until setDataDetail copies accountService.id. It serves as the service id for top-ups,
     * refreshes and navigation bundles, and for matching change-package broadcasts.
     */
    private var accountId = ""
    /**
     * These four login fields are copied in initContent only when the service value is not blank,
     * so a blank value keeps the empty default. apiEnterVoucher reads these copies, not
     * accountService.
     */
    private var username = ""
    private var servicePassword = ""
    private var servicePin = ""
    private var serviceType = ""
    /**
     * Set to this in initContent and passed to the change-package dialogs, so their dismissal
     * comes back to onDismissedSource.
     */
    private var listener: DialogDismissListener? = null
    /**
     * Created lazily by showProgress and reused afterwards. hideProgressDialog dismisses it only
     * while it is showing.
     */
    private var progressDialog: ProgressDialog? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflated without attaching. The synthetic view properties used later resolve against
        // this layout.
        return inflater.inflate(R.layout.fragment_payg, container, false)
    }

    /**
     * Views are touched here rather than in onCreateView, after the layout the synthetic
     * properties read from exists.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Only a "DATA" parcelable sets accountService. Without it the field stays uninitialised.
        if (arguments != null) {
            if (arguments!!.containsKey("DATA")) {
                accountService = arguments!!.getParcelable("DATA")!!
            }
        }
        // Pull-to-refresh asks the application to refresh this service. The outcome arrives at
        // refreshStatusReceiver, which stops the spinner.
        swipe_refreshLayout.setOnRefreshListener {

            // accountId is the value from the last setDataDetail run, so it is empty if that run
            // threw before assigning it.
            LTTApplication().refreshAccountService(accountId, "", "", false, true)
        }
        // Receivers are registered by action name before initContent. All four are removed in
        // onDestroyView, so a re-created view registers them again.
        registerReceiver(scanQrReceiver, "scan_qr_number")
        registerReceiver(changePackageReceiver, "broadcast_change_package")
        registerReceiver(refreshStatusReceiver, "broadcast_refresh_account_staus")
        registerReceiver(updateNameReceiver, "broadcast_update_friendly_name")
        initContent()
    }

    /**
     * The default title is the ADSL string. setDataDetail overwrites it with the friendly name
     * when one exists, and updateNameReceiver replaces it after a rename. The notification icon
     * gets a settings drawable and opens account settings through onClick.
     */
    private fun headerSet() {

        ivAccountBack.setOnClickListener(this)
        txtHeaderTitle.setText(
            AppUtils.getStringSafe(
                activity,
                R.string.my_adsl
            )
        )
        ivNotification.visibility = View.VISIBLE
        ivNotification.setImageDrawable(
            AppUtils.getDrawableCompat(
                activity,
                R.drawable.setting
            )
        )
        ivNotification.setOnClickListener(this)
        imgEdit.setOnClickListener(this)
    }

    /**
     * setDataDetail runs before the login fields are copied. Those copies are read only when a
     * voucher is submitted, so they are in place by then.
     */
    fun initContent() {

        headerSet()
        listener = this
        btnAdslTopUp.setOnClickListener(this)
        btnWiMaxChangePackage.setOnClickListener(this)
        txtMyAdslPendingOrder.setOnClickListener(this)
        txtMyAdslHistory.setOnClickListener(this)
        setDataDetail()
        // When the service value is blank the field stays empty. apiEnterVoucher then sends an
        // empty password and leaves out the PIN or username keys.
        if (AppUtils.isNotBlank(accountService.username))
            username = accountService.username

        if (AppUtils.isNotBlank(accountService.servicePassword))
            servicePassword = accountService.servicePassword

        if (AppUtils.isNotBlank(accountService.service_type))
            serviceType = accountService.service_type

        if (AppUtils.isNotBlank(accountService.service_pin))
            servicePin = accountService.service_pin
    }


    /**
     * Takes a scanned number and opens the voucher dialog pre-filled with it. A missing "number"
     * extra opens the dialog empty.
     */
    private val scanQrReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val number = intent.getStringExtra("number") ?: ""
            openVoucherDialog(number)
        }
    }

    /**
     * Uses an inline listener, not this, so the fragment's own onDismissedValidateEnterVoucher and
     * onDamagedVouchersClicked are not reached from this dialog.
     */
    private fun openVoucherDialog(number: String) {
        DialogHelper.showEnterVoucherDialog(
            activity,
            "IS_FROM_ENTER_VOUCHER",
            number,
            object : VoucherDialogListener {
                override fun onDismissedValidateEnterVoucher(
                    positive: Boolean,
                    voucher: String?,
                    source: String?
                ) {
                    // A negative dismissal does nothing. A positive one submits through the
                    // postDelayed helper. voucher is asserted non-null, so a null on a positive
                    // result throws.
                    if (positive)
                        postDelayed {
                            apiEnterVoucher(voucher!!)
                        }

                }

                override fun onDamagedVouchersClicked(number: String?) {
                    // The serial-voucher fragment works on this service and reports its success
                    // text to the same success dialog a normal top-up uses.
                    SerialVoucherDialogFragment(accountService) {
                        handleSuccessfulResponse(it)
                    }.show(childFragmentManager, "TAG")

                }

            })

    }

    /**
     * Builds the request map from the copied login fields; password is always present and empty
     * when unknown. For service type "10" the PIN goes in lte_pin with pin empty; otherwise it
     * goes in pin with lte_pin empty. For types "9" and "10" the username goes in number with
     * username empty; otherwise the reverse. Example: type "10", PIN "1234", username "u" gives
     * pin="", lte_pin="1234", username="", number="u".
     */
    private fun apiEnterVoucher(voucher: String) {

        val map = HashMap<String, String>()
        map["voucher"] = voucher
        if (AppUtils.isNotBlank(servicePassword))
            map["password"] = servicePassword
        else
            map["password"] = ""
        // The comparison ignores case. A blank PIN adds neither pin key, and a blank username adds
        // neither username nor number.
        if (serviceType.equals("10", true)) {
            if (AppUtils.isNotBlank(servicePin)) {
                map["pin"] = ""
                map["lte_pin"] = servicePin
            }
        } else {
            if (AppUtils.isNotBlank(servicePin)) {
                map["pin"] = servicePin
                map["lte_pin"] = ""
            }
        }
        if (serviceType.equals("9", true) || serviceType.equals("10", true)) {
            if (AppUtils.isNotBlank(username)) {
                map["username"] = ""
                map["number"] = username
            }
        } else {
            if (AppUtils.isNotBlank(username)) {
                map["username"] = username
                map["number"] = ""
            }
        }
        // Observes with the fragment as lifecycle owner. Each call adds a new observer, and every
        // state it emits goes to handleModelState.
        model.topUpVoucher(accountId, map).observe(this) {
            handleModelState(it)
        }

    }

    /**
     * Dismisses any showing dialog first, so a FormLoading state shows it again and any later
     * state leaves it hidden. A null state matches no branch and only hides progress. Success and
     * error both call resetState once handled.
     */
    private fun handleModelState(state: FormState?) {
        hideProgressDialog()
        when (state) {
            is FormLoading -> {
                showProgress()
            }
            is FormSuccess<*> -> {
                hideProgressDialog()

                // The result is turned into text with toString and shown as the success message.
                handleSuccessfulResponse(state.result.toString())

                model.resetState()
            }
            is FormError -> {
                hideProgressDialog()

                if (state.failure is TopUpNetworkFailure)
                    // On a network failure the top-up is offered over SMS, carrying the voucher
                    // from the failure. A ResponseFailure gets an error dialog instead. Any other
                    // failure type shows nothing but still resets the state.
                    handleTopUpNetworkFailure(state.failure.number)
                else if (state.failure is ResponseFailure)
                    handleTopUpResponseFailure(state.failure)

                model.resetState()
            }
        }
    }

    private fun handleSuccessfulResponse(message: String) {
        // When the success dialog closes, a positive choice shows progress and a negative one
        // reopens an empty voucher dialog. Either way a refresh of this service is requested two
        // seconds later, and its broadcast hides the progress. context!! throws if the fragment is
        // detached.
        DialogHelper.showSuccessDialog(
            context,
            ContextCompat.getDrawable(context!!, R.drawable.success_operationcompleted_logo),
            getString(R.string.dialog_success_title),
            LambdaDismissListener { positive ->
                postDelayed {
                    if (positive)
                        showProgress()
                    else
                        openVoucherDialog("")
                }
                // Waits 2000 ms before the refresh. The result arrives at refreshStatusReceiver,
                // which hides the progress dialog shown above.
                Handler().postDelayed({
                    LTTApplication().refreshAccountService(accountId, "", "", false, true)
                }, 2000)
            },
            message,
            true,
            true,
            getString(R.string.done),
            null,
            ""
        )
    }


    /**
     * Handles change-package results. Only reorder broadcasts whose serviceId equals accountId,
     * ignoring case, are acted on, so results for other services are dropped.
     */
    private val changePackageReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val isReorder = intent.getBooleanExtra("isReorder", false)
            val isError = intent.getBooleanExtra("isError", false)
            val serviceId = intent.getStringExtra("serviceId")
            val errorCode = intent.getStringExtra("errorCode")
            val errorMessage = intent.getStringExtra("errorMsg")

            if (isReorder) {


                // A null serviceId never equals the non-null accountId here, so such broadcasts
                // are ignored.
                if (serviceId.equals(accountId, true)) {


                    if (!isError) {

                        // Success dialog with source "CHANGE_PACKAGE_SECCESS_OK". On dismissal,
                        // onDismissedSource refreshes the service and leaves the screen.
                        DialogHelper.showTwoButtonDialog(
                            mainActivity,
                            AppUtils.getDrawableCompat(
                                mainActivity,
                                R.drawable.success_operationcompleted_logo
                            ),
                            AppUtils.getStringSafe(
                                mainActivity,
                                R.string.dialog_success_title
                            ),
                            listener,
                            AppUtils.getStringSafe(mainActivity, R.string.dialog_success_order),
                            false,
                            true,
                            AppUtils.getStringSafe(mainActivity, R.string.ok_capital),
                            null,
                            "CHANGE_PACKAGE_SECCESS_OK"
                        )

                    } else {
                        // An INVALID_LOGIN code, ignoring case, adds the update-PIN hint and
                        // offers the update screen through updateNowSource. Any other code,
                        // including a missing one, gets the typed error dialog.
                        if (errorCode.equals("INVALID_LOGIN", true)) {
                            DialogHelper.showUpdatePinWarningDialog(
                                activity,
                                AppUtils.getDrawableCompat(activity, R.drawable.error_logo),
                                AppUtils.getStringSafe(
                                    activity,
                                    R.string.dialog_error_title
                                ),
                                listener,
                                errorMessage + "\n" + AppUtils.getStringSafe(
                                    activity,
                                    R.string.update_service_pin
                                ),
                                true, true, AppUtils.getStringSafe(activity, R.string.update_now),
                                AppUtils.getStringSafe(activity, R.string.cancel_text), updateNowSource
                            )
                        } else {
                            DialogHelper.showTypedDialogSafely(
                                "DIALOG_TYPE_ERROR",
                                activity, listener, errorMessage
                            )
                        }
                    }

                }
            }
        }
    }

    /**
     * With SMS disabled, only the not-enabled dialog is shown, with an empty callback. With SMS
     * enabled, the user must confirm before the message is sent.
     */
    private fun handleTopUpNetworkFailure(voucher: String) {

        if (isSmsEnabled(this@PaygAccountFragment)) {
            showUseSmsDialog(this@PaygAccountFragment) { it ->
                if (it) {
                    val number = PrefStore.getPref(this.context, "sms_number")
                    // The SMS body is '#'-separated. A leading 1 is used here for voucher top-up,
                    // followed by the SMS account id, the service PIN and the voucher. The
                    // destination comes from the "sms_number" preference.
                    val body = """1#${accountService.smsAccountId}#${accountService.service_pin}#$voucher"""
                    // Anko's sendSMS hands the number and body to an SMS intent for the device to
                    // send.
                    sendSMS(number, body)
                }
            }
        } else {
            showSmsNotEnabledDialog(this@PaygAccountFragment) {


            }
        }
    }

    /**
     * Hides the keyboard, then branches on the error code as changePackageReceiver does. Because
     * it passes this as listener, choosing update-now reaches onDismissedSource.
     */
    private fun handleTopUpResponseFailure(error: ResponseFailure) {

        hideKeyboard(this@PaygAccountFragment)
        if (error.error.code.equals("INVALID_LOGIN", true)) {
            DialogHelper.showUpdatePinWarningDialog(
                activity,
                AppUtils.getDrawableCompat(activity, R.drawable.error_logo),
                getString(R.string.dialog_error_title),
                this,
                error.error.message + "\n" + getString(
                    R.string.update_service_pin
                ),
                true, true, getString(R.string.update_now),
                getString(R.string.cancel_text), updateNowSource
            )
        } else {
            DialogHelper.showTypedDialogSafely(
                "DIALOG_TYPE_ERROR",
                activity, this, error.error.message
            )
        }
    }

    /**
     * Handles only broadcasts tagged with this fragment's tag, so renames started elsewhere are
     * ignored. On error the message is toasted and the title kept; otherwise the header shows the
     * new name. The progress shown by onFriendlyNameRequested is hidden in both cases.
     */
    private val updateNameReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {

            if (intent.getStringExtra("TAG").equals(tag, true)) {
                val isError = intent.getBooleanExtra("isError", false)
                val errorMessage = intent.getStringExtra("errorMessage")

                if (isError) {
                    AppUtils.showToast(errorMessage, activity)
                } else {

                    val updatedName = intent.getStringExtra("updated_name")
                    txtHeaderTitle.text = updatedName
                }

                hideProgressDialog()
            }


        }
    }

    /**
     * Acts only when this fragment is the one shown in frame_container, found by its tag. A
     * refresh that arrives while another screen covers it is ignored.
     */
    private val refreshStatusReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {

            val fm = fragmentManager

            fm?.let {

                val currentFragment = fm.findFragmentById(R.id.frame_container)


                currentFragment?.let {
                    if (currentFragment.tag == tag) {

                        // A missing "success" extra counts as success.
                        val isSuccess = intent.getBooleanExtra("success", true)
                        if (isSuccess) {
                            // Reloads the service from the local cache. If no row is found, the
                            // current object is kept and redrawn.
                            AccountServiceDao().findById(accountId)?.let {
                                accountService = it
                            }
                            setDataDetail()
                        } else {
                            // A failed refresh falls back to the SMS detail request while the
                            // refresh spinner shows; otherwise it shows an internet-error toast.
                            // In both cases progress is hidden and the refresh spinner stops.
                            if (swipe_refreshLayout?.isRefreshing() == true)
                                sendMessageRetrieveDetail()
                            else
                                Toast.makeText(
                                    context,
                                    R.string.internet_error,
                                    Toast.LENGTH_SHORT
                                ).show()
                        }

                        hideProgressDialog()
                        swipe_refreshLayout?.setRefreshing(false)
                    }
                }
            }

        }
    }

    /**
     * Uses the same '#'-separated format as the top-up SMS, but with a leading 0 and no voucher
     * field, for example 0#smsAccountId#servicePin. It is sent only after the user confirms.
     */
    private fun sendMessageRetrieveDetail() {


        if (isSmsEnabled(this@PaygAccountFragment)) {
            showUseSmsDialog(this@PaygAccountFragment) { it ->
                if (it) {
                    val number = PrefStore.getPref(this.context, "sms_number")
                    val body = "0#${accountService.smsAccountId}#${accountService.service_pin}"
                    sendSMS(number, body)
                }
            }
        } else {
            showSmsNotEnabledDialog(this@PaygAccountFragment) {


            }
        }
    }

    /**
     * Runs inside setDataDetail's try block. Anything thrown here, such as an empty active list,
     * skips every later step there, including the assignment of accountId. With no promotions
     * document stored yet it shows nothing.
     */
    private fun showPromotions() {

        // The Paper book is named after the username, so each login keeps its own promotions
        // document under the same key.
        val promotionList: PromotionsList = Paper.book(accountService.username)
            .read<PromotionsList>("PROMOTIONS_DOCUMENT_KEY") ?: return

        // The badge normally sits on the package button. With no active promotions but some
        // available or coming, the main card's badge and button are shown and used instead.
        var img = promoPackageButton
        var badgeContainer = promoPackageBadge
        if (!promotionList.hasActivePromotions &&
            (promotionList.hasAvailablePromotions || promotionList.hasComingPromotions)
        ) {
            showView(promoPackageBadgeMainCard)
            img = promoPackageMainCardButton
            badgeContainer = promoPackageBadgeMainCard
        }

        badgeContainer.setColor(ContextCompat.getColor(requireContext(), R.color.red))
        // The badge dot shows only when promotions are available; active or coming ones alone do
        // not light it.
        badgeContainer.showBadge = promotionList.hasAvailablePromotions
        // Opens the promotions list with this username and service id, under a tag made of the
        // list fragment's name plus "Single". Nothing happens while mainActivity is null.
        img.setOnClickListener {
            val activity = mainActivity

            if (activity != null) {
                val args = Bundle()
                args.putString("user_name_key", accountService.username)
                args.putString("service_id_key", accountService.id)
                val tag: String = PromotionsListFragment::class.java.simpleName + "Single"
                activity.replaceFragment(
                    PromotionsListFragment(), true, true, false, true,
                    tag, args
                )
            }
        }

        if (promotionList.hasActivePromotions) {

            showView(promotionHolder)

            val activePromotion = promotionList.active.first()
            // With more than one active promotion, a short label replaces the quota, and both the
            // total and the period are hidden.
            if (promotionList.active.size > 1) {
                promoRemainingTv.setText(getString(R.string.plus_active))
                promoRemainingTv.setTextSize(
                    COMPLEX_UNIT_SP,
                    14.0F
                )
                hideView(promoTotalTv)
                hideView(periodTv)
            } else {

                // Unlimited shows a label and hides the total. Otherwise the remaining amount is
                // shown against the total value and its unit.
                if (activePromotion.isUnlimited) {
                    promoRemainingTv.setText(getString(R.string.unlimited))
                    promoRemainingTv.setTextSize(
                        COMPLEX_UNIT_SP,
                        14.0F
                    )
                    hideView(promoTotalTv)
                } else {
                    showView(periodTv)

                    showView(promoQuotaHolder)

                    // The total reads " / <value> <unit>", built from the slash string, the
                    // promotion value and its unit resource.
                    promoTotalTv
                        .setText(" " + getString(R.string.slash_key) + " " + activePromotion.value + " " + getString(activePromotion.typeUnitResource))

                    // The remaining amount goes through FileSizeFormatter, and the spannable
                    // colours it orange.
                    val readableAmount = FileSizeFormatter.toReadableSize(activePromotion.amount)
                    val readableAmountSpannable = FileSizeFormatter
                        .buildSpannableText(readableAmount, requireContext(), R.color.orange)
                    promoRemainingTv.setText(readableAmountSpannable)
                }

                // Off-peak promotions show their time window. If offPeak is null, the period view
                // is shown with whatever text it already held.
                if (activePromotion.type == "off-peak") {
                    showView(periodTv)
                    val offPeak = activePromotion.offPeak
                    offPeak?.let {
                        periodTv.text =
                            "${TimeUtils.formatTimeString(offPeak.startTime)} - ${TimeUtils.formatTimeString(offPeak.endTime)}"
                    }

                } else {
                    hideView(periodTv)
                }

            }

        } else {

            hideView(promotionHolder)


        }
    }

    /**
     * Redraws everything from accountService; it is called from initContent and after each
     * successful refresh. The whole body sits in one try block, so an exception is only printed,
     * and every later step is skipped, including accountId, status and the service-details load.
     */
    private fun setDataDetail() {

        try {
            // An invalid login or an associate service requests onBackPressed, but the method
            // carries on filling the views.
            if (accountService.isValidLogin.equals("false", true))
                mainActivity.onBackPressed()
            else {
                if (accountService.isAssociate.equals("true", true)) {
                    mainActivity.onBackPressed()
                }
            }

            // Promotions
            showPromotions()
            // Friendly Name
            if (!TextUtils.isEmpty(accountService.friendlyName))
                txtHeaderTitle.setText(accountService.friendlyName)


            // Disabled service: actions are dimmed and not clickable
            if (accountService.isServiceEnable.equals("false", true)) {
                btnWiMaxChangePackage.isClickable = false
                txtMyAdslHistory.isClickable = false
                txtMyAdslPendingOrder.isClickable = false
                btnAdslTopUp.isClickable = false
                btnAdslTopUp.alpha = 0.5f
                btnWiMaxChangePackage.alpha = 0.5f
                txtMyAdslHistory.alpha = 0.5f
                txtMyAdslPendingOrder.alpha = 0.5f

            } else {
                // When the service is enabled every action is clickable. The change-package button
                // is dimmed unless changePacEnable is "true", yet it stays clickable so onClick
                // can show the reason.
                btnWiMaxChangePackage.isClickable = true
                txtMyAdslHistory.isClickable = true
                txtMyAdslPendingOrder.isClickable = true
                btnAdslTopUp.isClickable = true
                btnAdslTopUp.alpha = 1f
                txtMyAdslHistory.alpha = 1f
                txtMyAdslPendingOrder.alpha = 1f

                if (AppUtils.isNotBlank(accountService.changePacEnable)) {
                    if (accountService.changePacEnable.equals("true", true)) {
                        btnWiMaxChangePackage.alpha = 1f
                    } else {
                        btnWiMaxChangePackage.alpha = 0.5f
                    }
                } else {
                    btnWiMaxChangePackage.alpha = 0.5f
                }
            }


            // Assigned only after the promotions and header steps. An exception before this point
            // leaves accountId at its previous value.
            accountId = accountService.id
            tvExpirationDate.text = accountService.creditValidDate

            // CurrencyParser.parse yields an amount, shown with two decimals, and a unit resource.
            // An empty amount leaves the balance views unchanged.
            if (!TextUtils.isEmpty(accountService.credit_amount)) {
                val amount = accountService.credit_amount
                val currencyUnit = CurrencyParser.parse(amount)
                tvBalance.text = currencyUnit.format(2)
                tvBalanceCurreny.setText(currencyUnit.getUnitRes())
            }


            // Status matching ignores case, and Expired shares the minus icon with unknown values.
            // An unknown value is shown upper-cased, so "suspended" becomes "SUSPENDED".
            val status: String = accountService.status
            when {
                status.equals("Active", true) -> {
                    txtStatus.text = resources.getString(R.string.active)
                    imgStatus.setImageResource(R.drawable.status)
                }
                AppUtils.isNotBlank(status) && status.equals("Lost", true) -> {
                    txtStatus.text = resources.getString(R.string.lost)
                    imgStatus.setImageResource(R.drawable.info_orange)
                }
                AppUtils.isNotBlank(status) && status.equals("Expired", true) -> {
                    txtStatus.text = resources.getString(R.string.expired)
                    imgStatus.setImageResource(R.drawable.minus)
                }
                else -> {
                    txtStatus.text = status.uppercase()
                    imgStatus!!.setImageResource(R.drawable.minus)
                }
            }

            txtPackageType.text = accountService.packageName
            txtPackageSpeed.text = accountService.package_max_speed

            // A window is drawn only when both its start and end are present; otherwise the
            // previous text stays.
            if (AppUtils.isNotBlank(accountService.peakStartTime)
                && AppUtils.isNotBlank(
                    accountService.peakEndTime
                )
            ) {

                val peakTime = AppUtils.formatTime(accountService.peakStartTime).toString() +
                        " - " + AppUtils.formatTime(accountService.peakEndTime)
                txtPeakTime!!.text = peakTime

            }

            if (AppUtils.isNotBlank(accountService.offPeakStartTime)
                && AppUtils.isNotBlank(
                    accountService.offPeakEndTime
                )
            ) {

                val offpeakTime = AppUtils.formatTime(accountService.offPeakStartTime).toString() +
                        " - " + AppUtils.formatTime(accountService.offPeakEndTime)
                txtOffPeakTime!!.text = offpeakTime

            }

            // Remaining units at peak and off-peak prices
            if (!TextUtils.isEmpty(accountService.peakPrice)) {
                if (!TextUtils.isEmpty(accountService.offPeakPrice)) {

                    // Remaining units are the value from getAmountInThousands divided by each
                    // price, formatted to two decimals with Locale.US so the separator is a dot.
                    // Example: 5.0 over a peak price of 2.5 gives "2.00". A price of zero formats
                    // as "Infinity". A non-numeric price throws NumberFormatException, and the
                    // outer catch then skips the username and the details load.
                    val peakPrice = accountService.peakPrice.toDouble()
                    val offPeakPrice = accountService.offPeakPrice.toDouble()
                    val parsedAccountBalance = CurrencyParser
                        .parse(accountService.credit_amount)
                    val remainingAmount = parsedAccountBalance.getAmountInThousands()
                    val peak = String.format(Locale.US, "%.2f", (remainingAmount / peakPrice))
                    txtPeakPrice.text = peak
                    val offPeak =
                        String.format(Locale.US, "%.2f", (remainingAmount / offPeakPrice))
                    txtOffPeakPrice.text = offPeak


                }


            }

            // A fixed domain suffix is removed from the username before it is shown as the hint.
            var userName = accountService.username
            if (userName.contains("@provider.example")) {
                userName =
                    accountService.username.replace("@provider.example", "")
            }
            txtHint.text = userName

            // Asks the application for this service's details. activity!! throws when the fragment
            // is detached, and the catch below absorbs that.
            LTTApplication().loadServiceDetails(accountId, activity!!)

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Routes clicks by view id. History and pending orders pass replaceFragment a different flag
     * set from the package and settings screens.
     */
    override fun onClick(v: View) {
        var bundle: Bundle

        when (v.id) {
            R.id.btnWiMaxChangePackage -> {
                // Package selection opens only when changePacEnable is "true", ignoring case.
                // Otherwise the sorry dialog shows changePacReason, and nothing happens when there
                // is no reason.
                if (AppUtils.isNotBlank(accountService.changePacEnable)) {
                    if (accountService.changePacEnable.equals("true", true)) {
                        bundle = Bundle()
                        bundle.putString("id", accountId)
                        mainActivity.replaceFragment(
                            SelectPackageFragment(), true,
                            true, false, true, SelectPackageFragment::class.java.simpleName, bundle
                        )
                    } else {
                        if (AppUtils.isNotBlank(accountService.changePacReason)) {
                            AppUtils.showSorryDialog(accountService.changePacReason, mainActivity)
                        }
                    }
                } else {

                    if (AppUtils.isNotBlank(accountService.changePacReason)) {
                        AppUtils.showSorryDialog(accountService.changePacReason, mainActivity)
                    }
                }
            }

            R.id.ivAccountBack -> mainActivity.onBackPressed()
            R.id.ivNotification -> {
                bundle = Bundle()
                bundle.putString("id", accountId)
                mainActivity.replaceFragment(
                    AccountSettingsFragment(),
                    true, true, false, true, AccountSettingsFragment::class.java.simpleName, bundle
                )
            }
            // A top-up starts with an empty voucher number; scans and damaged vouchers go through
            // the same dialog.
            R.id.btnAdslTopUp -> openVoucherDialog("")
            R.id.imgEdit -> {
                // The friendly-name dialog reports to onFriendlyNameRequested with source
                // "update_friendly_name".
                DialogHelper.showEditFriendlyNameDialog(
                    activity, "update_friendly_name",
                    accountService.friendlyName, this
                )
            }
            R.id.txtMyAdslHistory -> {
                bundle = Bundle()
                bundle.putString("id", accountId)
                mainActivity.replaceFragment(
                    HistoryFragment(), true,
                    false, true, true, HistoryFragment::class.java.simpleName, bundle
                )
            }
            R.id.txtMyAdslPendingOrder -> {
                bundle = Bundle()
                bundle.putString("id", accountId)
                mainActivity.replaceFragment(
                    PendingOrdersFragment(), true,
                    false, true, true, PendingOrdersFragment::class.java.simpleName, bundle
                )
            }
        }
    }

    /**
     * Builds the dialog once on mainActivity and reuses it, so repeated calls just show it again.
     */
    private fun showProgress() {
        if (progressDialog == null) {
            progressDialog = ProgressDialog(mainActivity)
            progressDialog!!.setMessage(getString(R.string.api_loader_msg))
            progressDialog!!.isIndeterminate = true
        }
        progressDialog!!.show()
    }

    /**
     * Does nothing before the first showProgress or when the dialog is already hidden.
     */
    private fun hideProgressDialog() {
        progressDialog?.let {
            if (progressDialog!!.isShowing) {
                progressDialog!!.dismiss()
            }
        }
    }

    /**
     * Handles every dialog that has this fragment as listener, choosing the action by source
     * string and ignoring case. On a negative result only a top-up success does anything.
     */
    override fun onDismissedSource(positive: Boolean, source: String) {

        if (positive) {

            if (source.equals("offline_sms_top_up", true)) {
                // Passes this as listener, so the result reaches onDismissedValidateEnterVoucher
                // with source "IS_FROM_ENTER_VOUCHER".
                DialogHelper.showEnterVoucherDialog(
                    activity,
                    "IS_FROM_ENTER_VOUCHER", "",
                    this
                )
            } else if (source.equals(this.updateNowSource, true)) {
                val bundle = Bundle()

                bundle.putParcelable("accountServiceModel", accountService)
                mainActivity.replaceFragment(
                    UpdateAccountPinPasswordFragment(), true,
                    true, false, true, UpdateAccountPinPasswordFragment::class.java.simpleName, bundle
                )
            } else if (source.equals("CHANGE_PACKAGE_SECCESS_OK", true)) {
                // This refresh passes false as its last flag, unlike the top-up refreshes, and
                // then the screen is left.
                LTTApplication().refreshAccountService(accountId, "", "", false, false)
                mainActivity.onBackPressed()
            } else if (source.equals("SUCCESS_TOP_UP", true)) {
                showProgress()
                // Waits 4000 ms. The refresh broadcast redraws the screen and hides the progress
                // shown above.
                Handler().postDelayed({
                    LTTApplication().refreshAccountService(accountId, "", "", false, true)
                }, 4000)

            } else if (source.equals("IS_FROM_OFFLINE_SMS_RETRIVE_DETAIL", true)) {

                // Uses the same body as sendMessageRetrieveDetail, but shares it through
                // AppUtils.shareViaSms instead of sendSMS.
                val body = "0#${accountService.smsAccountId}#${accountService.service_pin}"
                AppUtils.shareViaSms(mainActivity, body)
            }


        } else {
            // Declining after a top-up success still reopens the voucher dialog for another
            // voucher and refreshes after four seconds.
            if (source.equals("SUCCESS_TOP_UP", true)) {
                openVoucherDialog("")
                Handler().postDelayed({
                    LTTApplication().refreshAccountService(accountId, "", "", false, true)
                }, 4000)

            }
        }
    }

    override fun onDismissedSourceWithPreviousDialogSource(
        positive: Boolean,
        source: String,
        previousScreenSource: String
    ) {

    }

    /**
     * Reached from dialogs opened with this as listener. Only a positive result with source
     * "IS_FROM_ENTER_VOUCHER" submits, and it does so at once, without the postDelayed that
     * openVoucherDialog's listener uses.
     */
    override fun onDismissedValidateEnterVoucher(positive: Boolean, number: String, source: String
    ) {


        if (positive)
            if (source.equals("IS_FROM_ENTER_VOUCHER", true)) {
                if (positive) {
                    apiEnterVoucher(number)
                }
            }


    }

    override fun onDismissed(positive: Boolean) {

    }

    /**
     * Only positive results from the edit-name dialog go on. The application reports the outcome
     * with this fragment's tag, and updateNameReceiver matches it to update the title and hide the
     * progress.
     */
    override fun onFriendlyNameRequested(positive: Boolean, name: String, source: String) {

        if (positive && source.equals("update_friendly_name", true)) {
            showProgress()
            LTTApplication().updateFriendlyName(accountService, name, tag)
        }
    }

    /**
     * Ignored here. Damaged vouchers open the serial-voucher screen only through
     * openVoucherDialog's inline listener.
     */
    override fun onDamagedVouchersClicked(number: String?) {


    }

    /**
     * Unregisters the four receivers added in onActivityCreated, so no broadcast reaches views
     * that are gone.
     */
    override fun onDestroyView() {

        super.onDestroyView()
        unregisterReceiver(scanQrReceiver)
        unregisterReceiver(changePackageReceiver)
        unregisterReceiver(refreshStatusReceiver)
        unregisterReceiver(updateNameReceiver)
    }
}

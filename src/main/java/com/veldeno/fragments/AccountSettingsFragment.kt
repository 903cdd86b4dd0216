/*
 * Builds the settings screen for one cached account service and handles its actions: enabling the
 * service, auto-recharge, claiming it lost or found, changing or resetting the password or PIN,
 * editing contact info, connected devices and removal. loadServiceDetails reads the service by the
 * "id" argument from AccountServiceDao and shapes the rows by service type, lost flag, package
 * type and status, then attaches the switch listeners. Sensitive actions run as a chain of
 * callbacks keyed by source strings: a warning dialog reports to onDismissedSource, which asks for
 * fingerprint or passcode, and the verified source is routed in onPasscodeResult, onSourceRepeated
 * or onDismissedSourceWithPreviousDialogSource. Network requests return through onTaskCompleted by
 * request code, and several paths fall back to preparing an SMS when offline or when no response
 * arrives. Results are written back to the cached model and announced with local broadcasts.
 */
package com.veldeno.fragments

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.veldeno.R
import com.veldeno.WelcomeActivity
import com.veldeno.cache.AccountServiceDao
import com.veldeno.model.AccountService
import com.veldeno.model.ResponseBase
import com.veldeno.util.ApiRequestTask
import com.veldeno.util.AppUtils
import com.veldeno.util.DialogHelper
import com.veldeno.util.FingerprintAuthHelper
import com.veldeno.util.LocaleUtils
import com.veldeno.util.LogUtils
import com.veldeno.util.PrefStore
import com.veldeno.util.isSmsEnabled
import com.veldeno.util.showSmsNotEnabledDialog
import com.veldeno.util.showUseSmsDialog
import com.veldeno.util.showWarningDialog
import com.veldeno.util.verifyFingerprintOrPasscode
import com.veldeno.listener.FingerprintResultListener
import com.veldeno.listener.DialogCheckListener
import com.veldeno.listener.DialogDismissListener
import com.veldeno.listener.FingerprintListener
import com.veldeno.listener.ResponseListener

import io.paperdb.Paper

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener

/**
 * Acts as its own listener for clicks, dialog results, request results and fingerprint callbacks,
 * so every dialog and request started here reports back to this instance and is told apart only by
 * the source string or request code passed along with it.
 */
class AccountSettingsFragment : BaseFragment(), View.OnClickListener,
    DialogDismissListener, ResponseListener, DialogCheckListener, FingerprintResultListener,
    FingerprintListener {
    /**
     * Created in loadServiceDetails; the non-null assertions elsewhere rely on that having run
     * before any switch change, dialog result or request result arrives.
     */
    private var serviceCache: AccountServiceDao? = null
    /**
     * Set from the cache in loadServiceDetails and then edited in place by the switch, claim and
     * auto-recharge paths before each save; reading it before that call throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var accountServiceModel: AccountService
    /**
     * Replaced on every showPasswordPopup call; txtChange and txtReset read from its content view,
     * so they need the popup to have been created first.
     */
    private var popupWindow: PopupWindow? = null
    /**
     * Source of the previous failed fingerprint scan, compared in onSourceRepeated to decide
     * whether repeatCount grows or restarts at 1.
     */
    private var lastSource = ""
    /**
     * Taken from the "id" argument and left empty if the argument is absent; it is both the cache
     * key and the path segment of every service request.
     */
    private var serviceId = ""
    /**
     * Local copies of the cached credentials and type; each stays the empty string when the cached
     * value is blank, and toggleClaimLost relies on that to decide which parameters to send.
     */
    private var username = ""
    private var servicePassword = ""
    private var servicePin = ""
    private var serviceType = ""
    /**
     * Consecutive failed scans for lastSource; reaching 3 switches to the passcode dialog and
     * resets it to 0, and an accepted scan also resets it.
     */
    private var repeatCount = 0
    /**
     * Mirrors the cached isLost flag; it picks the request action, the SMS prefix and the warning
     * text, and flips only when a claim request returns status 200.
     */
    private var isLost = false
    /**
     * Rebuilt for each guarded action with that action's source string, so the source reported
     * back by the helper names the action to continue.
     */
    private var fingerprintHelper: FingerprintAuthHelper? = null
    /**
     * Dialog source for the password-reset success dialog shown in the 222 branch; confirming it
     * opens UpdateAccountPinPasswordFragment.
     */
    private val resetSuccessSource = "success_reset_pin_pass"
    /**
     * Dialog source for the update-PIN warning shown when a claim request fails with
     * INVALID_LOGIN; confirming it also opens UpdateAccountPinPasswordFragment.
     */
    private val updateNowSource = "update_now"
    /**
     * Warning text last chosen by confirmClaimLost; the offline_sms branch reuses it as the dialog
     * description, and it is null until confirmClaimLost runs.
     */
    private var pendingClaimWarning: String? = null
    /**
     * Gate for onAutoRechargeChanged: while false, the next switch change is absorbed without a
     * request. Programmatic reverts of the switch after a request happen while it is false, so
     * they set it back to true instead of posting again.
     */
    private var autoRechargeLoaded = false
    /**
     * State of the auto-recharge switch before the user's last change, stored as the negation of
     * the new state; it drives the revert on failure or cancel, the SMS prefix and the cached
     * value.
     */
    private var autoRechargeWasOn = false
    /**
     * Fingerprint scan dialog from onFingerprintAvailability, kept so the passcode fallback and an
     * accepted scan can dismiss it.
     */
    private var fingerprintDialog: AlertDialog? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        rootView = view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Runs after the view exists, so the requireView-based getters used by loadServiceDetails
        // can resolve their views.
        loadServiceDetails()
    }

    /**
     * Order matters here: fields are copied and switch states are set before their listeners are
     * attached, so loading does not trigger a service toggle or an auto-recharge request, and the
     * auto-recharge lock from a cached "-1" is set before the status block reads it.
     */
    private fun loadServiceDetails() {
        arguments?.let {
            if (it.containsKey("id")) {
                // The non-null assertion throws if the key exists but maps to null.
                serviceId = it.getString("id")!!
            }
        }

        // Hides the top bar's center logo; the settings title text is shown in its place.
        requireView().findViewById<ImageView>(R.id.imgCenterLogo).visibility = View.GONE

        imgBack.setOnClickListener(this)

        txtTopBarTitle.text =
                AppUtils.getStringSafe(activity, R.string.settings_title)

        // All rows route to onClick; the status block at the end of this method detaches some of
        // them again for an expired service.
        imgPopupPass.setOnClickListener(this)
        rlEditAccountDetail.setOnClickListener(this)
        rlChangePinCode.setOnClickListener(this)
        rlClaimLostFound.setOnClickListener(this)
        rlConnectedDevices.setOnClickListener(this)
        rlEditContectInfo.setOnClickListener(this)
        rlRemoveServiceAccount.setOnClickListener(this)

        // Looks the service up by serviceId and copies its non-blank string fields, leaving each
        // local copy empty otherwise.
        serviceCache = AccountServiceDao()
        serviceCache?.let {
            accountServiceModel = it.getSingleServiceDetail(serviceId)

            if (AppUtils.isNotBlank(accountServiceModel.username)) {
                username = accountServiceModel.username
            }
            if (AppUtils.isNotBlank(accountServiceModel.servicePassword)) {
                servicePassword = accountServiceModel.servicePassword
            }
            if (AppUtils.isNotBlank(accountServiceModel.service_type)) {
                serviceType = accountServiceModel.service_type
            }
            if (AppUtils.isNotBlank(accountServiceModel.service_pin)) {
                servicePin = accountServiceModel.service_pin
            }
        }

        // Set before the change listener is attached below, so this initial value does not call
        // onServiceEnableChanged. The match ignores case, so "True" also turns the switch on, and
        // any other value leaves it off.
        swtService.isChecked =
                accountServiceModel.isServiceEnable.equals("true", true)
        // Service types "9" and "10" show the edit-account row and its divider and hide the
        // password row and its divider; every other type, including an empty one, gets the
        // opposite.
        if (serviceType.equals("9", true) || serviceType.equals(
                "10",
                true
            )
        ) {
            requireView().findViewById<RelativeLayout>(R.id.rlEditAccountDetail).visibility =
                View.VISIBLE

            requireView().findViewById<View>(R.id.viewSix).visibility = View.VISIBLE

            requireView().findViewById<RelativeLayout>(R.id.rlPassword).visibility =
                View.GONE
            requireView().findViewById<View>(R.id.viewThree).visibility = View.GONE
        } else {
            requireView().findViewById<RelativeLayout>(R.id.rlEditAccountDetail).visibility =
                View.GONE

            requireView().findViewById<View>(R.id.viewSix).visibility = View.GONE

            requireView().findViewById<RelativeLayout>(R.id.rlPassword).visibility =
                View.VISIBLE
            requireView().findViewById<View>(R.id.viewThree).visibility = View.VISIBLE
        }

        // Attached only after the initial isChecked assignment, so only later changes reach
        // onServiceEnableChanged.
        swtService.setOnCheckedChangeListener { buttonView, isChecked ->
            onServiceEnableChanged(
                buttonView,
                isChecked
            )
        }

        // The row title offers the opposite of the current state: claim_found when the service is
        // lost, claim_lost otherwise.
        if (accountServiceModel.isLost.equals("true", true)) {
            isLost = true

            txtClaimLostTitle.text = AppUtils.getStringSafe(mainActivity, R.string.claim_found)
        } else {
            isLost = false
            txtClaimLostTitle.text = AppUtils.getStringSafe(mainActivity, R.string.claim_lost)
        }
        // A "payg" package, matched ignoring case, hides the auto-recharge row and its divider and
        // skips the request; other packages fetch the current status, which the 555 branch of
        // onTaskCompleted applies.
        if (accountServiceModel.packageType.equals("payg", true)) {
            rlAutoRecharge.visibility = View.GONE
            viewOne.visibility = View.GONE
        } else {
            fetchAutoRecharge()
        }

        // Without internet the switch is set from the cached monthlyAutoRecharge. The fetch above
        // is still started for non-payg packages, but the 555 branch ignores a null response, so
        // this cached state stays. The block also runs for payg packages, where the row is hidden.
        if (!AppUtils.hasInternet(mainActivity)) {
            if (accountServiceModel.monthlyAutoRecharge != null) {
                if (accountServiceModel.monthlyAutoRecharge.equals("1", true)) {
                    // Setting the flag before the listener exists means the user's first toggle
                    // posts a request instead of being absorbed.
                    autoRechargeLoaded = true
                    swtAutoRecharge.isChecked = true
                } else if (accountServiceModel.monthlyAutoRecharge.equals("0", true)) {
                    autoRechargeLoaded = true
                    swtAutoRecharge.isChecked = false
                } else if (accountServiceModel.monthlyAutoRecharge.equals("-1", true)) {
                    // A cached "-1" leaves the checked state untouched, dims the row and disables
                    // clicks, while autoRechargeLoaded stays false.
                    rlAutoRecharge.alpha = 0.5f
                    swtAutoRecharge.isClickable = false
                }
            } else {
                // A missing cached value is treated like "0".
                autoRechargeLoaded = true
                swtAutoRecharge.isChecked = false
            }
        }

        // Attached after the offline state is applied, so those assignments do not reach
        // onAutoRechargeChanged.
        swtAutoRecharge.setOnCheckedChangeListener { buttonView, isChecked ->
            onAutoRechargeChanged(
                buttonView,
                isChecked
            )
        }
        val serviceStatus = accountServiceModel.status
        // A switch the cached "-1" locked above stays locked and dimmed whatever the status.
        val autoRechargeLocked = !swtAutoRecharge.isClickable
        // Expired detaches clicks from the editing rows and dims them. Connected devices, claim
        // lost and remove stay active. The else branch attaches the same listeners again and
        // restores full opacity, except on a locked auto-recharge row.
        if (AppUtils.isNotBlank(serviceStatus) && serviceStatus.equals("Expired", true)) {

            rlEditContectInfo.setOnClickListener(null)
            swtAutoRecharge.isClickable = false
            rlEditAccountDetail.setOnClickListener(null)
            imgPopupPass.setOnClickListener(null)
            rlChangePinCode.setOnClickListener(null)

            rlPassword.alpha = 0.5f
            rlEditAccountDetail.alpha = 0.5f
            rlAutoRecharge.alpha = 0.5f
            rlEditContectInfo.alpha = 0.5f
            rlChangePinCode.alpha = 0.5f

        } else {
            rlEditContectInfo.setOnClickListener(this)
            swtAutoRecharge.isClickable = !autoRechargeLocked
            rlEditAccountDetail.setOnClickListener(this)
            imgPopupPass.setOnClickListener(this)
            rlChangePinCode.setOnClickListener(this)

            rlPassword.alpha = 1.0f
            rlEditAccountDetail.alpha = 1.0f
            rlAutoRecharge.alpha = if (autoRechargeLocked) 0.5f else 1.0f
            rlEditContectInfo.alpha = 1.0f
            rlChangePinCode.alpha = 1.0f
        }
    }

    /**
     * Stores "true" or "false" as text in isServiceEnable. Turning the service off first calls
     * onBackPressed twice on the activity; the model update, both broadcasts and the save still
     * run afterwards on this instance with the already loaded model and cache.
     */
    private fun onServiceEnableChanged(button: CompoundButton, isChecked: Boolean) {
        val status: String
        if (isChecked) {
            status = "true"
        } else {
            status = "false"
            mainActivity.onBackPressed()
            mainActivity.onBackPressed()
        }
        accountServiceModel.isServiceEnable = status
        // sendMessage asks receivers to refresh the account list, then broadcastStatus sends the
        // new status string; both go through LocalBroadcastManager, so only receivers inside the
        // app see them.
        sendMessage()
        broadcastStatus(status)
        serviceCache!!.save(accountServiceModel)
    }

    private fun onAutoRechargeChanged(button: CompoundButton, isChecked: Boolean) {
        // The first change after loading only reflects the stored state and sends no request
        if (!autoRechargeLoaded) {
            autoRechargeLoaded = true
        } else {
            // Cleared after posting so that a programmatic revert on failure or cancel is absorbed
            // by the branch above instead of posting again.
            autoRechargeLoaded = false
            // E.g. switching on gives false here, so a later success caches "1" and a cancel
            // reverts the switch to off.
            autoRechargeWasOn = !isChecked
            // Posts "1" when the switch was turned on and "0" when turned off; the result returns
            // through the 666 branch of onTaskCompleted.
            postAutoRecharge(if (isChecked) "1" else "0")
        }
    }

    /**
     * Warning dialog, then a fingerprint or passcode check through the helper extension, then
     * PinCodeFragment with the service id; a declined warning or a failed check ends the flow with
     * no action.
     */
    private fun confirmChangePin() {
        showWarningDialog(this, getString(R.string.warning_change_pin)) { confirmed ->
            if (confirmed) {
                verifyFingerprintOrPasscode(this) { ok ->
                    if (ok) {
                        val bundle = Bundle()
                        bundle.putString("id", serviceId)
                        mainActivity.replaceFragment(
                            PinCodeFragment(),
                            true,
                            true,
                            false,
                            true,
                            PinCodeFragment::class.java.simpleName,
                            bundle
                        )
                    }
                }
            }
        }
    }

    /**
     * Chooses the warning for the direction of the change and keeps it in pendingClaimWarning.
     * After confirmation and verification it calls toggleClaimLost directly, without the online
     * check used by the IS_FROM_CHANGE_SERVICE_ACC_STATUS paths.
     */
    private fun confirmClaimLost() {
        pendingClaimWarning =
            if (isLost) getString(R.string.warning_change_service_account_status_retrive)
            else getString(R.string.warning_change_service_account_status_lost)
        showWarningDialog(this, pendingClaimWarning) { confirmed ->
            if (confirmed) {
                verifyFingerprintOrPasscode(this) { ok ->
                    if (ok) toggleClaimLost()
                }
            }
        }
    }

    /**
     * Called when a claim request returns no response. If SMS is enabled and the user agrees, it
     * prepares an SMS of the form prefix#smsAccountId#service_pin, with prefix 8 when isLost is
     * true and 7 otherwise; e.g. id "A1" and PIN "1234" while lost give "8#A1#1234". Because
     * isLost flips only on status 200, it still holds the state before the failed request.
     */
    private fun sendClaimSms() {
        if (isSmsEnabled(this)) {
            showUseSmsDialog(this) { confirmed ->
                if (confirmed) {
                    val message: String
                    if (isLost) {
                        message =
                                "8#".plus(accountServiceModel.smsAccountId).plus("#")
                                    .plus(accountServiceModel.service_pin)

                    } else {
                        message =
                                "7#".plus(accountServiceModel.smsAccountId).plus("#")
                                    .plus(accountServiceModel.service_pin)

                    }

                    AppUtils.shareViaSms(mainActivity, message)
                }
            }
        } else {
            // The empty lambda ignores the dialog's result.
            showSmsNotEnabledDialog(this) { }
        }
    }

    /**
     * Carries the new enable state under the "status" extra for any receiver registered for this
     * action with LocalBroadcastManager.
     */
    private fun broadcastStatus(status: String) {
        val refreshRequired = Intent("broadcast_refresh_account_staus")
        refreshRequired.putExtra("status", status)
        LocalBroadcastManager.getInstance(mainActivity).sendBroadcast(refreshRequired)
    }

    /**
     * Shown when the auto-recharge post returns no response. With SMS enabled, the use-SMS dialog
     * reports IS_FROM_OFFLINE_SMS_UPDATE_AUTO_RECHARGE: confirming sends the SMS and caches the
     * new value, declining reverts the switch. Otherwise a single OK dialog reports the _CANCLE
     * source, whose confirmation reverts the switch.
     */
    private fun showSmsOptionsDialog() {
        if (PrefStore.getLttString(activity, "sms_is_enable")
                .equals("true", true)
        ) {
            DialogHelper.showSpannableTwoButtonDialog(activity, // title drawable
                AppUtils.getDrawableCompat(activity, R.drawable.warning_select_pac), // title
                AppUtils.getStringSafe(activity, R.string.warning), this, // description
                AppUtils.getStringSafe(activity, R.string.sms_warning), true,
                true, AppUtils.getStringSafe(activity, R.string.use_sms), // first button text
                AppUtils.getStringSafe(
                    activity,
                    R.string.cancel_text
                ), "IS_FROM_OFFLINE_SMS_UPDATE_AUTO_RECHARGE",
                ""
            )
        } else {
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
                "IS_FROM_OFFLINE_SMS_UPDATE_AUTO_RECHARGE_CANCLE"
            )
        }
    }

    /**
     * Sends only the action, with no extras, so receivers reload the account list from their own
     * source.
     */
    private fun sendMessage() {
        val refreshRequired = Intent("broadcast_refresh_account_list")
        LocalBroadcastManager.getInstance(mainActivity).sendBroadcast(refreshRequired)
    }

    /**
     * Builds the form for the claim or unclaim request. password is always sent, empty when none
     * is cached. Type "10" puts the PIN in lte_pin with pin empty and other types do the reverse;
     * a blank PIN sends neither key. Types "9" and "10" send the username as number with username
     * empty, others the reverse; a blank username sends neither. E.g. type "10", PIN "1234",
     * username "5550" give pin "", lte_pin "1234", username "", number "5550".
     */
    private fun toggleClaimLost() {
        val params = HashMap<String, String>()
        if (AppUtils.isNotBlank(servicePassword)) {
            params["password"] = servicePassword
        } else {
            params["password"] = ""
        }
        if (serviceType.equals("10", true)) {
            if (AppUtils.isNotBlank(servicePin)) {
                params["pin"] = ""
                params["lte_pin"] = servicePin
            }
        } else if (AppUtils.isNotBlank(servicePin)) {
            params["pin"] = servicePin
            params["lte_pin"] = ""
        }

        if (serviceType.equals("9", true) || serviceType.equals(
                "10",
                true
            )
        ) {
            if (AppUtils.isNotBlank(username)) {
                params["username"] = ""
                params["number"] = username
            }
        } else {
            if (AppUtils.isNotBlank(username)) {
                params["username"] = username
                params["number"] = ""
            }
        }

        // The current isLost picks the action path: a lost service is unclaimed, any other is
        // claimed. The language index from LocaleUtils is appended as a query parameter.
        val actionUrl: String
        if (isLost) {
            actionUrl = "/unclaim-lost"
        } else {
            actionUrl = "/claim-lost"
        }

        val accountServiceUrl =
            "https://api.carrier.example/v1/account/services/" + serviceId + actionUrl + "?language=" + LocaleUtils.getLanguageIndex(
                mainActivity
            )

        // The non-null assertion on activity throws if the fragment is detached when this runs;
        // the same holds for the other request builders.
        val authHeader = ApiRequestTask.getBearerToken(activity!!)
        // Request code 444 routes the response to the claim branch of onTaskCompleted, which flips
        // isLost only on status 200.
        ApiRequestTask(
            this,
            accountServiceUrl,
            params,
            "POST",
            444,
            authHeader,
            true
        ).startRequest()
    }

    /**
     * Sends a DELETE with an empty form under request code 111, answered in onTaskCompleted.
     */
    private fun deleteService() {
        val params = HashMap<String, String>()
        val accountServiceUrl = "https://api.carrier.example/v1/account/services/" + serviceId
        val authHeader = ApiRequestTask.getBearerToken(activity!!)
        val deleteServiceTask = ApiRequestTask(
            this,
            accountServiceUrl,
            params,
            "DELETE",
            111,
            authHeader,
            true
        )
        // The PROMOTIONS_DOCUMENT_KEY entry in the Paper book named after the service username is
        // deleted before the request starts, whatever the request's outcome.
        Paper.book(accountServiceModel.username).delete("PROMOTIONS_DOCUMENT_KEY")
        deleteServiceTask.startRequest()

    }

    /**
     * GET under request code 555; the response sets the switch, the lock state and the cached
     * monthlyAutoRecharge.
     */
    private fun fetchAutoRecharge() {
        val params = HashMap<String, String>()
        val actionUrl = "https://api.carrier.example/v1/account/services/" + serviceId + "/auto-recharge"
        val authHeader = ApiRequestTask.getBearerToken(activity!!)
        val autoRechargeTask = ApiRequestTask(
            this,
            actionUrl,
            params,
            "GET",
            555,
            authHeader,
            true
        )
        autoRechargeTask.startRequest()
    }

    /**
     * POST under request code 666 with the new value, "1" or "0", sent in the form under the key
     * "satuts".
     */
    private fun postAutoRecharge(status: String) {
        val params = HashMap<String, String>()
        params["satuts"] = status
        val actionUrl = "https://api.carrier.example/v1/account/services/" + serviceId + "/auto-recharge?language=" + LocaleUtils.getLanguageIndex(mainActivity)
        val authHeader = ApiRequestTask.getBearerToken(activity!!)
        val autoRechargeTask = ApiRequestTask(
            this,
            actionUrl,
            params,
            "POST",
            666,
            authHeader,
            true
        )
        autoRechargeTask.startRequest()
    }

    /**
     * Each getter below runs findViewById on every access, so it always returns the current view
     * but throws IllegalStateException from requireView when the fragment has no view.
     */
    private val imgPopupPass: ImageView
        get() {
            return requireView().findViewById<ImageView>(R.id.imgPopupPass)
        }

    private val imgBack: ImageView
        get() {
            return requireView().findViewById<ImageView>(
                R.id.imgTopBarBackResId
            )
        }

    private val txtTopBarTitle: TextView
        get() {
            return requireView().findViewById<TextView>(
                R.id.txtTopBarTitle
            )
        }

    /**
     * Looks inside the popup's content view; the non-null assertion throws if showPasswordPopup
     * has not created the popup yet.
     */
    private val txtChange: TextView
        get() {
            return popupWindow!!.contentView.findViewById<TextView>(
                R.id.txtChange
            )
        }

    private val txtReset: TextView
        get() {
            return popupWindow!!.contentView.findViewById<TextView>(
                R.id.txtReset
            )
        }

    private val rlChangePinCode: RelativeLayout
        get() {
            return requireView().findViewById<RelativeLayout>(
                R.id.rlChangePinCode
            )
        }

    private val rlEditAccountDetail: RelativeLayout
        get() {
            return requireView().findViewById<RelativeLayout>(
                R.id.rlEditAccountDetail
            )
        }

    private val rlPassword: RelativeLayout
        get() {
            return requireView().findViewById<RelativeLayout>(
                R.id.rlPassword
            )
        }

    private val rlAutoRecharge: RelativeLayout
        get() {
            return requireView().findViewById<RelativeLayout>(
                R.id.rlAutoRecharge
            )
        }

    private val viewOne: View
        get() {
            return requireView().findViewById<View>(
                R.id.viewOne
            )
        }

    private val rlConnectedDevices: RelativeLayout
        get() {
            return requireView().findViewById<RelativeLayout>(
                R.id.rlConnectedDevices
            )
        }

    private val rlEditContectInfo: RelativeLayout
        get() {
            return requireView().findViewById<RelativeLayout>(
                R.id.rlEditContectInfo
            )
        }

    private val rlRemoveServiceAccount: RelativeLayout
        get() {
            return requireView().findViewById<RelativeLayout>(
                R.id.rlRemoveServiceAccount
            )
        }

    private val rlClaimLostFound: RelativeLayout
        get() {
            return requireView().findViewById<RelativeLayout>(
                R.id.rlClaimLostFound
            )
        }

    private val txtClaimLostTitle: TextView
        get() {
            return requireView().findViewById<TextView>(
                R.id.txtClaimLostTitle
            )
        }

    private val swtService: SwitchCompat
        get() {
            return requireView().findViewById<SwitchCompat>(
                R.id.swtService
            )
        }

    private val swtAutoRecharge: SwitchCompat
        get() {
            return requireView().findViewById<SwitchCompat>(
                R.id.swtAutoRecharge
            )
        }


    /**
     * Dispatches by view id. Sensitive actions open a dialog whose source string decides the next
     * step in onDismissedSource, while navigation rows replace the fragment directly through
     * mainActivity.replaceFragment with the service id or the model in a bundle.
     */
    override fun onClick(view: View) {
        when (view.id) {
            // The password icon opens a popup whose change and reset entries come back here as
            // txtChange and txtReset.
            R.id.imgPopupPass -> showPasswordPopup(requireView().findViewById<View>(R.id.viewPopupAnchor))

            R.id.rlChangePinCode -> confirmChangePin()

            // Passes the whole model as a Parcelable rather than the id.
            R.id.rlEditAccountDetail -> {
                val bundle = Bundle()
                bundle.putParcelable(
                    "accountServiceModel",
                    accountServiceModel
                )
                mainActivity.replaceFragment(
                    UpdateAccountPinPasswordFragment(),
                    true,
                    true,
                    false,
                    true,
                    UpdateAccountPinPasswordFragment::class.java.simpleName,
                    bundle
                )

            }
            // Each popup choice first dismisses the popup and then asks for confirmation;
            // change_password continues in onDismissedSource.
            R.id.txtChange -> {
                popupWindow!!.dismiss()
                DialogHelper.showSpannableTwoButtonDialog(
                    activity, // title drawable
                    AppUtils.getDrawableCompat(activity, R.drawable.warning_change_pass), // title
                    AppUtils.getStringSafe(
                        context,
                        R.string.warning
                    ),
                    this, // description
                    AppUtils.getStringSafe(activity, R.string.warning_change_password), true,
                    true, AppUtils.getStringSafe(activity, R.string.yes), // first button text
                    AppUtils.getStringSafe(
                        activity,
                        R.string.cancel_text
                    ), "change_password", ""
                )
            }
            R.id.txtReset -> {
                popupWindow!!.dismiss()
                // Online, the reset warning reports reset_password. Offline with SMS enabled, a
                // use-SMS dialog reports offline_sms_password, which on confirmation shows the
                // same reset warning, so both paths meet at reset_password. Offline without SMS,
                // an OK-only dialog with an empty source appears, which onDismissedSource does not
                // act on.
                if (AppUtils.isOnline(activity)) {
                    DialogHelper.showSpannableTwoButtonDialog(
                        activity, // title drawable
                        AppUtils.getDrawableCompat(
                            activity,
                            R.drawable.warning_change_pass
                        ), // title
                        AppUtils.getStringSafe(
                            context,
                            R.string.warning
                        ),
                        this, // description
                        AppUtils.getStringSafe(
                            activity,
                            R.string.warning_reset_password
                        ), true,
                        true, AppUtils.getStringSafe(activity, R.string.yes), // first button text
                        AppUtils.getStringSafe(
                            activity,
                            R.string.cancel_text
                        ), "reset_password", ""
                    )
                } else {
                    if (PrefStore.getLttString(activity, "sms_is_enable")
                            .equals("true", true)
                    ) {

                        DialogHelper.showSpannableTwoButtonDialog(activity, AppUtils.getDrawableCompat(
                            activity, R.drawable.warning_select_pac
                        ), AppUtils.getStringSafe(activity, R.string.warning), this,AppUtils.getStringSafe(activity, R.string.sms_warning), true,
                            true, AppUtils.getStringSafe(activity, R.string.use_sms), AppUtils.getStringSafe(
                                activity, R.string.cancel_text
                        ), "offline_sms_password", "")

                    } else {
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
            }
            R.id.imgTopBarBackResId -> mainActivity.onBackPressed()

            // Passes only the service id; the connected devices screen works from that id.
            R.id.rlConnectedDevices -> {
                val bundle = Bundle()
                bundle.putString("id", serviceId)
                mainActivity.replaceFragment(
                    ConnectedDevicesFragment(),
                    true,
                    true,
                    false,
                    true,
                    ConnectedDevicesFragment::class.java.simpleName,
                    bundle
                )
            }

            R.id.rlEditContectInfo -> {
                // Fingerprint is tried only when the profile setting holds the success value,
                // compared ignoring case; otherwise the passcode dialog is used. Either way the
                // CONTACT_INFO source leads to ContactInfoFragment once verified.
                if (PrefStore.getLttString(activity, "PROFILE_SETTING_FINGERPRINT_KEY")
                        .equals(
                            "PROFILE_SETTING_FINGERPRINT_SUCCESS_VALUE",
                            true
                        )
                ) {
                    fingerprintHelper =
                        FingerprintAuthHelper(
                            activity,
                            this,
                            "CONTACT_INFO",
                            this
                        )
                    fingerprintHelper!!.checkFingerprintAvailability()
                } else {
                    DialogHelper.showPasscodeDialog(activity, "CONTACT_INFO", this, false)
                }

            }

            R.id.rlClaimLostFound -> confirmClaimLost()

            // Confirmation reports remove_service, and verification then calls deleteService.
            R.id.rlRemoveServiceAccount -> {
                DialogHelper.showSpannableTwoButtonDialog(
                    activity, // title drawable
                    AppUtils.getDrawableCompat(activity, R.drawable.warning), // title
                    AppUtils.getStringSafe(
                        context,
                        R.string.warning
                    ),
                    this, // description
                    AppUtils.getStringSafe(
                        activity,
                        R.string.warning_delete_service_account
                    ), true,
                    true, AppUtils.getStringSafe(activity, R.string.yes), // first button text
                    AppUtils.getStringSafe(
                        activity,
                        R.string.cancel_text
                    ), "remove_service", ""
                )
            }
        }
    }

    override fun onDismissed(isDismissed: Boolean) {
    }

    /**
     * With a positive decision, the four guarded sources start fingerprint or passcode
     * verification: change_password as CHANGE_PASS_CLICKED, remove_service, reset_password as
     * RESET_PASS_PIN_CLICKED, and IS_FROM_CHANGE_SERVICE_ACC_STATUS. The other sources chain
     * dialogs, navigate or finish the auto-recharge SMS. With a negative decision only the
     * auto-recharge SMS dialog is handled, by reverting the switch.
     */
    override fun onDismissedSource(desicion: Boolean, source: String) {
        if (desicion) {
            if (source.equals("change_password", true)) {
                // Same check as in onClick: the stored fingerprint setting picks
                // FingerprintAuthHelper, which answers in onFingerprintAvailability, or the
                // passcode dialog.
                if (PrefStore.getLttString(
                        activity,
                        "PROFILE_SETTING_FINGERPRINT_KEY"
                    ).equals(
                        "PROFILE_SETTING_FINGERPRINT_SUCCESS_VALUE",
                        true
                    )
                ) {
                    fingerprintHelper =
                        FingerprintAuthHelper(
                            activity,
                            this,
                            "CHANGE_PASS_CLICKED",
                            this
                        )
                    fingerprintHelper!!.checkFingerprintAvailability()
                } else {
                    DialogHelper.showPasscodeDialog(
                        activity,
                        "CHANGE_PASS_CLICKED",
                        this,
                        false
                    )
                }

            } else if (source.equals("remove_service", true)) {
                if (PrefStore.getLttString(
                        activity,
                        "PROFILE_SETTING_FINGERPRINT_KEY"
                    ).equals(
                        "PROFILE_SETTING_FINGERPRINT_SUCCESS_VALUE",
                        true
                    )
                ) {
                    fingerprintHelper =
                        FingerprintAuthHelper(activity, this, source, this)
                    fingerprintHelper!!.checkFingerprintAvailability()
                } else {
                    DialogHelper.showPasscodeDialog(activity, source, this, false)

                }

            } else if (source.equals("reset_password", true)) {
                if (PrefStore.getLttString(
                        activity,
                        "PROFILE_SETTING_FINGERPRINT_KEY"
                    ).equals(
                        "PROFILE_SETTING_FINGERPRINT_SUCCESS_VALUE",
                        true
                    )
                ) {
                    fingerprintHelper =
                        FingerprintAuthHelper(
                            activity,
                            this,
                            "RESET_PASS_PIN_CLICKED",
                            this
                        )
                    fingerprintHelper!!.checkFingerprintAvailability()
                } else {
                    DialogHelper.showPasscodeDialog(
                        activity,
                        "RESET_PASS_PIN_CLICKED",
                        this,
                        false
                    )
                }

            } else if (source.equals("IS_FROM_CHANGE_SERVICE_ACC_STATUS", true)) {
                if (PrefStore.getLttString(
                        activity,
                        "PROFILE_SETTING_FINGERPRINT_KEY"
                    ).equals(
                        "PROFILE_SETTING_FINGERPRINT_SUCCESS_VALUE",
                        true
                    )
                ) {
                    fingerprintHelper =
                        FingerprintAuthHelper(activity, this, source, this)
                    fingerprintHelper!!.checkFingerprintAvailability()
                } else {
                    DialogHelper.showPasscodeDialog(activity, source, this, false)
                }

            } else if (source.equals("Forgot_Pass_dialog_reset", true)) {
                // Confirming the forgot-passcode reset shows a success dialog whose own source,
                // OPERATION_COMPLETED, is handled next.
                AppUtils.showSuccessDialog(context, this, "OPERATION_COMPLETED")
            } else if (source.equals("OPERATION_COMPLETED", true)) {
                // FLAG_ACTIVITY_CLEAR_TASK with NEW_TASK clears the current task, so
                // WelcomeActivity becomes its only activity.
                val newIntent = Intent(activity, WelcomeActivity::class.java)
                newIntent.flags =
                    Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                startActivity(newIntent)
                activity!!.overridePendingTransition(R.anim.slide_in, R.anim.slide_out)
            } else if (source.equals("offline_sms", true)) {
                // Shows the claim warning again with the text saved in pendingClaimWarning; its
                // confirmation reports IS_FROM_CHANGE_SERVICE_ACC_STATUS and enters the
                // verification branch above.
                DialogHelper.showSpannableTwoButtonDialog(activity, // title drawable
                    AppUtils.getDrawableCompat(
                        activity,
                        R.drawable.warning
                    ), // title
                    AppUtils.getStringSafe(
                        context,
                        R.string.warning
                    ),
                    this, // description
                    pendingClaimWarning, true,
                    true, AppUtils.getStringSafe(activity, R.string.yes), // first button text
                    AppUtils.getStringSafe(
                        activity,
                        R.string.cancel_text
                    ), "IS_FROM_CHANGE_SERVICE_ACC_STATUS", ""
                )
            } else if (source.equals("offline_sms_password", true)) {
                DialogHelper.showSpannableTwoButtonDialog(activity, // title drawable
                    AppUtils.getDrawableCompat(
                        activity,
                        R.drawable.warning_change_pass
                    ), // title
                    AppUtils.getStringSafe(
                        context,
                        R.string.warning
                    ),
                    this, // description
                    AppUtils.getStringSafe(
                        activity,
                        R.string.warning_reset_password
                    ), true,
                    true, AppUtils.getStringSafe(activity, R.string.yes), // first button text
                    AppUtils.getStringSafe(
                        activity,
                        R.string.cancel_text
                    ), "reset_password", ""
                )
            } else if (source.equals(resetSuccessSource, true)) {
                // The reset-success and update-now sources both open
                // UpdateAccountPinPasswordFragment with the model.
                val bundle = Bundle()
                bundle.putParcelable(
                    "accountServiceModel",
                    accountServiceModel
                )
                mainActivity.replaceFragment(
                    UpdateAccountPinPasswordFragment(),
                    true,
                    true,
                    false,
                    true,
                    UpdateAccountPinPasswordFragment::class.java.simpleName,
                    bundle
                )
            } else if (source.equals(updateNowSource, true)) {
                val bundle = Bundle()
                bundle.putParcelable(
                    "accountServiceModel",
                    accountServiceModel
                )
                mainActivity.replaceFragment(
                    UpdateAccountPinPasswordFragment(),
                    true,
                    true,
                    false,
                    true,
                    UpdateAccountPinPasswordFragment::class.java.simpleName,
                    bundle
                )
            } else if (source.equals("IS_FROM_OFFLINE_SMS_UPDATE_AUTO_RECHARGE_CANCLE", true)) {
                // The SMS-not-enabled dialog's OK restores the switch to its state before the
                // change; autoRechargeLoaded is still false after the post, so the listener
                // absorbs this change.
                swtAutoRecharge.isChecked = autoRechargeWasOn
            } else if (source.equals("IS_FROM_OFFLINE_SMS_UPDATE_AUTO_RECHARGE", true)) {
                // The switch already shows the new state, so reopening the gate lets the user's
                // next toggle post a request. The prefix and cached value follow
                // autoRechargeWasOn: was on gives prefix 5 and "0", was off gives prefix 6 and
                // "1". The cache is saved before the SMS is prepared, so it holds the new value
                // even if the SMS is never sent.
                autoRechargeLoaded = true
                var message = ""
                if (autoRechargeWasOn) {
                    message =
                            "5#".plus(accountServiceModel.smsAccountId).plus("#")
                                .plus(accountServiceModel.service_pin)
                    accountServiceModel.monthlyAutoRecharge = "0"
                } else {
                    message =
                            "6#".plus(accountServiceModel.smsAccountId).plus("#")
                                .plus(accountServiceModel.service_pin)
                    accountServiceModel.monthlyAutoRecharge = "1"

                }
                serviceCache!!.save(accountServiceModel)

                AppUtils.shareViaSms(mainActivity, message)

            }
        } else {
            if (source.equals("IS_FROM_OFFLINE_SMS_UPDATE_AUTO_RECHARGE", true)) {
                // Declining the use-SMS dialog reverts the switch; with autoRechargeLoaded still
                // false after the post, the listener absorbs the revert.
                swtAutoRecharge.isChecked = autoRechargeWasOn
            }
        }
    }

    /**
     * Receives the fingerprint scan dialog's buttons, which carry the guarded action as
     * previousScreenSource. The enter-passcode button replaces the scan dialog with the passcode
     * dialog for the same action; the success source routes the action like onPasscodeResult,
     * including the claim toggle with its offline SMS fallback. A negative decision does nothing
     * here.
     */
    override fun onDismissedSourceWithPreviousDialogSource(
        desicion: Boolean,
        source: String,
        previousScreenSource: String
    ) {
        Log.d("AAA", "onDismissedSourceWithPreviousDialogSource: " + source + "   " + desicion)
        if (desicion) {
            if (source.equals("FINGER_PRINT_ENTER_PASSCODE_CLICKED", true)) {
                fingerprintDialog?.dismiss()
                Log.d("AAA", "onDismissedSourceWithPreviousDialogSource: " + previousScreenSource)
                DialogHelper.showPasscodeDialog(activity, previousScreenSource, this, true)
            } else if (source.equals("FINGER_PRINT_SUCCESS_CLICKED", true)) {
                if (previousScreenSource.equals("CHANGE_PASS_CLICKED", true)) {
                    val bundle = Bundle()
                    bundle.putString("id", serviceId)
                    mainActivity.replaceFragment(
                        PasswordFragment(),
                        true,
                        true,
                        false,
                        true,
                        PasswordFragment::class.java.simpleName,
                        bundle
                    )
                } else if (previousScreenSource.equals("remove_service", true)) {
                    deleteService()
                } else if (previousScreenSource.equals("RESET_PASS_PIN_CLICKED", true)) {

                    // Online, the reset continues in EnterPinCodeFragment with the model. Offline
                    // with SMS enabled, an SMS of the form 3#smsAccountId#service_pin is prepared,
                    // e.g. "3#A1#1234"; without SMS an OK-only notice with an empty source
                    // appears.
                    val online = AppUtils.isOnline(mainActivity)
                    if (online) {
                        val bundle = Bundle()
                        bundle.putParcelable(
                            "accountServiceModel",
                            accountServiceModel
                        )
                        mainActivity.replaceFragment(
                            EnterPinCodeFragment(),
                            true,
                            true,
                            false,
                            true,
                            EnterPinCodeFragment::class.java.simpleName,
                            bundle
                        )
                    } else {
                        if (PrefStore.getLttString(mainActivity, "sms_is_enable")
                                .equals("true", true)
                        ) {
                            val message =
                                "3#".plus(accountServiceModel.smsAccountId).plus("#")
                                    .plus(accountServiceModel.service_pin)
                            AppUtils.shareViaSms(mainActivity, message)
                        } else {
                            DialogHelper.showTwoButtonDialog(mainActivity, AppUtils.getDrawableCompat(
                                mainActivity, R.drawable.warning
                            ), AppUtils.getStringSafe(mainActivity, R.string.warning), this,AppUtils.getStringSafe(mainActivity, R.string.sms_not_enable), false,
                                true, AppUtils.getStringSafe(mainActivity, R.string.ok_capital), null,"")

                        }
                    }

                } else if (previousScreenSource.equals("IS_FROM_CHANGE_SERVICE_ACC_STATUS", true)) {
                    // The claim toggle is sent as a request when online, and otherwise as an SMS
                    // with prefix 8 for a lost service and 7 otherwise, the same format as
                    // sendClaimSms.
                    if (AppUtils.isOnline(mainActivity)) {
                        toggleClaimLost()
                    } else {
                        if (PrefStore.getLttString(mainActivity, "sms_is_enable")
                                .equals("true", true)
                        ) {
                            var message = ""
                            if (isLost) {


                                message =
                                        "8#".plus(accountServiceModel.smsAccountId).plus("#")
                                            .plus(accountServiceModel.service_pin)
                            } else {
                                message =
                                        "7#".plus(accountServiceModel.smsAccountId).plus("#")
                                            .plus(accountServiceModel.service_pin)
                            }

                            AppUtils.shareViaSms(mainActivity, message)
                        } else {
                            DialogHelper.showTwoButtonDialog(mainActivity, AppUtils.getDrawableCompat(
                                mainActivity, R.drawable.warning
                            ), AppUtils.getStringSafe(mainActivity, R.string.warning), this,AppUtils.getStringSafe(mainActivity, R.string.sms_not_enable), false,
                                true, AppUtils.getStringSafe(mainActivity, R.string.ok_capital), null,"")

                        }
                    }
                } else if (previousScreenSource.equals("CONTACT_INFO", true)) {
                    val bundle = Bundle()
                    bundle.putString("id", serviceId)
                    mainActivity.replaceFragment(
                        ContactInfoFragment(),
                        true,
                        true,
                        false,
                        true,
                        ContactInfoFragment::class.java.simpleName,
                        bundle
                    )
                }
            }
        }
    }

    /**
     * Acts only on verified results, routing each source the same way as the fingerprint path,
     * plus the forgot-passcode source, which asks for a reset confirmation reported as
     * Forgot_Pass_dialog_reset.
     */
    override fun onPasscodeResult(isVerified: Boolean, source: String) {
        if (isVerified) {
            if (source.equals("CHANGE_PASS_CLICKED", true)) {
                val bundle = Bundle()
                bundle.putString("id", serviceId)
                mainActivity.replaceFragment(
                    PasswordFragment(),
                    true,
                    true,
                    false,
                    true,
                    PasswordFragment::class.java.simpleName,
                    bundle
                )
            } else if (source.equals("remove_service", true)) {
                // deleteService's response returns under request code 111.
                deleteService()
            } else if (source.equals("RESET_PASS_PIN_CLICKED", true)) {
                if (AppUtils.isOnline(mainActivity)) {
                    val bundle = Bundle()
                    bundle.putParcelable(
                        "accountServiceModel",
                        accountServiceModel
                    )
                    mainActivity.replaceFragment(
                        EnterPinCodeFragment(),
                        true,
                        true,
                        false,
                        true,
                        EnterPinCodeFragment::class.java.simpleName,
                        bundle
                    )
                } else if (PrefStore.getLttString(mainActivity, "sms_is_enable")
                        .equals("true", true)
                ) {
                    val message =
                        "3#".plus(accountServiceModel.smsAccountId).plus("#")
                            .plus(accountServiceModel.service_pin)
                    AppUtils.shareViaSms(mainActivity, message)
                } else {
                    DialogHelper.showTwoButtonDialog(mainActivity, AppUtils.getDrawableCompat(
                        mainActivity, R.drawable.warning
                    ), AppUtils.getStringSafe(mainActivity, R.string.warning), this, AppUtils.getStringSafe(mainActivity, R.string.sms_not_enable), false,
                        true, AppUtils.getStringSafe(mainActivity, R.string.ok_capital), null, "")
                }
            } else if (source.equals("IS_FROM_CHANGE_SERVICE_ACC_STATUS", true)) {
                // Same choice between an online request and an offline SMS as the fingerprint
                // route for this source.
                if (AppUtils.isOnline(mainActivity)) {
                    toggleClaimLost()
                } else if (PrefStore.getLttString(mainActivity, "sms_is_enable")
                        .equals("true", true)
                ) {
                    val message: String
                    if (isLost) {
                        message =
                            "8#".plus(accountServiceModel.smsAccountId).plus("#")
                                .plus(accountServiceModel.service_pin)
                    } else {
                        message =
                            "7#".plus(accountServiceModel.smsAccountId).plus("#")
                                .plus(accountServiceModel.service_pin)
                    }
                    AppUtils.shareViaSms(mainActivity, message)
                } else {
                    DialogHelper.showTwoButtonDialog(mainActivity, AppUtils.getDrawableCompat(
                        mainActivity, R.drawable.warning
                    ), AppUtils.getStringSafe(mainActivity, R.string.warning), this, AppUtils.getStringSafe(mainActivity, R.string.sms_not_enable), false,
                        true, AppUtils.getStringSafe(mainActivity, R.string.ok_capital), null, "")
                }
            } else if (source.equals("CONTACT_INFO", true)) {
                val bundle = Bundle()
                bundle.putString("id", serviceId)
                mainActivity.replaceFragment(
                    ContactInfoFragment(),
                    true,
                    true,
                    false,
                    true,
                    ContactInfoFragment::class.java.simpleName,
                    bundle
                )
            } else if (source.equals(DialogHelper.FORGOT_PASSCODE_SOURCE, true)) {
                // Its confirmation arrives in onDismissedSource as Forgot_Pass_dialog_reset.
                DialogHelper.showTwoButtonDialog(activity, // title drawable
                    AppUtils.getDrawableCompat(activity, R.drawable.reset_logo), // title
                    AppUtils.getStringSafe(context, R.string.warning),
                    this, // description
                    AppUtils.getStringSafe(activity, R.string.reset_are_you_text), true,
                    true, AppUtils.getStringSafe(activity, R.string.yes), // first button text
                    AppUtils.getStringSafe(activity, R.string.cancel_text), "Forgot_Pass_dialog_reset"
                )
            }
        }
    }

    /**
     * scanAccepted true means the scan was accepted. The scan dialog is closed, the failure count
     * is reset, and the action is chosen by sourceOfScreen with the same routing as
     * onPasscodeResult.
     */
    override fun onSourceRepeated(scanAccepted: Boolean, sourceOfScreen: String) {

        if (scanAccepted) {
            fingerprintDialog?.dismiss()
            repeatCount = 0
            Log.d("AAA", "onDismissedSourceWithPreviousDialogSource: " + sourceOfScreen)
            // The sources routed here are CHANGE_PASS_CLICKED, remove_service,
            // RESET_PASS_PIN_CLICKED and CONTACT_INFO.
            if (sourceOfScreen.equals("CHANGE_PASS_CLICKED", true)) {
                val bundle = Bundle()
                bundle.putString("id", serviceId)
                mainActivity.replaceFragment(
                    PasswordFragment(),
                    true,
                    true,
                    false,
                    true,
                    PasswordFragment::class.java.simpleName,
                    bundle
                )
            } else if (sourceOfScreen.equals("remove_service", true)) {
                deleteService()
            } else if (sourceOfScreen.equals("RESET_PASS_PIN_CLICKED", true)) {

                val online = AppUtils.isOnline(mainActivity)
                if (online) {
                    val bundle = Bundle()
                    bundle.putParcelable(
                        "accountServiceModel",
                        accountServiceModel
                    )
                    mainActivity.replaceFragment(
                        EnterPinCodeFragment(),
                        true,
                        true,
                        false,
                        true,
                        EnterPinCodeFragment::class.java.simpleName,
                        bundle
                    )
                } else {

                    if (PrefStore.getLttString(mainActivity, "sms_is_enable")
                            .equals("true", true)
                    ) {
                        val message =
                            "3#".plus(accountServiceModel.smsAccountId).plus("#")
                                .plus(accountServiceModel.service_pin)
                        AppUtils.shareViaSms(mainActivity, message)

                    } else {
                        DialogHelper.showTwoButtonDialog(mainActivity, AppUtils.getDrawableCompat(
                            mainActivity, R.drawable.warning
                        ), AppUtils.getStringSafe(mainActivity, R.string.warning), this,AppUtils.getStringSafe(mainActivity, R.string.sms_not_enable), false,
                            true, AppUtils.getStringSafe(mainActivity, R.string.ok_capital), null,"")

                    }
                }

            } else if (sourceOfScreen.equals("CONTACT_INFO", true)) {
                val bundle = Bundle()
                bundle.putString("id", serviceId)
                mainActivity.replaceFragment(
                    ContactInfoFragment(),
                    true,
                    true,
                    false,
                    true,
                    ContactInfoFragment::class.java.simpleName,
                    bundle
                )
            }
        } else {
            // After three failed attempts on the same screen, fall back to the passcode dialog
            if (AppUtils.isNotBlank(lastSource)) {
                // E.g. failures for CONTACT_INFO, CONTACT_INFO, CONTACT_INFO count 1, 2 and 3 and
                // open the passcode dialog, while a failure for another source in between restarts
                // the count at 1. lastSource survives the reset to 0, so a fourth failure for
                // CONTACT_INFO counts 1 again.
                if (sourceOfScreen.equals(lastSource, true)) {
                    repeatCount++
                } else {
                    repeatCount = 1
                }
            } else {
                repeatCount = 1
            }
            lastSource = sourceOfScreen

            if (repeatCount == 3) {
                repeatCount = 0
                fingerprintDialog?.dismiss()
                // The scan dialog is closed first so that only the passcode dialog for the same
                // source remains on screen.
                DialogHelper.showPasscodeDialog(activity, sourceOfScreen, this, true)
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflated without attaching to the container, since the fragment manager adds the
        // returned view itself.
        return inflater.inflate(R.layout.fragment_account_setting, container, false)
    }

    /**
     * Creates a new popup from popup_password on each call, sized to its content and set
     * outside-touchable and focusable. With language index "0" it drops down from the password
     * icon with an x offset of half the icon's height and a y offset of minus its height, e.g. a
     * 48 px icon gives 24 and -48; other languages drop down under the anchor passed in. The entry
     * listeners are set after showing because txtChange and txtReset read from this popup.
     */
    @SuppressLint("InflateParams")
    private fun showPasswordPopup(anchor: View) {
        popupWindow = PopupWindow(mainActivity)
        val layout = layoutInflater.inflate(R.layout.popup_password, null)
        popupWindow?.apply {
            contentView = layout
            height = ViewGroup.LayoutParams.WRAP_CONTENT
            width = ViewGroup.LayoutParams.WRAP_CONTENT
            setOutsideTouchable(true)
            setFocusable(true)
            setBackgroundDrawable(BitmapDrawable())
            val offset = imgPopupPass.height
            if (LocaleUtils.getLanguageIndex(activity).equals("0", true)) {
                showAsDropDown(
                    requireView().findViewById<ImageView>(R.id.imgPopupPass),
                    offset / 2,
                    -offset
                )
            } else {
                showAsDropDown(anchor)
            }
        }

        txtChange.setOnClickListener(this)
        txtReset.setOnClickListener(this)
    }

    /**
     * Dispatches by the code each request was started with: 111 delete, 444 claim, 555
     * auto-recharge fetch, 666 auto-recharge update, and 222, whose success dialog reports a
     * password reset. A null responseBase falls back to SMS for 444 and 666 and is ignored for the
     * others.
     */
    override fun onTaskCompleted(responseBase: ResponseBase?, requestCode: Int) {
        when (requestCode) {
            111 -> {
                if (null == responseBase) {
                } else if (responseBase.status == 200) {
                    // A 200 with an empty result body changes nothing. Otherwise the service is
                    // removed from the cache and the remaining entries are renumbered by position,
                    // e.g. three left get order 0, 1 and 2, before the list refresh broadcast and
                    // two back presses.
                    if (!TextUtils.isEmpty(responseBase.result)) {
                        serviceCache!!.deleteById(serviceId)
                        for (i in 0 until serviceCache!!.all.size) {
                            val service = serviceCache!!.all[i]
                            service!!.order = i
                            serviceCache!!.save(service)
                        }
                        sendMessage()
                        mainActivity.onBackPressed()
                        mainActivity.onBackPressed()
                    }
                } else {
                    DialogHelper.showTypedDialogSafely(
                        "DIALOG_TYPE_ERROR",
                        activity,
                        this,
                        responseBase.error.message
                    )
                }
            }
            444 -> {
                if (null == responseBase) {
                    // No response: offer the claim as an SMS instead.
                    sendClaimSms()
                } else if (responseBase.status == 200) {
                    // isLost and the title flip only here, on success; the model gets its id set
                    // again before saving.
                    if (isLost) {
                        isLost = false
                        txtClaimLostTitle.text =
                                AppUtils.getStringSafe(mainActivity, R.string.claim_lost)
                        accountServiceModel.id = serviceId
                        accountServiceModel.isLost = "false"
                    } else {
                        isLost = true
                        txtClaimLostTitle.text =
                                AppUtils.getStringSafe(mainActivity, R.string.claim_found)
                        accountServiceModel.id = serviceId
                        accountServiceModel.isLost = "true"
                    }
                    serviceCache!!.save(accountServiceModel)
                } else {
                    // Only INVALID_LOGIN is answered with a dialog, offering to update the PIN;
                    // other error codes show nothing.
                    if (responseBase.error.code.equals("INVALID_LOGIN", true)) {
                        DialogHelper.showUpdatePinWarningDialog(activity, // title drawable
                            AppUtils.getDrawableCompat(
                                activity,
                                R.drawable.error_logo
                            ), // title
                            AppUtils.getStringSafe(
                                activity,
                                R.string.dialog_error_title
                            ),
                            this, // description
                            responseBase.error.message + "\n" + AppUtils.getStringSafe(
                                activity,
                                R.string.update_service_pin
                            ), true,
                            true, AppUtils.getStringSafe(
                                activity,
                                R.string.update_now
                            ),
                            AppUtils.getStringSafe(
                                activity,
                                R.string.cancel_text
                            ), updateNowSource
                        )
                    }

                }
            }
            555 -> {
                if (null != responseBase && responseBase.status == 200) {
                    val jsonData = responseBase.result
                    try {
                        // JSONTokener reveals the top-level type without failing on arrays, and
                        // only an object is read. getString throws JSONException when
                        // auto_recharge_status is absent, which the catch prints and which skips
                        // the save.
                        val json = JSONTokener(jsonData).nextValue()
                        if (json is JSONObject) {
                            val jsonObject = JSONObject(jsonData)
                            LogUtils.log("$jsonObject")
                            val autoRechargeStatus = jsonObject.getString("auto_recharge_status")
                            // Status "1" leaves autoRechargeLoaded alone: if the switch actually
                            // turns on, the listener absorbs that change and sets the flag itself.
                            // Status "0" sets the flag first, since turning an already unchecked
                            // switch off fires no change.
                            if (autoRechargeStatus.equals("1", true)) {
                                accountServiceModel.monthlyAutoRecharge = "1"
                                requireView().findViewById<SwitchCompat>(R.id.swtAutoRecharge).isChecked =
                                    true
                            } else if (autoRechargeStatus.equals("0", true)) {
                                autoRechargeLoaded = true
                                accountServiceModel.monthlyAutoRecharge = "0"
                                requireView().findViewById<SwitchCompat>(R.id.swtAutoRecharge).isChecked =
                                    false
                            } else if (autoRechargeStatus.equals("-1", true)) {
                                // Status "-1" dims and locks the switch as the cached "-1" does on
                                // load. The cache is saved for every status value, so the offline
                                // path on a later load sees what the server last sent.
                                requireView().findViewById<RelativeLayout>(R.id.rlAutoRecharge).alpha =
                                    0.5f
                                accountServiceModel.monthlyAutoRecharge = "-1"
                                requireView().findViewById<SwitchCompat>(R.id.swtAutoRecharge).isClickable =
                                    false
                            }

                            serviceCache!!.save(accountServiceModel)
                        } else if (json is JSONArray) {
                            // An array body is parsed and not used.
                            JSONArray(jsonData)
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                    Log.d("AA", "onTaskCompleted: $jsonData")
                }
            }
            666 -> {
                if (null == responseBase) {
                    showSmsOptionsDialog()
                } else if (responseBase.status == 200) {
                    run {
                        // The switch already shows the new state, so the gate is reopened for the
                        // next user toggle, and the cache is set to the opposite of
                        // autoRechargeWasOn.
                        autoRechargeLoaded = true
                        DialogHelper.showTwoButtonDialog(activity, // icon drawable
                            AppUtils.getDrawableCompat(
                                activity,
                                R.drawable.success_operationcompleted_logo
                            ), // title
                            AppUtils.getStringSafe(
                                activity,
                                R.string.dialog_success_title
                            ), // listener
                            this, // description
                            responseBase.message, false,
                            true, // first button text
                            AppUtils.getStringSafe(
                                activity,
                                R.string.ok_capital
                            ), // second button text
                            null, ""
                        )
                        if (autoRechargeWasOn) {
                            accountServiceModel.monthlyAutoRecharge = "0"
                        } else {
                            accountServiceModel.monthlyAutoRecharge = "1"
                        }
                        serviceCache!!.save(accountServiceModel)

                    }
                } else {
                    DialogHelper.showTypedDialogSafely(
                        "DIALOG_TYPE_ERROR",
                        activity,
                        this,
                        responseBase.error.message
                    )
                    // Reverts to the prior state; autoRechargeLoaded is still false after the
                    // post, so the listener absorbs this change without another request.
                    swtAutoRecharge.isChecked = autoRechargeWasOn
                }
            }

            222 -> {
                if (null == responseBase) {
                } else if (responseBase.status == 200) {
                    run {
                        // The dialog's source resetSuccessSource leads to
                        // UpdateAccountPinPasswordFragment in onDismissedSource.
                        DialogHelper.showTwoButtonDialog(activity, // icon drawable
                            AppUtils.getDrawableCompat(
                                activity,
                                R.drawable.success_operationcompleted_logo
                            ), // title
                            AppUtils.getStringSafe(
                                activity,
                                R.string.dialog_success_title
                            ), // listener
                            this, // description
                            AppUtils.getStringSafe(
                                activity,
                                R.string.password_reset_successfully
                            ) + "\n\n" +
                                    AppUtils.getStringSafe(
                                        activity,
                                        R.string.update_account_detail
                                    ), false,
                            true, // first button text
                            AppUtils.getStringSafe(
                                activity,
                                R.string.ok_capital
                            ), // second button text
                            null, resetSuccessSource
                        )
                    }
                } else {
                    DialogHelper.showTypedDialogSafely(
                        "DIALOG_TYPE_ERROR",
                        activity,
                        this,
                        responseBase.error.message
                    )
                }
            }
        }
    }


    /**
     * With fingerprint available, shows the scan dialog and keeps it in fingerprintDialog; its
     * enter-passcode button reports FINGER_PRINT_ENTER_PASSCODE_CLICKED with sourceOfScreen as the
     * previous source, handled in onDismissedSourceWithPreviousDialogSource. Without fingerprint,
     * the passcode dialog opens for the same source.
     */
    override fun onFingerprintAvailability(isSuccess: Boolean, sourceOfScreen: String) {
        if (isSuccess) {

            val message =
                AppUtils.getStringSafe(
                    activity,
                    R.string.fingerprint_scan_your_finger_chnage_password
                )
            fingerprintDialog = DialogHelper.showHtmlTwoButtonDialog(activity, // title drawable
                AppUtils.getDrawableCompat(activity, R.drawable.finger_scan), // title
                activity!!.getString(R.string.warning),
                this, // description
                message, true,
                true, AppUtils.getStringSafe(
                    activity,
                    R.string.enter_passcode_dialog_title
                ), // first button text
                AppUtils.getStringSafe(
                    activity,
                    R.string.cancel_capital_text
                ), "FINGER_PRINT_ENTER_PASSCODE_CLICKED",
                sourceOfScreen
            )


            // startAuthentication is called only on API 23 or higher, where the platform
            // fingerprint APIs exist; below that the dialog shows without a scan being started.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                fingerprintHelper?.startAuthentication()
            }

        } else {

            DialogHelper.showPasscodeDialog(activity, sourceOfScreen, this, true)


        }
    }
}

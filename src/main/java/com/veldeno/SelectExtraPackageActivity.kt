/*
 * Lets the user pick an extra data package for one account service and buy it. onCreate reads the
 * service id from the intent and loads that service's packages from the local store into a looping
 * wheel, and onResume reloads the service's stored credentials into fields. Tapping next records
 * the chosen package and asks for confirmation, which leads to a fingerprint or passcode check. A
 * passing result for the BUY_EXTRA source sends the purchase request, whose answer comes back
 * through onApiResponse. Confirming the success dialog schedules a delayed refresh, and the
 * refresh broadcast makes the screen publish the updated service and finish with it as the result.
 */
package com.veldeno

import android.app.ProgressDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.veldeno.cache.AccountServiceDao
import com.veldeno.cache.ExtraPackageDao
import com.veldeno.listener.FingerprintResultListener
import com.veldeno.listener.DialogCheckListener
import com.veldeno.listener.DialogDismissListener
import com.veldeno.listener.FingerprintListener
import com.veldeno.listener.ResponseListener
import com.veldeno.model.AccountService
import com.veldeno.model.ExtraPackage
import com.veldeno.model.ResponseBase
import com.veldeno.util.ApiRequestTask
import com.veldeno.util.AppUtils
import com.veldeno.util.DialogHelper
import com.veldeno.util.FingerprintAuthHelper
import com.veldeno.util.LambdaDismissListener
import com.veldeno.util.LocaleUtils
import com.veldeno.util.PrefStore
import com.veldeno.util.isSmsEnabled
import com.veldeno.util.showSmsNotEnabledDialog
import com.veldeno.util.showUseSmsDialog
import com.veldeno.wheel.adapter.CommonWheelAdapter
import com.veldeno.wheelview.common.WheelData
import com.veldeno.wheelview.widget.NestedScrollView
import com.veldeno.wheelview.widget.WheelView

import org.jetbrains.anko.sendSMS

class SelectExtraPackageActivity : AppCompatActivity(), View.OnClickListener,
    ResponseListener, DialogDismissListener, DialogCheckListener,
    FingerprintResultListener,FingerprintListener{
    /**
     * Taken from the "id" extra; it keys both DAO lookups, the refresh call and the request path.
     */
    private var serviceId = ""
    lateinit var packageArrayList: ArrayList<ExtraPackage>
    lateinit var accountServiceHandler: AccountServiceDao
    /**
     * This and selectedAmount are set only by the next button from the wheel's current position,
     * and requestBuyExtraPackage and the SMS fallback read them later, so the next button must run
     * before any purchase.
     */
    private var selectedPackageId = ""
    /**
     * username, password, pin and serviceType are copied from the stored service in onResume only
     * when non-blank, so a blank stored value leaves the earlier value, which starts empty.
     */
    private var username = ""
    private var password = ""
    private var pin = ""
    private var serviceType = ""
    private var selectedAmount = ""
    /**
     * Tag that links the INVALID_LOGIN warning's confirm button to opening the pin update screen
     * in onDismissedSource.
     */
    private val updateNowSource = "update_now"
    private lateinit var wheelView: WheelView<WheelData>
    /**
     * Created when the activity is constructed, so posted work runs on that thread's looper; used
     * only for the delayed refresh.
     */
    private var handler = Handler()
    private lateinit var accountServiceModel: AccountService
    private var progressDialog: ProgressDialog? = null

    /**
     * broadcastAccountService must run before finishWithResult, because it re-reads
     * accountServiceModel, which the result intent then carries.
     */
    private val refreshReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            broadcastAccountService()
            finishWithResult()
        }
    }
    /**
     * Created only when the fingerprint preference matches the success value; while null, the
     * prompt callback skips startAuthentication.
     */
    private var fingerprintHelper: FingerprintAuthHelper? = null
    /**
     * Holds the fingerprint prompt so it can be closed once the passcode passes, the user switches
     * to the passcode, or the failure count reaches three.
     */
    private var passcodeDialog: AlertDialog?=null
    /**
     * Together with lastDialogSource, counts consecutive failed results from the same source in
     * onPasscodeDialogResult.
     */
    private var dialogRepeatCount = 0
    private var lastDialogSource = ""
    /**
     * Wraps the base context before any resource is read, so all strings on this screen follow the
     * context returned by LocaleUtils.
     */
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(LocaleUtils.getLocalizedContext(base))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_extra_package)

        val extras = intent.extras
        if (extras != null) {
            if (extras.containsKey("id")) {
                // The !! throws if the "id" key exists but maps to null.
                serviceId = extras.getString("id")!!
            }
        }
        // Registered here and unregistered in onDestroy, so the receiver also fires while the
        // activity is paused.
        LocalBroadcastManager.getInstance(this).registerReceiver(refreshReceiver, IntentFilter("broadcast_refresh_account_staus"))
        loadExtraPackages()
    }
    override fun onDestroy() {
        super.onDestroy()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(refreshReceiver)
    }
    /**
     * Wires the toolbar and next button, then reads the service's packages; an empty list shows
     * the empty message and hides the wheel, so setupWheelView does not run and wheelView is left
     * uninitialized.
     */
    fun loadExtraPackages(){
        setupToolbar()
        findViewById<TextView>(R.id.txtAccountNext).setOnClickListener(this)
        packageArrayList = ExtraPackageDao().queryByServiceId(serviceId)

        if (packageArrayList.size == 0) {
            findViewById<TextView>(R.id.txtNoExtraPackage).visibility = View.VISIBLE
            findViewById<NestedScrollView>(R.id.extraPackageLyt).visibility = View.GONE
        } else {
            findViewById<TextView>(R.id.txtNoExtraPackage).visibility = View.GONE
            findViewById<NestedScrollView>(R.id.extraPackageLyt).visibility = View.VISIBLE
            setupWheelView()
        }
    }
    /**
     * Runs on every return to the screen, so credentials changed on the pin update screen are in
     * place before the next purchase request.
     */
    override fun onResume() {
        super.onResume()
        accountServiceHandler = AccountServiceDao()
        val accountsServiceModel = accountServiceHandler.findById(serviceId)
        if (accountsServiceModel != null) {
            this.accountServiceModel = accountsServiceModel
            if (AppUtils.isNotBlank(accountServiceModel.username)) {
                username = accountServiceModel.username
            }
            if (AppUtils.isNotBlank(accountServiceModel.servicePassword)) {
                password = accountServiceModel.servicePassword
            }
            if (AppUtils.isNotBlank(accountServiceModel.service_type)) {
                serviceType = accountServiceModel.service_type
            }
            if (AppUtils.isNotBlank(accountServiceModel.service_pin)) {
                pin = accountServiceModel.service_pin
            }

        }
    }
    /**
     * Maps each package in list order to one wheel item: the id parsed to Int (toInt throws if it
     * is not numeric), the amount as name, and the price, so a wheel position is also an index
     * into packageArrayList.
     */
    private fun buildWheelData(): java.util.ArrayList<WheelData> {
        val list = java.util.ArrayList<WheelData>()
        val sizeArray: Int = packageArrayList.size
        for (i in 0..sizeArray - 1) {
            val data = WheelData()
            data.setId(packageArrayList[i].id.toInt())
            data.name = packageArrayList[i].amount
            data.price = packageArrayList[i].price
            list.add(data)
        }
        return list
    }
    /**
     * Shows five rows in a loop; each arrow resets the data and moves the selection by one, so
     * from position 2 the down arrow selects 3 and the up arrow selects 1.
     */
    private fun setupWheelView() {
        wheelView = findViewById(R.id.simpleWheelView)
        wheelView.setWheelAdapter(CommonWheelAdapter(this))
        wheelView.setWheelSize(5)
        wheelView.setWheelData(buildWheelData())
        wheelView.setSkin(WheelView.Skin.Holo)
        wheelView.setWheelAdapter(CommonWheelAdapter(this))
        wheelView.setLoop(true)
        wheelView.setWheelClickable(true)
        findViewById<ImageView>(R.id.ivBuyExtraLimitPackageDown).setOnClickListener {
            wheelView.setWheelData(buildWheelData())
            wheelView.setSelection(wheelView.currentPosition + 1)
        }
        findViewById<ImageView>(R.id.ivBuyExtraLimitPackageUp).setOnClickListener {
            wheelView.setWheelData(buildWheelData())
            Log.d("AA", "onClick: " + (wheelView.currentPosition - 1))
            wheelView.setSelection(wheelView.currentPosition - 1)
        }
    }
    /**
     * The next button reads the package at the wheel position and appends "GB" to its amount, so
     * amount "5" yields "5GB" between the two warning strings; the "IS_FROM_EXTRA_PACKAGE" tag
     * routes the confirm button to onDismissedSource.
     */
    override fun onClick(view: View) {
        when (view.id) {
            R.id.txtAccountNext -> {
                selectedPackageId = packageArrayList[wheelView.currentPosition].id
                selectedAmount = packageArrayList[wheelView.currentPosition].amount
                val amount = packageArrayList[wheelView.currentPosition].amount + "GB"
                val textToBeShown =
                    AppUtils.getStringSafe(this, R.string.warning_extra_package_before) + " " +
                            amount + " " + AppUtils.getStringSafe(this, R.string.warning_extra_package_after)
                DialogHelper.showSpannableTwoButtonDialog(this,
                    AppUtils.getDrawableCompat(this, R.drawable.warning_select_pac),
                    AppUtils.getStringSafe(this, R.string.warning), this,
                    textToBeShown,true, true,
                    AppUtils.getStringSafe(this, R.string.yes),
                    AppUtils.getStringSafe(this, R.string.cancel_text),
                    "IS_FROM_EXTRA_PACKAGE", amount)
            }
            // ivAccountBack gets this listener in setupToolbar.
            R.id.ivAccountBack -> finish()
        }

    }

    private fun setupToolbar() {
        findViewById<ImageView>(R.id.ivAccountBack).setOnClickListener(this)
        findViewById<TextView>(R.id.tvAccountTitle).text =
            AppUtils.getStringSafe(this, R.string.select_extra_package)
        findViewById<ImageView>(R.id.ivAccountSetting).visibility = View.GONE
    }
    /**
     * Re-reads the stored service so the dashboard broadcast and the result both carry the
     * refreshed state, and closes the loader opened when the refresh was scheduled.
     */
    private fun broadcastAccountService() {
        accountServiceModel = accountServiceHandler.findById(serviceId)
        dismissProgressDialog()
        val intent = Intent("broadcast_extra_package_dashboard")
        intent.putExtra("DATA", accountServiceModel)
        intent.putExtra("serviceId", serviceId)
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
    }

    /**
     * Hands the current accountServiceModel back to the caller under "DATA" with RESULT_OK, then
     * closes the screen.
     */
    fun finishWithResult() {
        val intent = Intent()
        intent.putExtra("DATA", accountServiceModel)
        setResult(RESULT_OK, intent)
        finish()
    }

    override fun onApiResponse(responseBase: ResponseBase?, requestCode: Int) {
        // 222 is the request code of the buy-extra-package call
        if (requestCode == 222) {
            // A null response counts as no answer from the API and leads to the SMS offer instead.
            if (responseBase == null) {
                sendExtraPackageSms()
            } else {
                // Any non-200 status shows an error; an INVALID_LOGIN code, compared ignoring
                // case, gets the pin update warning tagged updateNowSource, and other codes show
                // the server message.
                if (responseBase.status != 200) {
                    if(responseBase.error.code.equals("INVALID_LOGIN", ignoreCase = true)){
                        DialogHelper.showUpdatePinWarningDialog(this,
                            AppUtils.getDrawableCompat(this, R.drawable.error_logo),
                            AppUtils.getStringSafe(this, R.string.dialog_error_title), this,
                            responseBase.error.message+"\n"+AppUtils.getStringSafe(this, R.string.update_service_pin), true, true,
                            AppUtils.getStringSafe(this, R.string.update_now),
                            AppUtils.getStringSafe(this, R.string.cancel_text),
                            updateNowSource)
                    }else{
                        DialogHelper.showTypedDialogSafely("DIALOG_TYPE_ERROR", this, this, responseBase.error.message)
                    }
                } else if (!TextUtils.isEmpty(responseBase.result)) {
                    // Only reached for status 200 with a non-empty result; an empty result shows
                    // nothing. Its single OK button is tagged so that confirming schedules the
                    // refresh.
                    DialogHelper.showTwoButtonDialog(this,
                        AppUtils.getDrawableCompat(this, R.drawable.success_operationcompleted_logo),
                        AppUtils.getStringSafe(this, R.string.dialog_success_title), this,
                        responseBase.message, false,true,
                        AppUtils.getStringSafe(this, R.string.ok_capital), null, "CHANGE_EXTRA_PACKAGE_SECCESS_OK")
                }
            }
        }

    }

    override fun onDismissed(isOkClicked: Boolean) {
    }

    /**
     * Builds the dialog once and reuses it on every later call.
     */
    private fun showProgressDialog() {
        if (progressDialog == null) {
            progressDialog = ProgressDialog(this)
            progressDialog!!.setMessage(getString(R.string.api_loader_msg))
            progressDialog!!.isIndeterminate = true
        }
        progressDialog!!.show()
    }

    private fun dismissProgressDialog() {
        if (progressDialog != null) {
            if (progressDialog!!.isShowing) progressDialog!!.dismiss()
        }
    }

    /**
     * With proceedToPasscodeDialog set, shows the fingerprint prompt whose button opens the
     * passcode entry for the same sourceOfScreen, then starts scanning on API 23 and up when a
     * helper exists; otherwise it opens the passcode dialog at once.
     */
    override fun onFingerprintPromptRequested(proceedToPasscodeDialog: Boolean, sourceOfScreen: String) {
        if (proceedToPasscodeDialog) {
            val message =
                AppUtils.getStringSafe(this, R.string.fingerprint_scan_your_finger_chnage_password)
            passcodeDialog = DialogHelper.showHtmlTwoButtonDialog(
                this@SelectExtraPackageActivity,
                AppUtils.getDrawableCompat(this@SelectExtraPackageActivity, R.drawable.finger_scan),
                this.getString(R.string.warning), this,
                message, true,true,
                AppUtils.getStringSafe(this@SelectExtraPackageActivity, R.string.enter_passcode_dialog_title),
                AppUtils.getStringSafe(this@SelectExtraPackageActivity, R.string.cancel_capital_text),
                "FINGER_PRINT_ENTER_PASSCODE_CLICKED",sourceOfScreen)

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if(fingerprintHelper != null)
                fingerprintHelper?.startAuthentication()
            }
        } else {

            DialogHelper.showPasscodeDialog(this, sourceOfScreen, this, true)
        }
    }

    /**
     * A pass closes the prompt, clears the failure count and, for BUY_EXTRA, sends the purchase.
     * Failures from BUY_EXTRA three times in a row count 1, 2, 3; at 3 the count resets, the
     * prompt closes and the passcode dialog opens, while a failure from another source in between
     * restarts the count at 1.
     */
    override fun onPasscodeDialogResult(isOkClicked: Boolean, sourceOfScreen: String) {
        if (isOkClicked) {
            passcodeDialog?.dismiss()
            dialogRepeatCount = 0

            if (sourceOfScreen.equals("BUY_EXTRA", ignoreCase = true)) {
                requestBuyExtraPackage()
            }
        } else {

            // count repeated failures coming from the same screen
            if (AppUtils.isNotBlank(lastDialogSource)) {
                if (sourceOfScreen.equals(lastDialogSource, ignoreCase = true)) {
                    dialogRepeatCount += 1
                } else {
                    dialogRepeatCount = 1
                }
            } else dialogRepeatCount = 1


            lastDialogSource = sourceOfScreen

            if (dialogRepeatCount == 3) {
                dialogRepeatCount = 0
                passcodeDialog?.dismiss()
                DialogHelper.showPasscodeDialog(this, sourceOfScreen, this, true)
            }

        }
    }

    /**
     * The prompt carries the screen source as previousScreenSource, so the passcode dialog opened
     * here continues the same flow, such as BUY_EXTRA.
     */
    override fun onDismissedSourceWithPreviousDialogSource(
        isOkClicked: Boolean,
        source: String,
        previousScreenSource: String
    ) {
        if (isOkClicked) {
            if (source.equals("FINGER_PRINT_ENTER_PASSCODE_CLICKED", ignoreCase = true)) {
                passcodeDialog?.dismiss()

                DialogHelper.showPasscodeDialog(this, previousScreenSource, this, true)
            }
        }
    }


    /**
     * Dispatches on the dialog tag. Confirming the purchase takes the fingerprint path only when
     * the stored preference equals the success value, ignoring case; a missing or different value
     * opens the passcode dialog for BUY_EXTRA.
     */
    override fun onDismissedSource(isOkClicked: Boolean, source: String) {
        if (isOkClicked) {
            if (source.equals("IS_FROM_EXTRA_PACKAGE", ignoreCase = true)) {

                val fingerprintSetting: String? =
                    PrefStore.getPref(this, "PROFILE_SETTING_FINGERPRINT_KEY")

                if (fingerprintSetting != null) {
                    if (fingerprintSetting.equals(
                            "PROFILE_SETTING_FINGERPRINT_SUCCESS_VALUE",
                            ignoreCase = true
                        )
                    ) {
                        fingerprintHelper = FingerprintAuthHelper(
                            this,
                            this,
                            "BUY_EXTRA",
                            this
                        )
                        fingerprintHelper?.checkFingerprintAvailability()
                    }else{
                        DialogHelper.showPasscodeDialog(this, "BUY_EXTRA", this, false)
                    }
                } else {
                    DialogHelper.showPasscodeDialog(this, "BUY_EXTRA", this, false)
                }

            }else if (source.equals("CHANGE_EXTRA_PACKAGE_SECCESS_OK", ignoreCase = true)) {
                // The loader stays up through the 6000 ms wait and the refresh until
                // broadcastAccountService dismisses it.
                showProgressDialog()
                handler.postDelayed({
                    LTTApplication().refreshAccountService(serviceId, "", "", isNewService = false, notifyStatus = true)
                }, 6000)
            }else if (source.equals(updateNowSource, ignoreCase = true)) {
                // Passes the current service as a parcelable; onResume reloads the credentials
                // when this screen comes back.
                val i = Intent(this, UpdateAccountPinPasswordActivity::class.java)
                val b = Bundle()
                b.putParcelable("accountServiceModel", accountServiceModel)
                i.putExtras(b)
                startActivity(i)
                overridePendingTransition(R.anim.slide_in, R.anim.slide_out)
            }
        }
    }
    /**
     * The two source checks are independent ifs: BUY_EXTRA sends the purchase, and the
     * forgot-passcode source asks for a reset, then shows success, then opens the welcome screen
     * with the task cleared.
     */
    override fun onForgotPassDialogResult(isOkClicked: Boolean, source: String) {
        if (isOkClicked) {
            if (source.equals("BUY_EXTRA", ignoreCase = true)) {
                requestBuyExtraPackage()
            }


            if (source == DialogHelper.FORGOT_PASSCODE_SOURCE) {
                DialogHelper.showTwoButtonDialog(this,
                    AppUtils.getDrawableCompat(this, R.drawable.reset_logo),
                    getString(R.string.warning),
                    LambdaDismissListener { resetConfirmed ->
                        if (resetConfirmed) {
                            AppUtils.showSuccessDialog(this, LambdaDismissListener { successConfirmed ->
                                if (successConfirmed) {
                                    val intent =
                                        Intent(this@SelectExtraPackageActivity, WelcomeActivity::class.java)
                                    intent.flags =
                                        Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                                    startActivity(intent)
                                    overridePendingTransition(R.anim.slide_in, R.anim.slide_out)
                                }
                            }, "OPERATION_COMPLETED")
                        }
                    }, getString(R.string.reset_are_you_text), true, true,
                    getString(R.string.yes), getString(R.string.cancel_text), "Forgot_Pass_dialog_reset")
            }
        }

    }
    // falls back to ordering the package by SMS when the API gave no response
    private fun sendExtraPackageSms() {
        // The body joins a literal leading "2", the SMS account id, the service pin and the
        // selected amount with '#', so id "A1", pin "1234" and amount "5" give "2#A1#1234#5", sent
        // to the number stored under "sms_number".
        if (isSmsEnabled(this)) {
            showUseSmsDialog(this){ isOkClicked ->
                if (isOkClicked) {
                    val body = "2#" + accountServiceModel.smsAccountId + "#" + accountServiceModel.service_pin + "#" +
                            selectedAmount
                    val smsNumber = PrefStore.getPref(this, "sms_number")
                    sendSMS(smsNumber, body)
                }
            }
        } else {
            showSmsNotEnabledDialog(this) {}
        }
    }
    /**
     * Builds the form fields from the fields loaded in onResume; password is always sent, as empty
     * when blank, while pin and username keys are added only when those values are non-blank.
     */
    private fun requestBuyExtraPackage(){
        val params = HashMap<String, String>()

        if (AppUtils.isNotBlank(selectedPackageId)) {
            params["extrapackage_id"] = selectedPackageId
        }
        if (AppUtils.isNotBlank(password)) {
            params["password"] = password
        } else {
            params["password"] = ""
        }
        // Type "10" sends the pin as lte_pin with pin empty; every other type sends it as pin with
        // lte_pin empty.
        if (serviceType.equals("10", ignoreCase = true)) {
            if (AppUtils.isNotBlank(pin)) {
                params["pin"]=""
                params["lte_pin"] = pin
            }
        } else {
            if (AppUtils.isNotBlank(pin)) {
                params["pin"] = pin
                params["lte_pin"] = ""
            }
        }
        // Types "9" and "10" send the username as number with username empty, so type "9" with
        // username "0555" gives username "" and number "0555".
        if (serviceType.equals("9", ignoreCase = true) || serviceType.equals(
                "10",
                ignoreCase = true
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

        // Posts to the service's extrapackage path with the language index and bearer token;
        // request code 222 routes the answer back to onApiResponse.
        ApiRequestTask(
            this,
            "https://api.provider.example/v1/account/services/" + serviceId + "/extrapackage?language=" + LocaleUtils.getLanguageIndex(this),
            params,
            "POST",
            222,
            ApiRequestTask.getBearerToken(this),
            true
        ).startRequest()

    }
}

/*
 * A screen where the user enters a six-digit verification code, with the route chosen by the
 * `verificationType` extra. Types 0 and 1 post the code through `ApiRequestTask`, and the answer
 * comes back in `onResult`. Type 0 then continues signup, while type 1 asks the view model to
 * update the profile number and observes its `formState`. Type 2 skips `ApiRequestTask` and sends
 * the code straight to the view model together with `accountParams`. Resend answers come back
 * under request code 3434 and are handled apart, and a local broadcast can fill the pin field from
 * an OTP message.
 */
package com.veldeno.ui.validate_verification_code

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.Observer
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.chaos.view.PinView
import com.google.android.material.textfield.TextInputLayout
import com.veldeno.R
import com.veldeno.SignUpActivity
import com.veldeno.base.BaseAppCompatActivity
import com.veldeno.listener.ResponseListener
import com.veldeno.model.ResponseBase
import com.veldeno.shared.failure.ResponseFailure
import com.veldeno.shared.state.FormError
import com.veldeno.shared.state.FormState
import com.veldeno.shared.state.FormSuccess
import com.veldeno.util.ApiRequestTask
import com.veldeno.util.AppUtils
import com.veldeno.util.DialogHelper
import com.veldeno.util.HelpTextResolver
import com.veldeno.util.LocaleUtils
import com.veldeno.util.LogUtils
import com.veldeno.util.PrefStore
import com.veldeno.util.hideKeyboard
import com.veldeno.util.onTextChanged
import com.veldeno.util.showErrorDialog
import com.veldeno.util.showSuccessDialog
import org.jetbrains.anko.intentFor
import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener
import org.koin.androidx.viewmodel.ext.android.viewModel

class VerifyVerificationCodeActivity : BaseAppCompatActivity(), ResponseListener {

  private val viewModel by viewModel<VerifyMobileNumberViewModel>()
  private var verificationCode: String = ""
  private var mobileNumber: String = ""
  /**
   * Comes from the intent extra. Types 1 and 2 dereference it with `!!`, so those paths need the
   * extra to be present.
   */
  private var accountParams: HashMap<String, String>? = null
  /**
   * Defaults to 0 when the extra is missing. Only the values 0, 1 and 2 change behaviour.
   */
  private var verificationType: Int = 0
  private var serviceId: String = ""

  /**
   * Handles only intents that carry the OTP extra and writes the parsed code into the pin field.
   */
  private val otpReceiver: BroadcastReceiver = object : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
      if (intent.getStringExtra("broadcast_otp_message") != null) {
        val message = intent.getStringExtra("broadcast_otp_message")
        findViewById<PinView>(R.id.pinView)
            .setText(message?.let { OtpMessageParser.extractOtp(it) })
      }
    }
  }

  fun getMobileNumberViewModel(): VerifyMobileNumberViewModel {
    return viewModel
  }

  fun getAccountParams(): HashMap<String, String>? {
    return accountParams
  }

  fun setAccountParams(params: HashMap<String, String>?) {
    accountParams = params
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_verify_verification_code)
    val extras = intent.extras
    // With no extras, the screen keeps an empty number, null params and type 0.
    if (extras != null) {
      mobileNumber = extras.getString("EXTRA_MOBILE_PHONE", "")
      @Suppress("UNCHECKED_CAST")
      accountParams = extras.getSerializable("EXTRA_ACCOUNT_PARAMS_KEY") as HashMap<String, String>?
      verificationType = extras.getInt("EXTRA_VERIFICATION_TYPE_KEY", 0)
      serviceId = extras.getString("EXTRA_SERVICE_ID_KEY", "")
    }

    setupListeners()
  }

  override fun onResume() {
    super.onResume()
    // Registered while the screen is resumed and removed in `onStop`.
    LocalBroadcastManager.getInstance(this).registerReceiver(
        otpReceiver, IntentFilter("broadcast_otp_message")
    )
  }

  override fun onStop() {
    super.onStop()
    LocalBroadcastManager.getInstance(this).unregisterReceiver(otpReceiver)
  }

  override fun onResult(response: ResponseBase?, requestCode: Int) {
    // The code 3434 marks answers to `requestVerificationCode`. Every other answer comes from
    // `submitConfirmation`, which passes no request code, and a null answer on that path is
    // ignored.
    if (requestCode == 3434) {
      handleVerifyResponse(response)
    } else if (response != null) {
      val status = response.status
      // A missing status counts as failure. The pin is cleared so the user can type again.
      if (status == null || status != 200) {
        findViewById<PinView>(R.id.pinView).setText("")
        hideKeyboard(this)
        showErrorDialog(this, response.error.message) {}
      } else {
        hideKeyboard(this)
        // Type 2 never reaches this point because its code goes through the view model. Types
        // other than 0 and 1 do nothing here.
        when (verificationType) {
          0 -> {
            PrefStore.putFlowSignupString(
                this,
                "SIGNUP_FLOW_KEY",
                "SIGNUP_FLOW_VERIFICATION_CODE_VALUE"
            )

            val result = response.result
            if (!TextUtils.isEmpty(result)) {
              try {
                // The result is logged only when it parses as a JSON object. A `JSONException` is
                // printed and skipped, so signup still continues.
                if (JSONTokener(result).nextValue() is JSONObject) {
                  LogUtils.logJson(JSONObject(result).toString())
                }
              } catch (e: JSONException) {
                e.printStackTrace()
              }
            }
            startActivity(intentFor<SignUpActivity>().apply {
              // `CLEAR_TASK` together with `NEW_TASK` starts `SignUpActivity` on a fresh task,
              // which leaves this screen off the back stack.
              addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
              addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            })
            overridePendingTransition(R.anim.slide_in, R.anim.slide_out)
          }
          1 -> {
            getMobileNumberViewModel().updateProfilePhoneNumber(accountParams!!)
            // Each call replaces the observer on formState, bound to this activity's lifecycle.
            observeFormState()
          }
        }
      }
    }
  }

  /**
   * Handles a resend answer. On success it clears the pin so the new code can be entered; on
   * failure it shows an error dialog.
   */
  private fun handleVerifyResponse(response: ResponseBase?) {
    if (response != null) {
      val status = response.status
      if (status == null || status != 200) {
        AppUtils.hideKeyboard(this)
        DialogHelper.showTypedDialog("DIALOG_TYPE_ERROR", this, null, response.error.message)
      } else {
        findViewById<PinView>(R.id.pinView)?.setText("")
        val result = response.result
        if (!TextUtils.isEmpty(result)) {
          try {
            if (JSONTokener(result).nextValue() is JSONObject) {
              LogUtils.logJson(JSONObject(result).toString())
            }
          } catch (e: JSONException) {
            e.printStackTrace()
          }
        }
        AppUtils.hideKeyboard(this)
      }
    }
  }

  private fun setupListeners() {
    findViewById<TextView>(R.id.needHelpText)
        .setOnClickListener { onHelpClicked(this, it) }
    findViewById<LinearLayout>(R.id.backButton)
        .setOnClickListener { onBackClicked(this, it) }
    findViewById<LinearLayout>(R.id.resendButton)
        .setOnClickListener { onResendClicked(this, it) }
    findViewById<PinView>(R.id.pinView).requestFocus()
    // Each change clears the field error. A submit happens only at exactly six non-blank
    // characters, so typing "12345" sends nothing and the sixth character triggers the request.
    findViewById<PinView>(R.id.pinView).onTextChanged {
      findViewById<TextInputLayout>(R.id.codeInputLayout).isErrorEnabled = false
      if (AppUtils.isNotBlank(it) && it.length == 6) {
        if (verificationType == 2) {
          // Writes the code into the shared `accountParams` map, and a later attempt overwrites
          // the same key.
          getAccountParams()!!.put("verification_code", it)
          getMobileNumberViewModel()
              .confirmServiceMobileNumber(serviceId, getAccountParams()!!)
          observeFormState()
        } else
          submitConfirmation()
      }
    }
  }

  private fun validateCodeInput(): Boolean {
    // Stores the code in `verificationCode`, which `submitConfirmation` reads right after this
    // check.
    verificationCode = findViewById<PinView>(R.id.pinView).text.toString()
    if (AppUtils.isNotBlank(verificationCode).not()) {
      findViewById<TextInputLayout>(R.id.codeInputLayout).error = getString(R.string.val_verification_code)
      return false
    } else {
      return true
    }
  }

  private fun submitConfirmation() {
    if (validateCodeInput()) {
      // The device id is read from preferences, so it must have been saved under that key
      // beforehand.
      val params = HashMap<String, String>().apply {
        put("verification_code", verificationCode)
        put("mobile_number", mobileNumber)
        put("device_unique_id", getDeviceImei())
      }

      ApiRequestTask(
          this, "https://api.telecom-app.example/v1/mobile/confirm?language=${LocaleUtils.getLanguageIndex(
          this
      )}", params, true
      ).startRequest()
    }
  }

  private fun getDeviceImei(): String {
    return PrefStore.getString(this, "MOBILE_IMEI_VERIFY_MOBILE_KEY")
  }

  private fun onHelpClicked(activity: VerifyVerificationCodeActivity, view: View) {
    DialogHelper.showTypedDialog(
        "DIALOG_TYPE_NEED_HELP", this, null, HelpTextResolver.getHelpText(
        this@VerifyVerificationCodeActivity, "confirm_verification_code"
    )
    )
  }

  private fun onBackClicked(activity: VerifyVerificationCodeActivity, view: View) {
    this@VerifyVerificationCodeActivity.finish()
  }

  private fun onResendClicked(activity: VerifyVerificationCodeActivity, view: View) {
    requestVerificationCode()
  }

  /**
   * The request code 3434 passed here is what `onResult` uses to send the answer to
   * `handleVerifyResponse`.
   */
  private fun requestVerificationCode() {
    val params = HashMap<String, String>().apply {
      put("mobile_number", mobileNumber)
      put("device_unique_id", getDeviceImei())
      put("device_os", "android")
    }

    ApiRequestTask(
        this, "https://api.telecom-app.example/v1/mobile/verify?language=${LocaleUtils.getLanguageIndex(
        this
    )}", params, 3434, true
    ).startRequest()
  }

  private fun observeFormState() {
    // The observer of an earlier attempt goes first, so each result is handled once.
    getMobileNumberViewModel().formState.removeObservers(this)
    getMobileNumberViewModel().formState.observe(this, Observer {
      onFormStateChanged(this, it)
    })
  }

  private fun onFormStateChanged(activity: VerifyVerificationCodeActivity, state: FormState?) {
    // The success result is used as dialog text, so it is cast to `String`. Closing the dialog
    // finishes the screen, and for type 1 the new number is also saved to preferences first.
    if (state is FormSuccess<*>) {
      if (verificationType == 1) {
        PrefStore.putString(this, "MOBILE_NUMBER_VERIFY_MOBILE_KEY", mobileNumber)
      }
      showSuccessDialog(this, state.result as String) {
        finish()
      }
    } else if (state is FormError) {
      if (state.failure is ResponseFailure) {
        showErrorDialog(this, state.failure.error.message) {}
      } else {
        Toast.makeText(this, R.string.internet_error, Toast.LENGTH_LONG).show()
      }
    }
  }

  companion object OtpMessageParser {
    // Drops the 12-character trailer and keeps the trimmed text after the last ':'
    private fun extractOtp(message: String): String {
      // For example, "Code: 123456" followed by 12 trailing characters is cut to "Code: 123456",
      // split into "Code" and " 123456", and trimmed to "123456". `dropLastWhile` removes empty
      // trailing pieces, so a colon right before the trailer still yields the code. A message
      // shorter than 12 characters makes `substring` throw.
      return message.substring(0, message.length - 12)
          .split(":".toRegex())
          .dropLastWhile { it.isEmpty() }
          .last()
          .trim { it <= ' ' }
    }
  }
}

/*
 * Collects a new mobile number, checks it locally and asks UpdateMobileNumberViewModel to update
 * either a service's number or the profile number. The intent extras decide the mode. When an
 * account-params map arrives, the number is added to it and sent with the service id; otherwise
 * only the number is sent. The view model's formState LiveData drives the screen. Loading shows a
 * progress dialog, success returns RESULT_OK and opens VerifyVerificationCodeActivity with the
 * request id and the same extras, and errors show a dialog or a toast.
 */
package com.veldeno.ui.update_mobile_number

import android.app.Activity
import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.veldeno.R
import com.veldeno.base.BaseAppCompatActivity
import com.veldeno.shared.failure.ResponseFailure
import com.veldeno.shared.state.FormError
import com.veldeno.shared.state.FormLoading
import com.veldeno.shared.state.FormState
import com.veldeno.shared.state.FormSuccess
import com.veldeno.ui.validate_verification_code.VerifyVerificationCodeActivity
import com.veldeno.util.DialogHelper
import com.veldeno.util.HelpTextResolver
import com.veldeno.util.getStringSafe
import com.veldeno.util.hasText
import com.veldeno.util.isMinTenChars
import com.veldeno.util.onTextChanged
import com.veldeno.util.setOnSubmitListener
import com.veldeno.util.showErrorDialog
import com.veldeno.util.showKeyboard
import org.jetbrains.anko.indeterminateProgressDialog
import org.jetbrains.anko.startActivity
import org.koin.androidx.viewmodel.ext.android.getViewModel

class UpdateMobileNumberActivity: BaseAppCompatActivity()
{
    /**
     * [serviceId] and [accountParams] are available to indicate if the mobile number change
     * is for a profile number or service number
     */
    var serviceId = ""
    /**
     * Stays null when the extra is absent, which selects the profile-number path in
     * submitMobileNumber.
     */
    var accountParams: HashMap<String, String>? = null
    /**
     * Holds the number as last submitted, so the success handler forwards that value rather than
     * rereading the field.
     */
    private var mobileNumber = ""

    private var progressDialog: ProgressDialog? = null

    /**
     * Resolved through Koin on first access, which happens in onCreate when formState is observed.
     */
    val viewModel: UpdateMobileNumberViewModel by lazy {
        getViewModel(
            UpdateMobileNumberViewModel::class
        )
    }


    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_verify_mobile)

        intent.extras?.let {
            serviceId = it.getString("EXTRA_SERVICE_ID_KEY", "")
            accountParams = it.getSerializable("EXTRA_ACCOUNT_PARAMS_KEY") as HashMap<String, String>?
        }
        setupListeners()
        // Starts the Play services SMS Retriever as soon as the screen opens, before any number is
        // submitted.
        startSmsRetriever()

        findViewById<TextInputEditText>(R.id.etMobileNumber).requestFocus()
        showKeyboard(this, findViewById<TextInputEditText>(R.id.etMobileNumber))

        viewModel.formState.observe(this, this::observeFormState)
    }

    private fun observeFormState(formState: FormState)
    {
        // Every state other than FormLoading dismisses the dialog, so both success and error clear
        // it.
        if (formState is FormLoading)
        {
            progressDialog = indeterminateProgressDialog(getString(R.string.please_wait))
        } else
        {
            progressDialog?.dismiss()
        }
        if (formState is FormSuccess<*>)
        {
            setResult(Activity.RESULT_OK, Intent())
            finish()

            // accountParams is copied in after request_id, so a request_id key in it would win.
            // After a service submit, the map also carries mobile_number.
            val params = hashMapOf<String, String>()
            params["request_id"] = "${formState.result}"
            accountParams?.let { params.putAll(it) }

            // The verification type is passed on from this activity's own intent and defaults to 0
            // when absent.
            startActivity<VerifyVerificationCodeActivity>(
                Pair("EXTRA_VERIFICATION_TYPE_KEY", intent.getIntExtra(
                    "EXTRA_VERIFICATION_TYPE_KEY", 0)),
                Pair("EXTRA_ACCOUNT_PARAMS_KEY", params),
                Pair("EXTRA_SERVICE_ID_KEY", serviceId),
                Pair("EXTRA_MOBILE_PHONE", mobileNumber)
            )
        } else if (formState is FormError)
        {
            // Server failures show the message from the response. Every other failure shows the
            // internet error toast.
            if (formState.failure is ResponseFailure)
                showErrorDialog(this, formState.failure.error.message) {}
            else
            {
                Toast.makeText(this, R.string.internet_error, Toast.LENGTH_LONG).show()
            }
        }
    }

    private fun setupListeners()
    {
        findViewById<TextView>(R.id.tvNeedHelp).setOnClickListener {
            onNeedHelpClicked(it)
        }

        findViewById<TextView>(R.id.tvSubmit).setOnClickListener {
            onSubmitClicked(it)
        }

        // Typing clears the error shown by validateMobileNumber.
        findViewById<TextInputEditText>(R.id.etMobileNumber).onTextChanged {
            findViewById<TextInputLayout>(R.id.tilMobileNumber).isErrorEnabled = false
        }

        // The keyboard's submit action and the submit button both run the same submission.
        findViewById<TextInputEditText>(R.id.etMobileNumber).setOnSubmitListener {
            submitMobileNumber()
        }
    }

    private fun onNeedHelpClicked(view: View)
    {
        // The help text is looked up under this screen's key and shown in the need-help dialog.
        val helpText = HelpTextResolver.getHelpText(this, "enter_mobile_number")
        DialogHelper.showTypedDialog("DIALOG_TYPE_NEED_HELP", this, null, helpText)
    }

    private fun onSubmitClicked(view: View)
    {
        submitMobileNumber()
    }

    private fun startSmsRetriever()
    {
        SmsRetriever.getClient(this).startSmsRetriever()
    }

    /**
     * Validates the entered [mobileNumber] and asks the view model to update
     * the service number when [accountParams] are set, otherwise the profile number
     */
    private fun submitMobileNumber()
    {
        mobileNumber = findViewById<TextInputEditText>(R.id.etMobileNumber).text.toString()
        if (validateMobileNumber(mobileNumber))
        {
            accountParams?.let {
                // Writing into accountParams means the map keeps mobile_number for later submits
                // and for the params forwarded on success.
                accountParams!!["mobile_number"] = mobileNumber

                viewModel.updateServiceMobileNumber(serviceId, it)
            } ?: run {
                viewModel.updateProfileMobileNumber(mobileNumber)
            }
        }
    }

    /**
     * Returns true if mobile number field has valid mobile number
     */
    private fun validateMobileNumber(mobileNumber: String): Boolean
    {
        // The checks run in order and stop at the first failure, each setting its own error text
        // and the error logo. Example: "0812345678" passes the first two checks if isMinTenChars
        // accepts it, then fails on the missing "09" prefix.
        if (!mobileNumber.hasText())
        {
            findViewById<TextInputLayout>(R.id.tilMobileNumber).error = this.getStringSafe(R.string.val_mobile_blank)
            findViewById<ImageView>(R.id.ivMobileLogo).setImageResource(R.drawable.enter_number_error)
            return false
        } else if (!mobileNumber.isMinTenChars())
        {
            findViewById<TextInputLayout>(R.id.tilMobileNumber).error = this.getStringSafe(R.string.val_mobile_number_not_valid)
            findViewById<ImageView>(R.id.ivMobileLogo).setImageResource(R.drawable.enter_number_error)
            return false
        } else if (!mobileNumber.startsWith("09"))
        {
            findViewById<TextInputLayout>(R.id.tilMobileNumber).error = this.getStringSafe(R.string.val_mobile_number_prefix_error)
            findViewById<ImageView>(R.id.ivMobileLogo).setImageResource(R.drawable.enter_number_error)
            return false
        }
        // Only a passing number restores the normal logo, replacing any earlier error image.
        findViewById<ImageView>(R.id.ivMobileLogo).setImageResource(R.drawable.mobile_logo)
        return true
    }
}

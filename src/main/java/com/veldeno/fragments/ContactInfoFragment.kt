/*
 * Shows and edits the contact details of one account service, chosen by the "id" argument. On
 * start it hides the tab layout, reads the stored account service for its login values, and sends
 * a GET whose reply (task 111) fills the name, email, mobile and fixed phone fields. Email and
 * fixed phone are edited in place: the pencil icon enables a field, and a second tap or the
 * keyboard's Done validates it and POSTs only that value with the login values (task 222). The
 * cross icon puts the last saved value back. The mobile number is changed in a separate activity,
 * after which the details are loaded again.
 */
package com.veldeno.fragments

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import com.veldeno.MainActivity
import com.veldeno.R
import com.veldeno.base.BaseFragment
import com.veldeno.cache.AccountServiceDao
import com.veldeno.listener.DialogDismissListener
import com.veldeno.listener.ResponseListener
import com.veldeno.model.AccountService
import com.veldeno.model.ResponseBase
import com.veldeno.ui.update_mobile_number.UpdateMobileNumberActivity
import com.veldeno.util.ApiRequestTask
import com.veldeno.util.AppUtils
import com.veldeno.util.DialogHelper
import com.veldeno.util.LocaleUtils
import com.veldeno.util.hideKeyboard
import com.veldeno.util.onTextChanged
import com.veldeno.util.showKeyboard
import kotlinx.android.synthetic.main.fragment_contact_info.*
import org.jetbrains.anko.alert
import org.jetbrains.anko.intentFor
import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener
import java.util.HashMap

class ContactInfoFragment : BaseFragment<Any>(), View.OnClickListener, TextView.OnEditorActionListener,
        ResponseListener, DialogDismissListener {

    /**
     * Null when the arguments carry no "id"; it is used as it stands in the DAO lookup and both
     * request URLs.
     */
    private var serviceId: String? = null
    private var firstName: String? = null
    private var lastName: String? = null
    /**
     * The last values the server returned or accepted; the cross buttons and failed updates put
     * email and homePhoneNumber back into the fields.
     */
    private var email: String? = null
    private var mobilePhoneNumber: String? = null
    private var homePhoneNumber: String? = null
    /**
     * True while the matching field is enabled for input; decides whether a pencil tap starts or
     * finishes editing.
     */
    private var isEmailEditing = false
    private var isPhoneEditing = false
    /**
     * Set in initViews before any request is sent; read when building the mobile number intent and
     * when opening the PIN update screen.
     */
    private lateinit var accountServiceModel: AccountService
    /**
     * Login values copied from the stored account service; each stays empty when the stored value
     * is blank, and buildUpdateParams sends them with every update.
     */
    private var username = ""
    private var servicePassword = ""
    private var servicePin = ""
    private var serviceType = ""

    /**[Override Methods]*/

    override fun getLayoutId(): Int = R.layout.fragment_contact_info


    /**
     * serviceId must be read before initViews, which uses it for the lookup and the first request.
     */
    override fun onFragmentReady(savedInstance: Bundle?) {

        arguments?.let {
            if (it.containsKey("id")) {
                serviceId = it.getString("id")
            }
        }
        initViews()
    }

    /**
     * Task codes 111 and 222 match the GET in loadContactInfo and the POST in updateContact; a
     * null result or any other code is ignored.
     */
    override fun onTaskCompleted(result: ResponseBase?, taskCode: Int) {

        result?.let {

            when (taskCode) {

                111 -> {
                    when (result.status) {

                        200 -> {

                            val response = result.result
                            if (!TextUtils.isEmpty(response)) {
                                try {
                                    // Only a top-level JSON object is parsed; an array or plain
                                    // value leaves the fields as they were.
                                    if (JSONTokener(response).nextValue() is JSONObject) {
                                        JSONObject(response).apply {
                                            // getString throws JSONException on a missing key, so
                                            // values read before that key keep their new values
                                            // while populateFields is skipped.
                                            firstName = getString("first_name")
                                            lastName = getString("last_name")
                                            email = getString("email")
                                            mobilePhoneNumber = getString("mobile_phone_number")
                                            homePhoneNumber = getString("home_phone_number")
                                        }
                                        populateFields()
                                    }
                                } catch (e: JSONException) {
                                    e.printStackTrace()
                                }
                            }
                        }
                        else -> {
                        }
                    }
                }
                222 -> {
                    when (result.status) {
                        200 -> {
                            Log.d("AAAa", "onTaskCompleted: "+result.result)
                            // The saved values are the ones the cross buttons restore.
                            email = etEmail.text.toString()
                            homePhoneNumber = etFixedPhone.text.toString()
                        }
                        else -> {
                            // An INVALID_LOGIN error code (any case) offers to update the login;
                            // the dialog source "update_now" must match the check in
                            // onDismissedSource, or the button does nothing. Any other error is
                            // shown as it is. Either way the fields show the saved values again.
                            if(result.error.code.equals("INVALID_LOGIN",true))
                                DialogHelper.showUpdatePinWarningDialog(activity,AppUtils.getDrawableCompat(activity,R.drawable.error_logo),resources.getString(R.string.dialog_error_title),this,result.error.message+"\n"+resources.getString(R.string.update_service_pin), true,true,resources.getString(R.string.update_now), resources.getString(R.string.cancel_text),"update_now")
                            else
                                DialogHelper.showTypedDialogSafely("DIALOG_TYPE_ERROR", activity, this, result.error.message)
                            etEmail.setText(email)
                            etFixedPhone.setText(homePhoneNumber)
                        }
                    }
                }
            }
        }
    }

    /**
     * Either an Enter key event or the Done action ends editing of that field and sends its value;
     * returning false lets the default editor handling also run.
     */
    override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {

        if (event?.keyCode == KeyEvent.KEYCODE_ENTER || actionId == EditorInfo.IME_ACTION_DONE) {
            when (v.id) {
                R.id.etEmail -> {
                    finishEmailEditing(true)
                }
                R.id.etFixedPhone -> {
                    finishPhoneEditing(true)
                }
            }
        }
        return false
    }

    override fun onClick(view: View) {

        when (view.id) {

            // Leaves edit mode without sending a request, then restores the saved number.
            R.id.imgPhonecross -> {
                finishPhoneEditing(false)
                etFixedPhone.setText(homePhoneNumber)
            }
            R.id.imgEmail -> {

                // First tap swaps the icon to the confirm image, shows the cross and unlocks the
                // field; a tap while editing confirms, as Done does.
                if (!isEmailEditing) {
                    isEmailEditing = true
                    imgEmail.setImageDrawable(AppUtils.getDrawableCompat(activity, R.drawable.right_edit))
                    imgemailcross.visibility = View.VISIBLE
                    setFieldEditable(etEmail, true)
                } else {
                    finishEmailEditing(true)
                }
            }
            R.id.imgemailcross -> {
                finishEmailEditing(false)
                etEmail.setText(email)
            }
            R.id.imgPhone -> {

                if (!isPhoneEditing) {
                    isPhoneEditing = true

                    imgPhone.setImageDrawable(AppUtils.getDrawableCompat(activity, R.drawable.right_edit))
                    imgPhonecross.visibility = View.VISIBLE
                    setFieldEditable(etFixedPhone, true)
                } else {
                    finishPhoneEditing(true)
                }
            }
            R.id.ivBack -> activity?.onBackPressed()
        }
    }

    /**
     * Pairs with initViews, which hid the tab layout; the cast assumes the host activity is
     * MainActivity.
     */
    override fun onDestroy() {

        super.onDestroy()
        (activity as MainActivity).setTabLayoutVisible(true)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        super.onActivityResult(requestCode, resultCode, data)

        // 1324 is the request code used in showChangeNumberWarning; only RESULT_OK reloads, so
        // backing out of that screen leaves the fields as they are.
        if (requestCode == 1324) {

            if (resultCode == Activity.RESULT_OK) {

                /**Reload the data.*/
                loadContactInfo()
            }
        }
    }

    override fun onDismissed(isClick: Boolean) {

    }

    override fun onDismissedSourceWithPreviousDialogSource(isClick: Boolean, source: String, previousScreenSource: String) {

    }

    override fun onDismissedSource(isClick: Boolean, source: String) {

        // Only a button click on the dialog opened with source "update_now" navigates; the stored
        // account service goes to UpdateAccountPinPasswordFragment as the "accountServiceModel"
        // parcelable.
        if (isClick) {
            if (source.equals("update_now",true)) {
                var bundle = Bundle()
                bundle.putParcelable("accountServiceModel",accountServiceModel)
                (activity as MainActivity).replaceFragment(UpdateAccountPinPasswordFragment(),true,true,false,true, UpdateAccountPinPasswordFragment::class.java.simpleName, bundle)

            }
        }
    }

    /**[Custom Methods]*/

    private fun initViews() {

        (activity as MainActivity).setTabLayoutVisible(false)
        ivNotification.visibility = View.GONE
        ivBack.setOnClickListener(this)
        // The mobile number is not edited in this screen; tapping its edit view asks for
        // confirmation first.
        editMobile.setOnClickListener {
            showChangeNumberWarning()
        }
        imgEmail.setOnClickListener(this)
        imgemailcross.setOnClickListener(this)
        imgPhone.setOnClickListener(this)
        imgPhonecross.setOnClickListener(this)
        tvTitle.text = getString(R.string.contact_information)

        // Must run before loadContactInfo and any update, because buildUpdateParams reads the
        // login values copied below.
        accountServiceModel = AccountServiceDao().findById(serviceId)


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

        // Any text change clears the error that validateMobile or validateEmail set on the layout.
        etEmail.onTextChanged { til_email.isErrorEnabled = false }
        etFixedPhone.onTextChanged { til_fixed_phone.isErrorEnabled = false }


        etFixedPhone.setOnEditorActionListener(this)
        etEmail.setOnEditorActionListener(this)

        loadContactInfo()
    }

    /**
     * With isUpdatePhone false no request is sent. The UI leaves edit mode in both cases, also
     * when validation fails and nothing is sent; the error text then stays until the text changes.
     */
    private fun finishPhoneEditing(isUpdatePhone: Boolean) {

        if (isUpdatePhone) {
            updateChanges(isEmail = false, isPhone = true)
        }

        imgPhone.setImageDrawable(AppUtils.getDrawableCompat(activity, R.drawable.edit))
        imgPhonecross.visibility = View.GONE
        isPhoneEditing = false
        setFieldEditable(etFixedPhone, false)
    }

    /**
     * Same steps as finishPhoneEditing, applied to the email field and its icons.
     */
    private fun finishEmailEditing(isUpdateEmail: Boolean) {

        if (isUpdateEmail) {
            updateChanges(isEmail = true, isPhone = false)
        }

        imgEmail.setImageDrawable(AppUtils.getDrawableCompat(activity, R.drawable.edit))
        imgemailcross.visibility = View.GONE
        isEmailEditing = false
        setFieldEditable(etEmail, false)
    }

    /**
     * Writes the cached server values into all five fields, including the read-only name, last
     * name and mobile fields.
     */
    private fun populateFields() {

        et_name.setText(firstName)
        etEmail.setText(email)
        et_mobile.setText(mobilePhoneNumber)
        et_lastname.setText(lastName)
        etFixedPhone.setText(homePhoneNumber)
    }

    /**
     * The language index from LocaleUtils is added as a query parameter, and params stay empty for
     * this GET. The reply arrives in onTaskCompleted as task 111.
     */
    private fun loadContactInfo() {

        val params = HashMap<String, String>()
        val url =
                "https://api.provider.example/v1/account/services/" + serviceId + "/contacts" + "?language=" + LocaleUtils.getLanguageIndex(
                        context
                )

        ApiRequestTask(this, url, params, "GET", 111, ApiRequestTask.getBearerToken(context!!), true).startRequest()
    }

    /**
     * Sends whichever of the two values is non-blank together with the login values; the reply
     * comes back as task 222.
     */
    private fun updateContact(phoneChanges: String?, emailChanges: String?) {

        val params = buildUpdateParams(phoneChanges, emailChanges)
        val url =
                "https://api.provider.example/v1/account/services/" + serviceId + "/contacts" + "?language=" + LocaleUtils.getLanguageIndex(
                        context
                )

        ApiRequestTask(this, url, params, "POST", 222, ApiRequestTask.getBearerToken(activity!!), true).startRequest()
    }

    /**
     * Enabling focuses the field, moves the cursor after the current text and opens the keyboard;
     * disabling hides the keyboard.
     */
    private fun setFieldEditable(editText: EditText, enable: Boolean) {

        if (enable) {
            editText.isEnabled = true
            editText.requestFocus()
            editText.setSelection(editText.text.length)//moving cursor to end
            showKeyboard(editText)
        } else {
            editText.isEnabled = false
            hideKeyboard()
        }
    }

    /**
     * Checks run in order and only the first failure sets its message on the fixed phone layout.
     * For example "0812345678" passes the blank check and, if AppUtils accepts its length, fails
     * on the prefix because it does not start with "09".
     */
    private fun validateMobile(mobileNumber: String): Boolean {

        return when {
            AppUtils.isNotBlank(mobileNumber).not() -> {
                til_fixed_phone.error = getString(R.string.val_mobile_blank)
                false
            }
            AppUtils.isMinNineChars(mobileNumber).not() -> {
                til_fixed_phone.error = getString(R.string.val_mobile_number_not_valid)
                false
            }
            mobileNumber.startsWith("09").not() -> {
                til_fixed_phone.error = getString(R.string.val_mobile_number_prefix_error)
                false
            }
            else -> true
        }
    }

    /**
     * Blank input gets its own message before the format check runs; errors go to the email
     * layout.
     */
    private fun validateEmail(emailChanges: String): Boolean {

        return when {
            AppUtils.isNotBlank(emailChanges).not() -> {

                til_email.error = getString(R.string.val_email_address)
                false
            }
            AppUtils.isValidEmail(emailChanges).not() -> {

                til_email.error = getString(R.string.val_email_address_not_valid)
                false
            }
            else -> {
                true
            }
        }
    }

    /**
     * Both texts are read but at most one value is sent: the phone when isPhone is set, otherwise
     * the email when isEmail is set. Failed validation sends nothing.
     */
    private fun updateChanges(isEmail: Boolean, isPhone: Boolean) {

        val emailChanges = etEmail.text.toString()
        val phoneChanges = etFixedPhone.text.toString()

        if (isPhone) {

            if (validateMobile(phoneChanges)) {
                updateContact(phoneChanges, null)
            }
        } else if (isEmail) {

            if (validateEmail(emailChanges)) {
                updateContact(null, emailChanges)
            }
        }
    }

    private fun showChangeNumberWarning() {

        // On Yes, starts UpdateMobileNumberActivity with verification type 2, the service id and
        // the login parameters built with no phone or email, and waits for request code 1324 in
        // onActivityResult.
        requireActivity().alert {
            title = getString(R.string.notice)
            message = getString(R.string.change_service_account_number_warning)

            negativeButton(android.R.string.cancel) { }
            positiveButton(android.R.string.yes) {
                startActivityForResult(requireActivity().intentFor<UpdateMobileNumberActivity>(
                        "EXTRA_VERIFICATION_TYPE_KEY" to 2,
                        "EXTRA_SERVICE_ID_KEY" to accountServiceModel.id,
                        "EXTRA_ACCOUNT_PARAMS_KEY" to buildUpdateParams(null, null)),
                        1324)
            }

        }.show()
    }

    /**
     * Builds the POST body. Example: phone "021234567", no email, blank password, service type
     * "10", PIN "1234", username "abc" gives home_phone_number=021234567, password="", pin="",
     * lte_pin=1234, username="", number=abc.
     */
    private fun buildUpdateParams(
            phoneChanges: String?, emailChanges: String?
    ): HashMap<String, String> {

        var params = hashMapOf<String, String>()
        if (AppUtils.isNotBlank(phoneChanges)) {
            params["home_phone_number"] = phoneChanges!!
        }
        if (AppUtils.isNotBlank(emailChanges)) {
            params["email"] = emailChanges!!
        }
        // The password key is sent every time, as an empty string when none is stored.
        if (AppUtils.isNotBlank(servicePassword)) {
            params["password"] = servicePassword
        } else {
            params["password"] = ""
        }
        // Type "10" sends the PIN as lte_pin and any other type as pin, with the other key set
        // empty; a blank PIN adds neither key.
        if (serviceType.equals("10", true)) {
            if (AppUtils.isNotBlank(servicePin)) {
                params["pin"] = ""
                params["lte_pin"] = servicePin
            }
        } else {
            if (AppUtils.isNotBlank(servicePin)) {
                params["pin"] = servicePin
                params["lte_pin"] = ""
            }
        }
        // Types "9" and "10" send the username as number and other types as username, again with
        // the other key empty; a blank username adds neither key.
        if (serviceType.equals("9", true) || serviceType.equals("10", true)) {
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

        return params
    }
}

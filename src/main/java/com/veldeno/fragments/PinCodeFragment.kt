/*
 * Lets the user change the PIN code of one stored account service, validating input on screen,
 * sending the change to the server and, when no response arrives, offering to send it by SMS
 * instead. onActivityCreated reads the service id from the arguments, then setupViews loads the
 * service record from AccountServiceDao, caches its credentials and wires up error clearing and
 * focus-loss validation. A tap on save, or Enter or Done on the confirm field, runs submit, which
 * validates and then calls requestPinChange to post the form with request code 111. onResponse
 * saves the new PIN locally and shows a success dialog, or shows an error dialog, and
 * onDismissedSource acts on those dialogs by going back or opening
 * UpdateAccountPinPasswordFragment. accountService, oldPinCode and newPinCode are shared across
 * these steps, so setupViews must run before any response or dialog callback arrives.
 */
package com.veldeno.fragments

import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.google.android.material.textfield.TextInputLayout
import com.veldeno.R
import com.veldeno.cache.AccountServiceDao
import com.veldeno.listener.DialogDismissListener
import com.veldeno.listener.ResponseListener
import com.veldeno.model.AccountService
import com.veldeno.model.ResponseBase
import com.veldeno.util.ApiRequestTask
import com.veldeno.util.AppUtils
import com.veldeno.util.DialogHelper
import com.veldeno.util.LocaleUtils
import com.veldeno.util.hideKeyboard
import com.veldeno.util.isSmsEnabled
import com.veldeno.util.showErrorDialog
import com.veldeno.util.showSmsNotEnabledDialog
import com.veldeno.util.showUseSmsDialog

class PinCodeFragment : BaseFragment(), View.OnClickListener, ResponseListener,
    TextView.OnEditorActionListener, DialogDismissListener {
    /**
     * Taken from the "id" argument and stays null when there is no bundle or no such key; it is
     * passed unchanged to the DAO lookup and into the request path.
     */
    private var serviceId: String? = null
    /**
     * Both PIN fields are overwritten on every submit and read later by requestPinChange and the
     * SMS fallback, so they always hold the text from the latest save attempt.
     */
    private var oldPinCode = ""
    private var newPinCode = ""
    /**
     * These four keep their empty default unless the stored service value is non-blank;
     * requestPinChange chooses its form keys from them.
     */
    private var serviceUsername = ""
    private var servicePassword = ""
    private var servicePin = ""
    private var serviceType = ""
    /**
     * Assigned only in setupViews; onResponse and onDismissedSource read it, so they depend on
     * setupViews having run first.
     */
    private lateinit var accountService: AccountService
    private var accountServiceDao: AccountServiceDao? = null
    /**
     * Tag passed to the update-PIN warning dialog and matched again in onDismissedSource to tell
     * that dialog apart from the success dialog.
     */
    private val updateNowSource = "update_now"

    /**
     * Clears a field's error as soon as its text changes, so a message set by submit or a focus
     * validator goes away while the user types. The layout must be non-null or the first keystroke
     * throws.
     */
    private class ErrorClearWatcher(private val layout: TextInputLayout?) : TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            layout!!.isErrorEnabled = false
        }

        override fun afterTextChanged(s: Editable) {}
    }

    override fun onDestroy() {
        super.onDestroy()
        // Restores the main header that setupViews hides while this screen is shown.
        mainActivity.setMainHeaderVisible(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_pin_code, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Keeps the inflated view in the rootView property inherited from BaseFragment.
        rootView = view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val bundle = this.arguments
        if (bundle != null) {
            if (bundle.containsKey("id")) {
                serviceId = bundle.getString("id")
            }
        }
        // Runs after the view exists, so the requireView lookups in setupViews succeed, and after
        // serviceId is read, which the DAO lookup needs.
        setupViews()

    }

    override fun onClick(v: View) {
        // Only the back icon and the save text register this fragment as click listener, both in
        // headerSet.
        when (v.id) {
            R.id.ivAccountBack -> {
                AppUtils.hideKeyboard(activity)
                mainActivity.onBackPressed()
            }
            R.id.txtSave -> {
                submit()
            }
        }
    }

    /**
     * Validates the three fields in a fixed order and stops at the first failure, so only one
     * error shows per attempt. For example, old "12" with a blank new PIN only marks the old field
     * as too short; old "1234", new "5678" and confirm "5679" passes every length check and lands
     * on the mismatch error on the confirm field. Only when all checks pass is the request sent.
     */
    private fun submit() {
        AppUtils.hideKeyboard(activity)
        val oldPinEditText = requireView().findViewById<EditText?>(R.id.etOldPin)!!
        oldPinCode = oldPinEditText.text.toString()
        val newPinEditText = requireView().findViewById<EditText?>(R.id.etNewPin)!!
        newPinCode = newPinEditText.text.toString()
        val confirmPinEditText = requireView().findViewById<EditText?>(R.id.etConfirmPin)!!
        val confirmPinCode = confirmPinEditText.text.toString()
        when {
            !AppUtils.isNotBlank(oldPinCode) -> {
                val oldPinTextInputLayout = requireView().findViewById<TextInputLayout>(
                    R.id.etOldPinTextInputLayout
                )
                oldPinTextInputLayout.error = AppUtils.getStringSafe(activity, R.string.val_old_pincode)
            }
            !AppUtils.isMinFourChars(oldPinCode) -> {
                val oldPinTextInputLayout = requireView().findViewById<TextInputLayout>(
                    R.id.etOldPinTextInputLayout
                )
                oldPinTextInputLayout.error = AppUtils.getStringSafe(activity, R.string.val_old_pincode_4_char)
            }
            !AppUtils.isNotBlank(newPinCode) -> {
                val newPinTextInputLayout = requireView().findViewById<TextInputLayout>(
                    R.id.etNewPinTextInputLayout
                )
                newPinTextInputLayout.error = AppUtils.getStringSafe(activity, R.string.val_new_pin)
            }
            !AppUtils.isMinFourChars(newPinCode) -> {
                val newPinTextInputLayout = requireView().findViewById<TextInputLayout>(
                    R.id.etNewPinTextInputLayout
                )
                newPinTextInputLayout.error = AppUtils.getStringSafe(activity, R.string.val_new_pin_at_least_4_char)
            }
            !AppUtils.isNotBlank(confirmPinCode) -> {
                val confirmPinTextInputLayout = requireView().findViewById<TextInputLayout>(
                    R.id.etConfirmPinTextInputLayout
                )
                confirmPinTextInputLayout.error = AppUtils.getStringSafe(activity, R.string.val_confirm_pin)
            }
            !AppUtils.isMinFourChars(confirmPinCode) -> {
                val confirmPinTextInputLayout = requireView().findViewById<TextInputLayout>(
                    R.id.etConfirmPinTextInputLayout
                )
                confirmPinTextInputLayout.error = AppUtils.getStringSafe(activity, R.string.val_confirm_pin_at_least_4_char)
            }
            // The comparison ignores case, so "abcd" and "ABCD" count as matching.
            !newPinCode.equals(confirmPinCode, ignoreCase = true) -> {
                val confirmPinTextInputLayout = requireView().findViewById<TextInputLayout>(
                    R.id.etConfirmPinTextInputLayout
                )
                confirmPinTextInputLayout.error = AppUtils.getStringSafe(activity, R.string.val_pin_match)
            }
            else -> {
                requestPinChange()
            }
        }
    }

    fun setupViews() {
        mainActivity.setMainHeaderVisible(false)
        headerSet()
        bindErrorClearing(
            requireView().findViewById(R.id.etOldPin),
            requireView().findViewById(R.id.etOldPinTextInputLayout)
        )
        bindErrorClearing(
            requireView().findViewById(R.id.etNewPin),
            requireView().findViewById(R.id.etNewPinTextInputLayout)
        )
        bindErrorClearing(
            requireView().findViewById(R.id.etConfirmPin),
            requireView().findViewById(R.id.etConfirmPinTextInputLayout)
        )
        accountServiceDao = AccountServiceDao()
        // The returned record becomes the non-null accountService used for the request, the local
        // save and the update screen.
        accountService = accountServiceDao!!.getSingleServiceDetail(serviceId)
        if (AppUtils.isNotBlank(accountService.username)) {
            serviceUsername = accountService.username
        }
        if (AppUtils.isNotBlank(accountService.servicePassword)) {
            servicePassword = accountService.servicePassword
        }
        if (AppUtils.isNotBlank(accountService.service_type)) {
            serviceType = accountService.service_type
        }
        if (AppUtils.isNotBlank(accountService.service_pin)) {
            servicePin = accountService.service_pin
        }
        // Focus-loss checks give feedback before save is tapped; they only set errors and never
        // clear them, leaving that to ErrorClearWatcher.
        requireView().findViewById<EditText>(R.id.etOldPin).onFocusChangeListener = View.OnFocusChangeListener { view, hasFocus ->
            if (!hasFocus) {
                validateOldPin((view as EditText).text)
            }
        }

        requireView().findViewById<EditText>(R.id.etNewPin).onFocusChangeListener = View.OnFocusChangeListener { view, hasFocus ->
            if (!hasFocus) {
                validateNewPin((view as EditText).text)
            }
        }

        requireView().findViewById<EditText>(R.id.etConfirmPin).onFocusChangeListener = View.OnFocusChangeListener { view, hasFocus ->
            if (!hasFocus) {
                validateConfirmPin((view as EditText).text)
            }
        }
    }

    /**
     * Trims characters up to and including space before checking. Blank text gets the required
     * message, non-blank text shorter than the minimum gets the length message, and valid text
     * changes nothing.
     */
    private fun validateOldPin(editable: Editable) {
        if (AppUtils.isNotBlank(editable.toString().trim { it <= ' ' })) {
            if (!AppUtils.isMinFourChars(editable.toString().trim { it <= ' ' })) {
                val oldPinTextInputLayout = requireView().findViewById<TextInputLayout?>(
                    R.id.etOldPinTextInputLayout
                )

                oldPinTextInputLayout!!.error = AppUtils.getStringSafe(activity, R.string.val_old_pincode_4_char)

            }
        } else {
            val oldPinTextInputLayout = requireView().findViewById<TextInputLayout?>(
                R.id.etOldPinTextInputLayout
            )

            oldPinTextInputLayout!!.error = AppUtils.getStringSafe(activity, R.string.val_old_pincode)
        }
    }

    /**
     * Same checks as validateOldPin for the new field; each return is already the last step of its
     * branch, so the outcome is identical.
     */
    private fun validateNewPin(editable: Editable) {
        if (AppUtils.isNotBlank(editable.toString().trim { it <= ' ' })) {
            if (!AppUtils.isMinFourChars(editable.toString().trim { it <= ' ' })) {
                val newPinTextInputLayout = requireView().findViewById<TextInputLayout?>(
                    R.id.etNewPinTextInputLayout
                )

                newPinTextInputLayout!!.error = AppUtils.getStringSafe(activity, R.string.val_new_pin_at_least_4_char)

                return
            }
        } else {
            val newPinTextInputLayout = requireView().findViewById<TextInputLayout?>(
                R.id.etNewPinTextInputLayout
            )

            newPinTextInputLayout!!.error = AppUtils.getStringSafe(activity, R.string.val_new_pin)

            return
        }
    }

    /**
     * Compares against the current text of the new-PIN field rather than newPinCode, because
     * submit may not have run yet. For example, new "1234" and confirm "1243" pass the length
     * check and get the mismatch error.
     */
    private fun validateConfirmPin(editable: Editable) {
        val newPin = requireView().findViewById<EditText?>(R.id.etNewPin)!!
            .text
            .toString()
        if (AppUtils.isNotBlank(editable.toString().trim { it <= ' ' })) {
            if (!AppUtils.isMinFourChars(editable.toString().trim { it <= ' ' })) {
                val confirmPinTextInputLayout = requireView().findViewById<TextInputLayout?>(
                    R.id.etConfirmPinTextInputLayout
                )

                confirmPinTextInputLayout!!.error = AppUtils.getStringSafe(activity, R.string.val_confirm_pin_at_least_4_char)

                return
            } else if (!newPin.equals(editable.toString(), ignoreCase = true)) {
                val confirmPinTextInputLayout = requireView().findViewById<TextInputLayout?>(
                    R.id.etConfirmPinTextInputLayout
                )

                confirmPinTextInputLayout!!.error = AppUtils.getStringSafe(activity, R.string.val_pin_match)

                return
            }
        } else {
            val confirmPinTextInputLayout = requireView().findViewById<TextInputLayout?>(
                R.id.etConfirmPinTextInputLayout
            )

            confirmPinTextInputLayout!!.error = AppUtils.getStringSafe(activity, R.string.val_confirm_pin)

            return
        }
    }

    private fun headerSet() {
        // The back icon is made visible and both it and the save text send their clicks to
        // onClick.
        requireView().findViewById<ImageView>(R.id.ivAccountBack).visibility = View.VISIBLE
        requireView().findViewById<ImageView>(R.id.ivAccountBack).setOnClickListener(this)

        val saveText = requireView().findViewById<TextView>(R.id.txtSave)
        saveText.setOnClickListener(this)

        val headerTitle = requireView().findViewById<TextView>(R.id.txtDashboardHeaderText)
        headerTitle.text = getString(R.string.pin_code)

        // Hide search icon
        requireView().findViewById<ImageView>(R.id.ivMainSearch).visibility = View.GONE
    }

    /**
     * Builds the form for the PIN change. "password" is always present and is empty when no
     * password is stored. For service type "10" the stored PIN goes under "lte_pin" with "pin"
     * empty, and for any other type the reverse; a blank stored PIN adds neither key. For types
     * "9" and "10" the username goes under "number" with "username" empty, otherwise the reverse;
     * a blank username adds neither key.
     */
    private fun requestPinChange() {
        val hashMap = HashMap<String, String>()
        hashMap["old_pin_code"] = oldPinCode
        hashMap["new_pin_code"] = newPinCode

        //Check to push password param to the service
        if (AppUtils.isNotBlank(servicePassword)) {
            hashMap["password"] = servicePassword
        } else {
            hashMap["password"] = ""
        }

        //Check to push pin or LTE pin
        if (serviceType.equals("10", ignoreCase = true)) {
            if (AppUtils.isNotBlank(servicePin)) {
                hashMap["pin"] = ""
                hashMap["lte_pin"] = servicePin
            }
        } else {
            if (AppUtils.isNotBlank(servicePin)) {
                hashMap["pin"] = servicePin
                hashMap["lte_pin"] = ""
            }
        }

        //push username as the number for service types 9 and 10.
        if (serviceType.equals("9", ignoreCase = true) || serviceType.equals(
                "10",
                ignoreCase = true
            )
        ) {
            if (AppUtils.isNotBlank(serviceUsername)) {
                hashMap["username"] = ""
                hashMap["number"] = serviceUsername
            }
        } else {
            if (AppUtils.isNotBlank(serviceUsername)) {
                hashMap["username"] = serviceUsername
                hashMap["number"] = ""
            }
        }

        // The path carries serviceId and a language index taken from LocaleUtils.
        val url = "https://api.example/v1/account/services/$serviceId/change-pincode?language=${LocaleUtils.getLanguageIndex(mainActivity)}"

        // Request code 111 is passed back to onResponse to pick the branch that handles this call;
        // activity!! throws if the fragment is no longer attached.
        ApiRequestTask(this, url, hashMap, "POST", 111, ApiRequestTask.getBearerToken(activity!!), true).startRequest()
    }

    /**
     * editText must be non-null. Every bound field routes editor actions here, but onEditorAction
     * submits only for the confirm field.
     */
    private fun bindErrorClearing(editText: EditText?, layout: TextInputLayout?) {
        // Each call adds its own watcher bound to the matching layout, so every field clears only
        // its own error.
        editText!!.addTextChangedListener(ErrorClearWatcher(layout))
        editText.setOnEditorActionListener(this)
    }

    override fun onEditorAction(tv: TextView, actionId: Int, event: KeyEvent?): Boolean {
        // Accepts either an Enter key-down from a hardware keyboard or the IME Done action.
        // Returning false leaves the event unconsumed, so default editor handling still runs.
        if ((event != null && event.keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_DOWN) || actionId == EditorInfo.IME_ACTION_DONE) {
            if (tv.id == R.id.etConfirmPin) {
                submit()
            }
        }
        return false
    }

    /**
     * A null response means the request got no usable reply and leads to the SMS fallback. For
     * request 111, success requires status 200 and a non-empty result; status 200 with an empty
     * result does nothing at all.
     */
    override fun onResponse(response: ResponseBase?, requestCode: Int) {
        if (response != null) {
            when (requestCode) {
                111 -> {
                    if (response.status != null && response.status == 200) {
                        if (!TextUtils.isEmpty(response.result)) {
                            val newPinEditText = requireView().findViewById<EditText?>(R.id.etNewPin)
                            // Stores the trimmed text of the new-PIN field as the service PIN and
                            // saves the record, so the local copy matches the server after the
                            // change.
                            accountService.service_pin = newPinEditText!!.text.toString().trim { it <= ' ' }
                            accountServiceDao!!.save(accountService)
                            // Tagged "IS_SUCCESS_CHANGE" so that onDismissedSource can go back
                            // when the user confirms.
                            DialogHelper.showTwoButtonDialog(activity, AppUtils.getDrawableCompat(activity, R.drawable.success_operationcompleted_logo), getString(R.string.dialog_success_title), this, getString(R.string.pincode_chnage_successfully), false, true, getString(
                                R.string.ok_capital), null, "IS_SUCCESS_CHANGE")
                        }
                    } else {
                        // Hides the keyboard so the error dialog is not covered.
                        hideKeyboard(this)
                        // An error code of INVALID_LOGIN, compared ignoring case, gets a dialog
                        // that appends the update-PIN hint to the server message and offers to
                        // update the stored credentials; any other code shows the server message
                        // with no follow-up.
                        if (response.error.code.equals("INVALID_LOGIN", ignoreCase = true)) {
                            DialogHelper.showUpdatePinWarningDialog(activity, AppUtils.getDrawableCompat(activity, R.drawable.error_logo), getString(R.string.dialog_error_title), this, "${response.error.message}\n${getString(R.string.update_service_pin)}", true, true, getString(R.string.update_now), getString(R.string.cancel_text), updateNowSource)
                        } else {
                            //Fallback for other errors
                            showErrorDialog(this, response.error.message, EmptyAction)
                        }
                    }
                }
            }
        } else {
            //No response: offer sending the change by SMS if SMS is enabled
            if (isSmsEnabled(this)) {
                // The callback gets whether the user accepted; declining sends nothing.
                showUseSmsDialog(this, object : (Boolean) -> Unit {
                    override fun invoke(accepted: Boolean) {
                        if (accepted) {
                            // Joins a fixed leading field, the service's SMS account id, the old
                            // PIN and the new PIN with '#', using the values from the latest
                            // submit.
                            val smsContent = "4#${accountService.smsAccountId}#$oldPinCode#$newPinCode"
                            AppUtils.shareViaSms(mainActivity, smsContent)
                        }
                    }
                })
            } else {
                // With SMS disabled the user is only told so; the no-op callback ignores the
                // answer.
                showSmsNotEnabledDialog(this, EmptyBooleanAction)
            }
        }
    }

    /**
     * Only confirmed dismissals act, and sources are compared ignoring case. The success tag goes
     * back to the previous screen; the update tag opens UpdateAccountPinPasswordFragment with the
     * service record stored as a parcelable under "accountServiceModel".
     */
    override fun onDismissedSource(confirmed: Boolean, source: String) {
        //Change Pin Success Dialog
        if (confirmed) {
            if (source.equals("IS_SUCCESS_CHANGE", ignoreCase = true)) {
                //Go back now
                mainActivity.onBackPressed()
            } else if (source.equals(updateNowSource, ignoreCase = true)) {
                val bundle = Bundle()
                bundle.putParcelable("accountServiceModel", accountService)
                mainActivity.openFragment(UpdateAccountPinPasswordFragment(), true, true, false, true, UpdateAccountPinPasswordFragment::class.java.simpleName, bundle)
            }
        }
    }

    /**
     * No-op callback for the plain error dialog, where nothing follows dismissal.
     */
    private object EmptyAction : () -> Unit {
        override fun invoke() {

        }
    }

    /**
     * No-op callback for the SMS-disabled dialog, which ignores the user's answer.
     */
    private object EmptyBooleanAction : (Boolean) -> Unit {
        override fun invoke(accepted: Boolean) {

        }
    }

    companion object {}

    /**
     * Required by DialogDismissListener; dismissals reported without a source have no effect here.
     */
    override fun onDismissed(confirmed: Boolean) {

    }

    /**
     * Also required by DialogDismissListener and left empty, so dismissals reported with a
     * previous screen source are ignored.
     */
    override fun onDismissedSourceWithPreviousDialogSource(
        confirmed: Boolean,
        source: String,
        previousScreenSource: String
    ) {

    }
}

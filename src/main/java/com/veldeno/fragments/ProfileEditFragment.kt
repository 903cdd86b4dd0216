/*
 * Shows the user's profile and lets them edit the first name, last name and email in place, while
 * the mobile number is changed in a separate activity. Profile values are cached in PrefStore
 * under the PROFILE_* keys. When the screen opens, the fields are filled from that cache if a
 * first name is stored; otherwise a GET with request code 111 fetches the account, and its JSON is
 * written to the cache and then copied into the fields. Each field switches between a locked state
 * and an editing state through its edit icon and a cross that reverts the text. A commit sends a
 * POST with request code 222 that carries only that field, and pendingFieldIndex records which
 * field it was so a failure can clear it. Both requests report back through onApiResponse, which
 * branches on the request code.
 */
package com.veldeno.fragments

import android.app.Activity
import android.content.Intent
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import com.google.android.material.textfield.TextInputLayout
import com.veldeno.MainActivity
import com.veldeno.R
import com.veldeno.base.BaseFragment
import com.veldeno.listener.ResponseListener
import com.veldeno.model.ResponseBase
import com.veldeno.ui.update_mobile_number.UpdateMobileNumberActivity
import com.veldeno.util.ApiRequestTask
import com.veldeno.util.AppUtils
import com.veldeno.util.LogUtils
import com.veldeno.util.PrefStore
import com.veldeno.util.hideKeyboard
import com.veldeno.util.onTextChanged
import com.veldeno.util.showErrorDialog
import com.veldeno.util.showKeyboard
import com.veldeno.util.verifyFingerprintOrPasscode
import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener

/**
 * Serves as its own click, editor-action and API-response listener, so every callback dispatches
 * on a view id or a request code.
 */
class ProfileEditFragment : BaseFragment<Any>(), View.OnClickListener, ResponseListener,
    TextView.OnEditorActionListener {

    /**
     * These mirror the values last written to the cache: they come from the fetch response, or
     * from the on-screen fields after a successful update.
     */
    private var mobileNumber: String = ""
    private var firstName: String = ""
    private var lastName: String = ""
    private var email: String = ""
    private var signupType: String = ""
    /**
     * Records which field the in-flight update belongs to (0 first name, 1 last name, 2 email) and
     * starts at -1. It is read only when an update fails, to clear that field.
     */
    private var pendingFieldIndex = -1
    /**
     * Each flag decides whether a tap on that field's icon starts editing or commits it; only the
     * matching finish method clears it.
     */
    private var isFirstNameEditing: Boolean = false
    private var isLastNameEditing: Boolean = false
    private var isEmailEditing: Boolean = false

    override fun getLayoutId(): Int = R.layout.fragment_profile

    override fun onFragmentReady(savedInstance: Bundle?) {
        super.onFragmentReady(savedInstance)
        initComponents()
    }


    /**
     * Uses requireView, which throws if the view does not exist, so this must run after the layout
     * is inflated, as onFragmentReady does.
     */
    internal fun initComponents() {
        requireView().findViewById<ImageView>(R.id.imgfnmcross)!!.setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.imglnmcross)!!.setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.imgemailcross)!!.setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.imgfnm)!!.setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.imglnm)!!.setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.imgEmail)!!.setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.imgEmail)!!.setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.ivBack)!!.setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.ivSetting)!!.setOnClickListener(this)

        // The mobile button has its own lambda rather than the shared onClick, so that the
        // verification step runs before the update activity opens.
        requireView().findViewById<ImageView>(R.id.btnEditMobile)!!.setOnClickListener {
            onMobileEditClick()
        }

        val tvTitle = requireView().findViewById<TextView>(R.id.tvTitle)
        tvTitle!!.text = getString(R.string.edit_profile)
        requireView().findViewById<ImageView>(R.id.ivSetting)!!.setVisibility(View.GONE)

        // Runs after the view exists, since tintProgressBar looks up the bar through view.
        tintProgressBar()

        // A stored first name is the only test for whether the cache is used. If it is blank, the
        // fields are filled later from the fetch response instead.
        val oldPrefsFnm = PrefStore.getPref(activity, "PROFILE_FNM_KEY")
        if (AppUtils.isNotBlank(oldPrefsFnm)) {
            loadProfileIntoFields()
        } else {
            fetchAccount()
        }


        // Typing in a field clears any validation error that validateFirstName or validateLastName
        // placed on its layout.
        requireView().findViewById<EditText>(R.id.etFName)!!.onTextChanged {
            requireView().findViewById<TextInputLayout>(R.id.tilFName)!!.isErrorEnabled = false
        }
        requireView().findViewById<EditText>(R.id.etLName)!!.onTextChanged {
            requireView().findViewById<TextInputLayout>(R.id.tilLName)!!.isErrorEnabled = false
        }
        requireView().findViewById<EditText>(R.id.etEmail)!!.onTextChanged {
            requireView().findViewById<TextInputLayout>(R.id.tilEmail)!!.isErrorEnabled = false
        }
        // Enter and the IME done action on these fields are routed to onEditorAction.
        requireView().findViewById<EditText>(R.id.etFName)!!.setOnEditorActionListener(this)
        requireView().findViewById<EditText>(R.id.etLName)!!.setOnEditorActionListener(this)
        requireView().findViewById<EditText>(R.id.etEmail)!!.setOnEditorActionListener(this)

    }

    /**
     * Request codes 111 (fetchAccount) and 222 (updateAccount) are handled; a response with any
     * other code is ignored.
     */
    override fun onApiResponse(response: ResponseBase?, requestCode: Int) {
        when (requestCode) {
            111 ->
            {
                // Only fetchAccount shows the progress bar, so it is hidden only in this branch,
                // whatever the outcome.
                hideProgressBar()
                if (response != null) {

                    when {
                        response.status == 200 -> {
                            val strJsonData = response.result
                            if (!TextUtils.isEmpty(strJsonData)) {
                                try {
                                    // Peeks at the top-level JSON value first, so a result that is
                                    // an array or a bare string is skipped silently instead of
                                    // throwing in the JSONObject constructor.
                                    val objData = JSONTokener(strJsonData).nextValue()
                                    if (objData is JSONObject) {
                                        val result = JSONObject(strJsonData)
                                        LogUtils.log(result.toString())
                                        // getString throws JSONException when a key is missing.
                                        // For example, a result without "email" still assigns
                                        // mobileNumber, firstName and lastName, then jumps to the
                                        // catch, so nothing is saved or shown.
                                        mobileNumber =
                                            result.getString("mobile_number")
                                        firstName = result.getString("firstname")
                                        lastName = result.getString("lastname")
                                        email = result.getString("email")
                                        signupType =
                                            result.getString("signup_type")

                                        // savePreferences skips blank values, so an empty field in
                                        // the response keeps the previously cached value.
                                        savePreferences(
                                            mobileNumber,
                                            firstName,
                                            lastName,
                                            email,
                                            signupType
                                        )

                                        loadProfileIntoFields()
                                    }
                                } catch (e: JSONException) {
                                    e.printStackTrace()
                                }

                            }

                        }
                        else -> {
                            // A non-200 fetch shows the server's error message and leaves the
                            // fields as they are.
                            hideKeyboard(this)
                            showErrorDialog(this, response.error.message) {}
                        }
                    }
                }
            }

            222 ->
            {
                if (response != null) {
                    when {
                        response.status == 200 -> {
                            // On success the cache is rebuilt from the text now on screen for all
                            // four fields, not just the one that changed.
                            val statusMessage = response.message
                            Toast.makeText(requireActivity(), statusMessage, Toast.LENGTH_LONG).show()
                            mobileNumber = requireView().findViewById<EditText>(R.id.etMobile)!!.text.toString()
                            firstName = requireView().findViewById<EditText>(R.id.etFName)!!.text.toString()
                            lastName = requireView().findViewById<EditText>(R.id.etLName)!!.text.toString()
                            email = requireView().findViewById<EditText>(R.id.etEmail)!!.text.toString()
                            // Requires a signup type already cached by an earlier fetch; a null
                            // from getPref throws here.
                            signupType = PrefStore.getPref(activity, "PROFILE_SIGNUP_TYPE_KEY")!!
                            savePreferences(mobileNumber, firstName, lastName, email, signupType)
                        }
                        else -> {
                            hideKeyboard(this)
                            showErrorDialog(this, response.error.message) {}
                            // A rejected update clears the field it was for. For example, with
                            // pendingFieldIndex 1 the last-name field is emptied, while the cached
                            // last name stays as it was.
                            when (pendingFieldIndex) {
                                0 -> requireView().findViewById<EditText>(R.id.etFName)!!.setText("")
                                1 -> requireView().findViewById<EditText>(R.id.etLName)!!.setText("")
                                2 -> requireView().findViewById<EditText>(R.id.etEmail)!!.setText("")
                            }
                        }
                    }
                } else {
                    // A null response is treated as a connection failure. The fields are reloaded
                    // from the cache, which replaces the edit that was not saved.
                    Toast.makeText(context, R.string.internet_error, Toast.LENGTH_SHORT).show()
                    loadProfileIntoFields()
                }
            }
            else -> {
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 6516 matches the request code used in onMobileEditClick. Only a successful result
        // re-fetches, which refreshes the cached mobile number.
        if (requestCode == 6516 && resultCode == Activity.RESULT_OK) {//refresh after mobile update success
            fetchAccount()
        }
    }

    private fun showProgressBar() {
        // The safe call makes this a no-op once the view is gone, which matters because responses
        // can arrive after the view is destroyed.
        view?.findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.VISIBLE
    }

    private fun hideProgressBar() {
        view?.findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.ivBack -> {
                hideKeyboard(this)
                activity?.onBackPressed()
            }
            R.id.ivSetting -> {
                (activity as MainActivity).replaceFragment(
                    ProfileSettingFragment(),
                    true,
                    true,
                    false,
                    true,
                    ProfileSettingFragment::class.java.simpleName,
                    null
                )
            }
            // The cross cancels without sending anything, locks the field, and then puts the
            // cached value back, discarding what was typed.
            R.id.imgfnmcross -> {
                finishFirstNameEdit(false)
                val prefsFnm =
                    PrefStore.getPref(activity, "PROFILE_FNM_KEY")
                requireView().findViewById<EditText>(R.id.etFName)!!.setText(prefsFnm)
            }
            R.id.imglnmcross -> {
                finishLastNameEdit(false)
                val prefsLnm =
                    PrefStore.getPref(activity, "PROFILE_LNM_KEY")
                requireView().findViewById<EditText>(R.id.etLName)!!.setText(prefsLnm)
            }
            R.id.imgemailcross -> {
                finishEmailEdit(false)
                val prefsEmail =
                    PrefStore.getPref(activity, "PROFILE_EMAIL_KEY")
                requireView().findViewById<EditText>(R.id.etEmail)!!.setText(prefsEmail)
            }

            // The first tap unlocks the field and turns the icon into a tick with a cross beside
            // it. The second tap validates the trimmed text and commits.
            R.id.imgfnm -> {
                if (!isFirstNameEditing) {
                    //Turn into tick mode, allow editing
                    isFirstNameEditing = true
                    requireView().findViewById<ImageView>(R.id.imgfnm)!!.setImageDrawable(
                        AppUtils.getDrawableCompat(
                            activity,
                            R.drawable.right_edit
                        )
                    )
                    requireView().findViewById<ImageView>(R.id.imgfnmcross)!!.visibility =
                        View.VISIBLE
                    requireView().findViewById<EditText>(R.id.etFName)!!.apply {
                        setFieldEditable(this, true)
                    }
                } else {
                    //Commit to Update Profile data
                    val trimmedFirstName = requireView().findViewById<EditText>(R.id.etFName)!!.text.toString().trim { it <= ' ' }
                    if (validateFirstName(trimmedFirstName)) {
                        finishFirstNameEdit(true)
                    } else {
                        // Invalid input leaves the field unlocked with its error shown; only the
                        // keyboard is dismissed.
                        hideKeyboard(this)
                    }
                }
            }
            // Same two-tap flow as the first name, applied to the last-name views.
            R.id.imglnm -> {
                if (!isLastNameEditing) {
                    //Turn into tick mode, allow editing
                    isLastNameEditing = true
                    requireView().findViewById<ImageView>(R.id.imglnm)!!.setImageDrawable(
                        AppUtils.getDrawableCompat(
                            activity,
                            R.drawable.right_edit
                        )
                    )
                    requireView().findViewById<ImageView>(R.id.imglnmcross)!!.visibility =
                        View.VISIBLE
                    requireView().findViewById<EditText>(R.id.etLName)!!.apply {
                        setFieldEditable(this, true)
                    }
                } else {
                    //Commit to Update Profile data
                    val trimmedLastName = requireView().findViewById<EditText>(R.id.etLName)!!.text.toString().trim { it <= ' ' }
                    if (validateLastName(trimmedLastName)) {
                        finishLastNameEdit(true)
                    } else {
                        hideKeyboard(this)
                    }
                }
            }
            R.id.imgEmail -> {
                if (!isEmailEditing) {
                    //Turn into tick mode, allow editing
                    isEmailEditing = true
                    requireView().findViewById<ImageView>(R.id.imgEmail)!!.setImageDrawable(
                        AppUtils.getDrawableCompat(
                            activity,
                            R.drawable.right_edit
                        )
                    )
                    requireView().findViewById<ImageView>(R.id.imgemailcross)!!.visibility =
                        View.VISIBLE
                    requireView().findViewById<EditText>(R.id.etEmail)!!.apply {
                        setFieldEditable(this, true)
                    }
                } else {
                    // The email commit has no check at this point; saveChangedFields sends the
                    // text as typed.
                    finishEmailEdit(true)
                }
            }
        }
    }

    override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
        // && binds tighter than ||, so this fires on an Enter key event or on the IME done action,
        // whether or not an event is present.
        if (event != null && event.keyCode == KeyEvent.KEYCODE_ENTER || actionId == EditorInfo.IME_ACTION_DONE) {
            when (v.id) {
                R.id.etFName -> {
                    val trimmedFirstName = requireView().findViewById<EditText>(R.id.etFName)!!.text.toString().trim { it <= ' ' }
                    if (validateFirstName(trimmedFirstName)) {
                        finishFirstNameEdit(true)
                    }
                }
                R.id.etLName -> {
                    val trimmedLastName = requireView().findViewById<EditText>(R.id.etLName)!!.text.toString().trim { it <= ' ' }
                    if (validateLastName(trimmedLastName)) {
                        finishLastNameEdit(true)
                    }
                }
                R.id.etEmail -> {
                    val trimmedEmail = requireView().findViewById<EditText>(R.id.etEmail)!!.text.toString().trim { it <= ' ' }
                    if (validateLastName(trimmedEmail)) {
                        finishEmailEdit(true)
                    }
                }
            }
        }
        // Returning false leaves the event to the default handling after a commit attempt; on
        // invalid input the field stays unlocked.
        return false
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Draws the indeterminate spinner in white. Below API 21 it tints a DrawableCompat wrapper and
     * unwraps it back; from API 21 up it applies an SRC_IN color filter. The context!! requires
     * the fragment to be attached.
     */
    private fun tintProgressBar() {
        val progressBar: ProgressBar? = view?.findViewById(R.id.progressBar)
        progressBar?.let {
            if (Build.VERSION.SDK_INT < 21) {
                var wrapDrawable: Drawable =
                    DrawableCompat.wrap(it.indeterminateDrawable)
                DrawableCompat.setTint(wrapDrawable, ContextCompat.getColor(context!!, android.R.color.white))
                it.indeterminateDrawable = DrawableCompat.unwrap(wrapDrawable)
            } else {
                it.indeterminateDrawable.setColorFilter(
                    ContextCompat.getColor(
                        context!!,
                        android.R.color.white
                    ), PorterDuff.Mode.SRC_IN
                )
            }
        }

    }

    /**
     * When AppUtils.isNotBlank rejects the name, an error is set on tilFName and false is
     * returned. The text watcher from initComponents clears that error on the next edit.
     */
    private fun validateFirstName(firstName: String): Boolean {
        if (!AppUtils.isNotBlank(firstName)) {
            requireView().findViewById<TextInputLayout>(R.id.tilFName)!!.error =
                AppUtils.getStringSafe(
                    activity,
                    R.string.val_first_name
                )
            return false
        }
        return true
    }

    /**
     * Same rule as validateFirstName, with the error placed on tilLName.
     */
    private fun validateLastName(lastName: String): Boolean {
        if (!AppUtils.isNotBlank(lastName)) {
            requireView().findViewById<TextInputLayout>(R.id.tilLName)!!.error =
                AppUtils.getStringSafe(
                    activity,
                    R.string.val_last_name
                )
            return false
        }
        return true
    }

    /**
     * Copies the four cached values into their fields. The safe calls make it a no-op when the
     * view has already been destroyed, for example when a late response arrives.
     */
    private fun loadProfileIntoFields() {
        val prefsFnm =
            PrefStore.getPref(activity, "PROFILE_FNM_KEY")
        val prefsLnm =
            PrefStore.getPref(activity, "PROFILE_LNM_KEY")
        val prefsEmail =
            PrefStore.getPref(activity, "PROFILE_EMAIL_KEY")
        val prefsMobile =
            PrefStore.getPref(activity, "PROFILE_MOBILE_KEY")
        view?.findViewById<EditText>(R.id.etFName)?.setText(prefsFnm)
        view?.findViewById<EditText>(R.id.etLName)?.setText(prefsLnm)
        view?.findViewById<EditText>(R.id.etEmail)?.setText(prefsEmail)
        view?.findViewById<EditText>(R.id.etMobile)?.setText(prefsMobile)

    }

    /**
     * When saving, the update request is started before the field is locked. The field returns to
     * its locked state whatever the request's outcome, which is later handled in onApiResponse.
     */
    private fun finishEmailEdit(saveChanges: Boolean) {
        if (saveChanges) {
            saveChangedFields(false, false, true)
        }
        requireView().findViewById<ImageView>(R.id.imgEmail)!!.setImageDrawable(
            AppUtils.getDrawableCompat(
                activity,
                R.drawable.edit
            )
        )
        requireView().findViewById<ImageView>(R.id.imgemailcross)!!.visibility = View.GONE
        isEmailEditing = false
        requireView().findViewById<EditText>(R.id.etEmail)!!.apply {
            setFieldEditable(this, false)
        }
    }

    /**
     * Same sequence as finishEmailEdit for the first name; passing false, as the cross does, only
     * locks the field.
     */
    private fun finishFirstNameEdit(saveChanges: Boolean) {
        if (saveChanges) {
            saveChangedFields(true, false, false)
        }

        requireView().findViewById<ImageView>(R.id.imgfnm)!!.setImageDrawable(
            AppUtils.getDrawableCompat(
                activity,
                R.drawable.edit
            )
        )
        requireView().findViewById<ImageView>(R.id.imgfnmcross)!!.visibility = View.GONE
        isFirstNameEditing = false
        requireView().findViewById<EditText>(R.id.etFName)!!.apply {
            setFieldEditable(this, false)
        }
    }

    /**
     * Same sequence as finishEmailEdit for the last name.
     */
    private fun finishLastNameEdit(saveChanges: Boolean) {
        if (saveChanges) {
            saveChangedFields(false, true, false)
        }
        requireView().findViewById<ImageView>(R.id.imglnm)!!.setImageDrawable(
            AppUtils.getDrawableCompat(
                activity,
                R.drawable.edit
            )
        )
        requireView().findViewById<ImageView>(R.id.imglnmcross)!!.visibility = View.GONE
        isLastNameEditing = false
        requireView().findViewById<EditText>(R.id.etLName)!!.apply {
            setFieldEditable(this, false)
        }
    }

    /**
     * The EditText's enabled state is the lock. Unlocking focuses the field, puts the cursor after
     * its last character (setSelection(length)) and opens the keyboard; locking hides the
     * keyboard.
     */
    private fun setFieldEditable(et: EditText, isEditable: Boolean) {
        if (isEditable) {
            et.isEnabled = true
            et.requestFocus()
            et.setSelection(et.text.length)
            this.showKeyboard(et)
        } else {
            et.isEnabled = false
            hideKeyboard(this)
        }
    }

    /**
     * Each value is written only if it is not blank. For example, if lnm is empty, PROFILE_LNM_KEY
     * keeps its old value while the other keys are updated.
     */
    private fun savePreferences(
        mobile: String, fnm: String, lnm: String,
        email: String, signupType: String
    ) {
        if (AppUtils.isNotBlank(mobile)) {
            PrefStore.setPref(activity, "PROFILE_MOBILE_KEY", mobile)
        }
        if (AppUtils.isNotBlank(fnm)) {
            PrefStore.setPref(activity, "PROFILE_FNM_KEY", fnm)
        }
        if (AppUtils.isNotBlank(lnm)) {
            PrefStore.setPref(activity, "PROFILE_LNM_KEY", lnm)
        }
        if (AppUtils.isNotBlank(email)) {
            PrefStore.setPref(activity, "PROFILE_EMAIL_KEY", email)
        }
        if (AppUtils.isNotBlank(signupType)) {
            PrefStore.setPref(
                activity,
                "PROFILE_SIGNUP_TYPE_KEY",
                signupType
            )
        }
    }

    /**
     * The flags are checked in the order first name, last name, email, and the first true flag
     * wins, so one request carries at most one field. Names are validated again here; email is
     * not.
     */
    private fun saveChangedFields(isFnm: Boolean, isLnm: Boolean, isEmail: Boolean) {
        //Commit to Update Profile data
        val newFnm = requireView().findViewById<EditText>(R.id.etFName)!!.text.toString()
        val newLnm = requireView().findViewById<EditText>(R.id.etLName)!!.text.toString()
        val newEmail = requireView().findViewById<EditText>(R.id.etEmail)!!.text.toString()

        if (isFnm) {
            if (validateFirstName(newFnm)) {
                // Set before the request starts, so the failure branch for code 222 knows which
                // field to clear.
                pendingFieldIndex = 0
                updateAccount(newFnm, null, null)
            }
        } else if (isLnm) {
            if (validateLastName(newLnm)) {
                pendingFieldIndex = 1
                updateAccount(null, newLnm, null)
            }
        } else if (isEmail) {
            pendingFieldIndex = 2
            updateAccount(null, null, newEmail)
        }

    }

    /**
     * Sends a GET with no parameters and a bearer token; request code 111 routes the reply to the
     * fetch branch of onApiResponse. The activity must be attached and a token must exist, or the
     * !! throws.
     */
    private fun fetchAccount() {
        showProgressBar()
        val mapApi: Map<String, String> = HashMap()
        val token = ApiRequestTask.getBearerToken(activity!!)!!
        val taskApi = ApiRequestTask(
            this,
            "https://api.provider.example/v1/account",
            mapApi,
            "GET",
            111,
            token, false
        )
        taskApi.startRequest()
    }

    /**
     * The body holds only the fields that were passed. Names are included only when not blank,
     * while email is included whenever it is non-null, even if empty. For example,
     * updateAccount(null, "abc", null) sends just lastname=abc with request code 222.
     */
    private fun updateAccount(fnm: String?, lnm: String?, email: String?) {
        val mapApi: MutableMap<String, String> = HashMap()
        if (AppUtils.isNotBlank(fnm)) {
            mapApi["firstname"] = fnm!!
        }
        if (AppUtils.isNotBlank(lnm)) {
            mapApi["lastname"] = lnm!!
        }
        if (email != null) {
            mapApi["email"] = email
        }

        var token = ApiRequestTask.getBearerToken(activity!!)!!
        val taskApi = ApiRequestTask(
            this,
            "https://api.provider.example/v1/account",
            mapApi,
            "POST",
            222,
            token, true
        )
        taskApi.startRequest()
    }

    /**
     * A true result from the verification callback opens the mobile update activity with request
     * code 6516, and onActivityResult re-fetches the profile after it succeeds. A false result
     * does nothing.
     */
    private fun onMobileEditClick() {
        verifyFingerprintOrPasscode(this) { isChangeMobile ->
            if (isChangeMobile) {
                val intentUpdateMobile = Intent(context, UpdateMobileNumberActivity::class.java)
                intentUpdateMobile.putExtra(
                    "EXTRA_VERIFICATION_TYPE_KEY",
                    1
                )
                startActivityForResult(intentUpdateMobile, 6516)

            }
        }
    }

}

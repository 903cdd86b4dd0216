/*
 * Extension helpers for activities, fragments, views and edit texts. They cover
 * fingerprint-or-passcode verification, canned warning, error and success dialogs, keyboard
 * control, visibility toggles, local broadcasts, Glide and text-watch callbacks. Most fragment
 * variants forward to the host activity. Some do this by casting to AppCompatActivity, which fails
 * when the fragment is detached, and others use requireActivity. Verification begins in
 * verifyFingerprintOrPasscode, which reads a stored preference to choose between
 * startFingerprintScan and requestPassCode. The fingerprint path falls back to the passcode when
 * the sensor is unavailable or when the user picks the passcode from the scan dialog.
 */
package com.veldeno.util

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.drawable.Drawable
import android.os.Handler
import android.text.Editable
import android.text.Spanned
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatEditText
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.veldeno.R
import com.veldeno.WelcomeActivity
import com.veldeno.util.AppUtils.getDrawableCompat
import com.veldeno.listener.FingerprintResultListener
import com.veldeno.listener.DialogCheckListener
import com.veldeno.listener.DialogDismissListener
import com.veldeno.listener.FingerprintListener

fun AppCompatActivity.verifyFingerprintOrPasscode(onResult: (Boolean) -> Unit) {
    // The stored value is compared without regard to case against a fixed string. Any other stored
    // value sends the user to the passcode dialog.
    if (lttStr("PROFILE_SETTING_FINGERPRINT_KEY")
            .equals("PROFILE_SETTING_FINGERPRINT_SUCCESS_VALUE", true)
    ) {
        startFingerprintScan(onResult)
        // This return stops the passcode dialog from opening as well.
        return
    }
    requestPassCode(onResult)
}

fun Fragment.verifyFingerprintOrPasscode(onResult: (Boolean) -> Unit) {
    (activity as AppCompatActivity).verifyFingerprintOrPasscode(onResult)
}

/**
 * Opens the passcode dialog with a close button. A normal outcome is passed to onResult, but the
 * forgot-passcode source starts a reset confirmation instead, and onResult is not called on that
 * path.
 */
fun AppCompatActivity.requestPassCode(onResult: (Boolean) -> Unit) {
    DialogHelper.showPasscodeDialog(
        mContext = this,
        enterPassCodeScreen = "",
        callBack = object : DialogCheckListener {
            override fun onPasscodeResult(result: Boolean, source: String?) {
                // On the forgot path, the result flag is ignored and only the source is checked
                // against DialogHelper's constant.
                if (source == DialogHelper.FORGOT_PASSCODE_SOURCE) {
                    DialogHelper.twoButtonDialog(
                        context = this@requestPassCode,
                        image = getDrawableCompat(this@requestPassCode, R.drawable.reset_logo),
                        headerText = getString(R.string.warning),
                        listener = LambdaDismissListener { confirmed ->
                            if (confirmed) {
                                // After the user confirms the reset, a completion dialog is shown.
                                // Navigation happens only if that dialog reports true.
                                AppUtils.showSuccessDialog(this@requestPassCode, LambdaDismissListener { completed ->
                                    if (completed) {
                                        val intent = Intent(this@requestPassCode, WelcomeActivity::class.java)
                                        // NEW_TASK together with CLEAR_TASK removes every activity
                                        // in the current task. Back therefore cannot return to
                                        // this activity or anything beneath it.
                                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                                        startActivity(intent)
                                        overridePendingTransition(R.anim.slide_in, R.anim.slide_out)
                                    }
                                }, "OPERATION_COMPLETED")
                            }
                        },
                        message = getString(R.string.reset_are_you_text),
                        showCancel = true,
                        showOk = true,
                        okText = getString(R.string.yes),
                        cancelText = getString(R.string.cancel_text),
                        source = "Forgot_Pass_dialog_reset"
                    )
                } else {
                    onResult(result)
                }
            }
        },
        closeButtonStatus = true
    )
}

fun Fragment.postDelayed(run: () -> Unit) {
    // The no-argument Handler binds to the calling thread's Looper, so this must be called on a
    // thread that has one. The 10 ms delay defers run until after the current message. The
    // fragment's state is not checked when run fires.
    Handler().postDelayed({ run() }, 10L)
}

fun View.showView() {
    visibility = View.VISIBLE
}

fun View.setViewVisible(visible: Boolean) {
    // False uses GONE, so the view also takes no layout space.
    visibility = if (visible) View.VISIBLE else View.GONE
}

/**
 * Shows the error-type dialog with source as its message text. onDismiss fires from the one- and
 * two-argument callbacks, while the three-argument callback does nothing.
 */
fun AppCompatActivity.showErrorDialog(source: String?, onDismiss: () -> Unit) {
    DialogHelper.showTypedDialog(
        dialogType = "DIALOG_TYPE_ERROR",
        mContext = this,
        dialogDismissListener = object : DialogDismissListener {
            override fun onDismissed(result: Boolean) {
                onDismiss()
            }

            override fun onDismissedSource(result: Boolean, source: String?) {
                onDismiss()
            }

            override fun onDismissedSourceWithPreviousDialogSource(
                result: Boolean,
                source: String?,
                previousDialogSource: String?
            ) {
            }
        },
        message = source
    )
}

fun Fragment.showErrorDialog(source: String?, onDismiss: () -> Unit) {
    // A detached fragment skips the dialog here, unlike the variants that cast activity directly.
    if (activity != null) {
        (activity as AppCompatActivity).showErrorDialog(source, onDismiss)
    }
}

fun AppCompatActivity.showKeyboard(view: View?) {
    // Falls back to the focused view when view is null; with neither, nothing happens. Any
    // exception is printed rather than rethrown.
    try {
        (view ?: currentFocus)?.let {
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.showSoftInput(it, InputMethodManager.SHOW_IMPLICIT)
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }
}

fun Fragment.showKeyboard(view: View?) {
    (activity as AppCompatActivity).showKeyboard(view)
}

fun Activity.showSmsNotEnabledDialog(onDismiss: (Boolean) -> Unit) {
    // A dialog with only an OK button. onDismiss receives whatever result DialogHelper reports
    // from any of the three callbacks.
    DialogHelper.twoButtonDialog(
        context = this,
        image = ContextCompat.getDrawable(this, R.drawable.warning),
        headerText = getString(R.string.warning),
        listener = LambdaDismissListener(onDismiss),
        message = getString(R.string.sms_not_enable),
        showCancel = false,
        showOk = true,
        okText = getString(R.string.ok_capital),
        cancelText = null,
        source = ""
    )
}

fun Fragment.showSmsNotEnabledDialog(onDismiss: (Boolean) -> Unit) {
    requireActivity().showSmsNotEnabledDialog(onDismiss)
}

fun AppCompatActivity.showSuccessDialog(source: String?, onDismiss: () -> Unit) {
    // Source becomes the message text, while the dialog's own source tag is an empty string. As
    // with the error dialog, only the first two callbacks call onDismiss.
    DialogHelper.twoButtonDialog(
        context = this,
        image = getDrawableCompat(this, R.drawable.success_logo),
        headerText = getString(R.string.dialog_success_title),
        listener = object : DialogDismissListener {
            override fun onDismissed(result: Boolean) {
                onDismiss()
            }

            override fun onDismissedSource(result: Boolean, source: String?) {
                onDismiss()
            }

            override fun onDismissedSourceWithPreviousDialogSource(
                result: Boolean,
                source: String?,
                previousDialogSource: String?
            ) {
            }
        },
        message = source,
        showCancel = false,
        showOk = true,
        okText = getString(R.string.ok_capital),
        cancelText = null,
        source = ""
    )
}

fun Fragment.showSuccessDialog(source: String?, onDismiss: () -> Unit) {
    (activity as AppCompatActivity).showSuccessDialog(source, onDismiss)
}

fun AppCompatActivity.showWarningDialog(sequence: CharSequence?, source: String?, onDismiss: (Boolean) -> Unit) {
    // Shows a clickable spanned message. The caller's source travels as previousDialogSource,
    // while the dialog's own source is the fixed "SOURCE" tag.
    DialogHelper.twoButtonDialogSpannedClickable(
        context = this,
        image = getDrawableCompat(this, R.drawable.warning_select_pac),
        headerText = getString(R.string.warning),
        listener = LambdaDismissListener(onDismiss),
        message = sequence,
        showCancel = true,
        showOk = true,
        okText = getString(R.string.yes),
        cancelText = getString(R.string.cancel_text),
        source = "SOURCE",
        previousDialogSource = source
    )
}

fun Fragment.showWarningDialog(
    sequence: CharSequence?,
    source: String? = null,
    onDismiss: (Boolean) -> Unit
) {
    // Source defaults to null. As with showErrorDialog, a detached fragment shows nothing.
    if (activity != null) {
        (activity as AppCompatActivity).showWarningDialog(sequence, source, onDismiss)
    }
}

fun Fragment.unregisterReceiver(receiver: BroadcastReceiver) {
    // Uses the app-local LocalBroadcastManager rather than a context registration. It must receive
    // the same receiver instance that was passed to registerReceiver below.
    LocalBroadcastManager
        .getInstance(requireContext())
        .unregisterReceiver(receiver)
}

fun Int.dpToPx(context: Context): Int {
    // Truncates toward zero. For example, 3 dp at 420 dpi is 7.875 px, which gives 7.
    return this.toFloat().dpToPixels(context).toInt()
}

fun Activity.fromHtml(text: String): Spanned {
    return HtmlFormatter.fromHtml(text)
}

fun Fragment.fromHtml(text: String): Spanned {
    return requireActivity().fromHtml(text)
}

fun View.hideView() {
    visibility = View.GONE
}

fun AppCompatActivity.isPlayServicesAvailable(): Boolean {
    return isPlayServicesAvailable(this)
}

fun View.setViewInvisible(invisible: Boolean) {
    // The sense is the opposite of setViewVisible: true hides the view but keeps its layout space,
    // and false shows it.
    visibility = if (invisible) View.INVISIBLE else View.VISIBLE
}

fun AppCompatActivity.hideKeyboard() {
    // Hides the keyboard using the focused view's window token, then clears that focus. With no
    // focused view, nothing happens; exceptions are printed.
    try {
        currentFocus?.let {
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(it.windowToken, 0)
            it.clearFocus()
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }
}

fun Fragment.hideKeyboard() {
    (activity as AppCompatActivity).hideKeyboard()
}

fun Activity.isSmsEnabled(): Boolean {
    // Only a stored value of "true", in any letter case, counts as enabled.
    return lttStr("sms_is_enable").equals("true", true)
}

fun Fragment.isSmsEnabled(): Boolean {
    return requireActivity().isSmsEnabled()
}

fun RequestBuilder<Drawable>.onDrawableReady(onReady: (Drawable) -> Unit): RequestBuilder<Drawable> {
    // Both callbacks return true, which tells Glide the listener has handled the event. Glide then
    // leaves the target untouched, so onReady must apply the drawable itself. A failed load calls
    // nothing at all.
    return listener(object : RequestListener<Drawable> {
        override fun onLoadFailed(
            e: GlideException?,
            model: Any?,
            target: Target<Drawable>?,
            isFirstResource: Boolean
        ): Boolean {
            return true
        }

        override fun onResourceReady(
            resource: Drawable,
            model: Any?,
            target: Target<Drawable>?,
            dataSource: DataSource?,
            isFirstResource: Boolean
        ): Boolean {
            onReady(resource)
            return true
        }
    })
}

fun EditText.onTextChanged(onChanged: (String) -> Unit) {
    // Fires on every change, including programmatic setText, with the whole current text. The
    // watcher is added and never removed.
    addTextChangedListener(object : TextWatcher {
        override fun afterTextChanged(s: Editable?) {}

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            onChanged(s.toString())
        }
    })
}

fun AppCompatEditText.onTextChanged(onChanged: (String) -> Unit) {
    // Same behaviour as the EditText version. Kotlin picks this one for AppCompatEditText
    // receivers because it is the more specific type.
    addTextChangedListener(object : TextWatcher {
        override fun afterTextChanged(s: Editable?) {}

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            onChanged(s.toString())
        }
    })
}

// Submits on the Enter key or the IME "done" action; the event is never consumed.
fun EditText.setOnSubmitListener(onSubmit: () -> Unit) {
    setOnEditorActionListener { _: TextView?, actionId: Int, event: KeyEvent? ->
        if (event != null && event.keyCode == KeyEvent.KEYCODE_ENTER || actionId == EditorInfo.IME_ACTION_DONE) {
            onSubmit()
        }
        false
    }
}

fun Activity.showUseSmsDialog(onDismiss: (Boolean) -> Unit) {
    // Works like showWarningDialog but with a fixed SMS message and "use SMS" as the OK text. Its
    // previousDialogSource is left empty.
    DialogHelper.twoButtonDialogSpannedClickable(
        context = this,
        image = ContextCompat.getDrawable(this, R.drawable.warning_select_pac),
        headerText = getString(R.string.warning),
        listener = LambdaDismissListener(onDismiss),
        message = getString(R.string.sms_warning),
        showCancel = true,
        showOk = true,
        okText = getString(R.string.use_sms),
        cancelText = getString(R.string.cancel_text),
        source = "SOURCE",
        previousDialogSource = ""
    )
}

fun Fragment.showUseSmsDialog(onDismiss: (Boolean) -> Unit) {
    requireActivity().showUseSmsDialog(onDismiss)
}

fun Fragment.registerReceiver(receiver: BroadcastReceiver, filter: String) {
    LocalBroadcastManager
        .getInstance(requireContext())
        .registerReceiver(receiver, IntentFilter(filter))
}

/**
 * The helper checks availability first, and the result drives everything else. When available, a
 * dialog offering the passcode opens and scanning starts. When unavailable, the passcode dialog
 * opens instead.
 */
fun AppCompatActivity.startFingerprintScan(onResult: (Boolean) -> Unit) {
    // Both are declared before they are assigned so the listener objects can capture them. They
    // stay null until the constructor returns and the dialog is built.
    var authScanDialog: AlertDialog? = null
    var fingerprintHelper: FingerprintAuthHelper? = null
    fingerprintHelper = FingerprintAuthHelper(this, object : FingerprintResultListener {
        override fun onFingerprintResult(result: Boolean, source: String?) {
            // A fingerprint result closes the alternative dialog, then reports through onResult.
            authScanDialog?.dismiss()
            onResult(result)
        }
    }, "SOURCE", object : FingerprintListener {
        override fun onFingerprintAvailability(result: Boolean, source: String?) {
            if (result) {
                // Offer the passcode as an alternative while the fingerprint scan is running.
                authScanDialog = DialogHelper.twoButtonDialogForResult(
                    context = this@startFingerprintScan,
                    image = getDrawableCompat(this@startFingerprintScan, R.drawable.finger_scan),
                    headerText = getString(R.string.warning),
                    listener = object : DialogDismissListener {
                        // Only the three-argument callback acts; the other two are empty.
                        override fun onDismissed(result: Boolean) {}

                        override fun onDismissedSource(result: Boolean, source: String?) {}

                        override fun onDismissedSourceWithPreviousDialogSource(
                            result: Boolean,
                            source: String?,
                            previousDialogSource: String?
                        ) {
                            // Either answer ends the scan, so only the passcode can report now.
                            fingerprintHelper?.stopAuthentication()
                            // Cancel ends the flow without ever calling onResult.
                            if (result) {
                                requestPassCode(onResult)
                            }
                        }
                    },
                    message = getString(R.string.fingerprint_scan_your_finger_chnage_password),
                    showCancel = true,
                    showOk = true,
                    okText = getString(R.string.enter_passcode_dialog_title),
                    cancelText = getString(R.string.cancel_capital_text),
                    source = "SOURCE",
                    previousDialogSource = ""
                )
                // Scanning starts only after authScanDialog is assigned, so an early result can
                // still dismiss it.
                fingerprintHelper?.startAuthentication()
            } else {
                requestPassCode(onResult)
            }
        }
    })
    // Starts the flow; the rest runs inside the FingerprintListener callback.
    fingerprintHelper.checkFingerprintAvailability()
}

/**
 * Each of these one-liners delegates unchanged to PrefStore or AppUtils with the same arguments.
 */
fun Context.lttStr(key: String): String = PrefStore.getLttString(this, key)
fun String?.hasText() = AppUtils.isNotBlank(this)
fun String?.isMinTenChars() = AppUtils.isMinTenChars(this)
fun Context.getStringSafe(stringResId: Int): String = AppUtils.getStringSafe(this, stringResId)

package com.veldeno.util

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.text.Spannable
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.style.StyleSpan
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import com.google.android.material.textfield.TextInputLayout
import com.gun0912.tedpermission.PermissionListener
import com.gun0912.tedpermission.TedPermission
import com.veldeno.R
import com.veldeno.ScanQRActivity
import com.veldeno.listener.DialogCheckListener
import com.veldeno.listener.DialogDismissListener
import com.veldeno.listener.DialogSourceListener
import com.veldeno.listener.VoucherDialogListener
import java.util.regex.Pattern

/**
 * The app's dialogs. Each reports to the caller's listener with the "source" the caller tagged it
 * with (a null source is reported as ""). In the button dialogs, true means the first (OK/Yes)
 * button and false the second. In every button dialog the sixth argument shows the second
 * (Cancel) button and the seventh the first (OK) button, whatever the parameter is named.
 */
object DialogHelper {

    /** Source reported by the passcode dialog's "forgot passcode" link (with result true). */
    const val FORGOT_PASSCODE_SOURCE = "Forgot_Pass_dialog"

    private val PASSCODE_PATTERN: Pattern = Pattern.compile("^[0-9]{4,8}$")

    // ---- Button dialogs -------------------------------------------------------------------

    /**
     * Icon, title, message and up to two buttons: okText when showOk, cancelText (Cancel when null)
     * when showCancel. Reports onDismissedSource(ok, source). Not cancelable: only a button closes
     * it, and closing it from code reports nothing.
     */
    @JvmStatic
    fun showTwoButtonDialog(
        context: Context?, icon: Drawable?, title: String?, listener: DialogDismissListener?,
        message: String?, showCancel: Boolean, showOk: Boolean,
        okText: String?, cancelText: String?, source: String?
    ): AlertDialog =
        buttons(context!!, icon, title, message, showCancel, showOk, okText, cancelText, bySource(listener, source))

    /** The two-button dialog with an "update now" button for a wrong service PIN. */
    @JvmStatic
    fun showUpdatePinWarningDialog(
        context: Context?, icon: Drawable?, title: String?, listener: DialogDismissListener?,
        message: String?, showCancel: Boolean, showOk: Boolean,
        okText: String?, cancelText: String?, source: String?
    ) {
        showTwoButtonDialog(context, icon, title, listener, message, showCancel, showOk, okText, cancelText, source)
    }

    @JvmStatic
    fun showDialog(
        context: Context?, icon: Drawable?, title: String?, listener: DialogDismissListener?,
        message: String?, showCancel: Boolean, showOk: Boolean,
        okText: String?, cancelText: String?, source: String?
    ) {
        showTwoButtonDialog(context, icon, title, listener, message, showCancel, showOk,
            okText, cancelText, source)
    }

    @JvmStatic
    fun showErrorDialog(
        context: Context?, icon: Drawable?, title: String?, listener: DialogDismissListener?,
        message: String?, showCancel: Boolean, showOk: Boolean,
        okText: String?, cancelText: String?, source: String?
    ) {
        showTwoButtonDialog(context, icon, title, listener, message, showCancel, showOk,
            okText, cancelText, source)
    }

    @JvmStatic
    fun twoButtonDialog(
        context: Context?, image: Drawable?, headerText: String?, listener: DialogDismissListener?,
        message: String?, showCancel: Boolean, showOk: Boolean,
        okText: String?, cancelText: String?, source: String?
    ) {
        showTwoButtonDialog(context, image, headerText, listener, message, showCancel, showOk, okText, cancelText, source)
    }

    /**
     * Top-up success: okText (Done) reports true, the second button ("Top up again" when
     * cancelText is null) reports false, so the caller can reopen the voucher dialog.
     */
    @JvmStatic
    fun showTopUpSuccessDialog(
        context: Context?, icon: Drawable?, title: String?, listener: DialogDismissListener?,
        message: String?, showCancel: Boolean, showOk: Boolean,
        okText: String?, cancelText: String?, source: String?
    ) {
        val again = cancelText ?: context!!.getString(R.string.dialog_helper_top_up_again)
        showTwoButtonDialog(context, icon, title, listener, message, showCancel, showOk, okText, again, source)
    }

    /** Same as showTopUpSuccessDialog. */
    @JvmStatic
    fun showSuccessDialog(
        context: Context?, icon: Drawable?, title: String?, listener: DialogDismissListener?,
        message: String?, showCancel: Boolean, showOk: Boolean,
        okText: String?, cancelText: String?, source: String?
    ) {
        showTopUpSuccessDialog(context, icon, title, listener, message, showCancel, showOk, okText, cancelText, source)
    }

    /** Same as showTopUpSuccessDialog. */
    @JvmStatic
    fun showCallbackDialog(
        context: Context?, icon: Drawable?, title: String?, listener: DialogDismissListener?,
        message: String?, showCancel: Boolean, showOk: Boolean,
        okText: String?, cancelText: String?, source: String?
    ) {
        showTopUpSuccessDialog(context, icon, title, listener, message, showCancel, showOk,
            okText, cancelText, source)
    }

    /**
     * The two-button dialog with highlight shown in bold inside message (e.g. the amount of an
     * extra package). Reports onDismissedSource(ok, source).
     */
    @JvmStatic
    fun showSpannableTwoButtonDialog(
        context: Context?, icon: Drawable?, title: String?, listener: DialogDismissListener?,
        message: String?, showCancel: Boolean, showOk: Boolean,
        okText: String?, cancelText: String?, source: String?, highlight: String?
    ) {
        val text = SpannableString(nn(message))
        if (!highlight.isNullOrEmpty()) {
            val start = text.toString().indexOf(highlight)
            if (start >= 0) {
                text.setSpan(StyleSpan(Typeface.BOLD), start, start + highlight.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }
        buttons(context!!, icon, title, text, showCancel, showOk, okText, cancelText, bySource(listener, source))
    }

    /**
     * The two-button dialog with an HTML message, used as the fingerprint prompt. Reports
     * onDismissedSourceWithPreviousDialogSource(ok, source, previousSource).
     */
    @JvmStatic
    fun showHtmlTwoButtonDialog(
        context: Context?, icon: Drawable?, title: String?, listener: DialogDismissListener?,
        message: String?, showCancel: Boolean, showOk: Boolean,
        okText: String?, cancelText: String?, source: String?, previousSource: String?
    ): AlertDialog {
        val html = HtmlCompat.fromHtml(nn(message), HtmlCompat.FROM_HTML_MODE_COMPACT)
        return buttons(context!!, icon, title, html, showCancel, showOk, okText, cancelText,
            withPrevious(listener, source, previousSource))
    }

    /** Plain-text form of showHtmlTwoButtonDialog. */
    @JvmStatic
    fun twoButtonDialogForResult(
        context: Context?, image: Drawable?, headerText: String?, listener: DialogDismissListener?,
        message: String?, showCancel: Boolean, showOk: Boolean,
        okText: String?, cancelText: String?, source: String?, previousDialogSource: String?
    ): AlertDialog =
        buttons(context!!, image, headerText, message, showCancel, showOk, okText, cancelText,
            withPrevious(listener, source, previousDialogSource))

    /**
     * A message that may hold clickable spans (links work). Reports
     * onDismissedSourceWithPreviousDialogSource(ok, source, previousSource).
     */
    @JvmStatic
    fun twoButtonDialogSpannedClickable(
        context: Context?, image: Drawable?, headerText: String?, listener: DialogDismissListener?,
        message: CharSequence?, showCancel: Boolean, showOk: Boolean,
        okText: String?, cancelText: String?, source: String?, previousDialogSource: String?
    ) {
        val dialog = buttons(context!!, image, headerText, message, showCancel, showOk, okText, cancelText,
            withPrevious(listener, source, previousDialogSource))
        val messageView = dialog.findViewById<TextView>(android.R.id.message)
        messageView?.movementMethod = LinkMovementMethod.getInstance()
    }

    /** OK (okText) calls onAccept, Cancel or back calls onReject. */
    @JvmStatic
    fun showConfirmDialog(context: Context?, title: String?, message: String?, okText: String?, callback: ActionCallback) {
        AlertDialog.Builder(context!!)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(okText) { _, _ -> callback.onAccept() }
            .setNegativeButton(R.string.cancel_text) { _, _ -> callback.onReject() }
            .setOnCancelListener { callback.onReject() }
            .show()
    }

    /** Shown once after a service was added. */
    @JvmStatic
    fun showDefaultAlert(context: Context?) {
        val ctx = context!!
        buttons(ctx, ContextCompat.getDrawable(ctx, R.drawable.success_logo), ctx.getString(R.string.dialog_success_title),
            ctx.getString(R.string.dialog_helper_service_added), false, true, null, null) { }
    }

    @JvmStatic
    fun showInternetErrorToast(context: Context?) {
        if (context != null) {
            Toast.makeText(context, R.string.internet_error, Toast.LENGTH_LONG).show()
        }
    }

    // ---- Typed one-button dialogs ---------------------------------------------------------

    /**
     * "DIALOG_TYPE_NEED_HELP" shows the help icon and title, any other type the error ones. One OK
     * button, which reports onDismissed(true); the listener may be null.
     */
    @JvmStatic
    fun showTypedDialog(dialogType: String?, mContext: Context?, dialogDismissListener: DialogDismissListener?, message: String?) {
        val ctx = mContext!!
        val help = "DIALOG_TYPE_NEED_HELP" == dialogType
        val icon = ContextCompat.getDrawable(ctx, if (help) R.drawable.info_orange else R.drawable.error_logo)
        val title = ctx.getString(if (help) R.string.dialog_helper_help_title else R.string.dialog_error_title)
        buttons(ctx, icon, title, message, false, true, null, null) { ok ->
            dialogDismissListener?.onDismissed(ok)
        }
    }

    /** showTypedDialog that does nothing for a null or finishing activity and never throws. */
    @JvmStatic
    fun showTypedDialogSafely(type: String?, context: Context?, listener: DialogDismissListener?, message: String?) {
        if (context == null || (context is Activity && context.isFinishing)) {
            return
        }
        try {
            showTypedDialog(type, context, listener, message)
        } catch (e: RuntimeException) {
            e.printStackTrace()
        }
    }

    @JvmStatic
    fun showTypedAlertDialog(type: String?, context: Context?, listener: DialogDismissListener?, message: String?) {
        showTypedDialog(type, context, listener, message)
    }

    @JvmStatic
    fun showMessage(type: String?, context: Context?, listener: DialogDismissListener?, message: String?) {
        showTypedDialogSafely(type, context, listener, message)
    }

    // ---- Passcode -------------------------------------------------------------------------

    /**
     * Asks for the app passcode (PrefStore "PASSCODE_KEY"). A correct one closes the dialog and
     * reports onPasscodeResult(true, source); a wrong or malformed one shows an error and the
     * dialog stays. The "forgot passcode" link reports (true, "Forgot_Pass_dialog"); closing
     * (back, or the Cancel button shown when closeButtonStatus) reports (false, source).
     */
    @JvmStatic
    fun showPasscodeDialog(mContext: Context?, enterPassCodeScreen: String?, callBack: DialogCheckListener, closeButtonStatus: Boolean) {
        val context = mContext!!
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_passcode, null)
        val field: EditText = view.findViewById(R.id.dialogPasscodeEt)
        val layout: TextInputLayout = view.findViewById(R.id.dialogPasscodeInput)
        val src = nn(enterPassCodeScreen)
        val builder = AlertDialog.Builder(context)
            .setTitle(R.string.enter_passcode_dialog_title)
            .setView(view)
            .setPositiveButton(R.string.ok_capital, null)
            .setOnCancelListener { callBack.onPasscodeResult(false, src) }
        if (closeButtonStatus) {
            builder.setNegativeButton(R.string.cancel_text) { _, _ -> callBack.onPasscodeResult(false, src) }
        }
        val dialog = builder.create()
        val handler = PasscodeEditorActionListener(field, context, layout, PASSCODE_PATTERN, dialog, callBack, src)
        field.setOnEditorActionListener(handler)
        view.findViewById<View>(R.id.dialogForgotPasscodeTv).setOnClickListener {
            dialog.dismiss()
            callBack.onPasscodeResult(true, FORGOT_PASSCODE_SOURCE)
        }
        dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
        dialog.show()
        dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            .setOnClickListener { handler.onEditorAction(field, EditorInfo.IME_ACTION_DONE, null) }
    }

    /**
     * Done/Enter in the passcode field (and its OK button): checks the passcode against the
     * pattern and the stored one; see showPasscodeDialog. Returns whether the action was consumed.
     */
    @JvmStatic
    fun handleEditorAction(
        editText: EditText, context: Context, inputLayout: TextInputLayout, pattern: Pattern,
        dialog: AlertDialog, listener: DialogCheckListener, source: String?,
        view: TextView?, actionId: Int, event: KeyEvent?
    ): Boolean {
        if (!isSubmit(actionId, event)) {
            return false
        }
        val entered = editText.text.toString()
        if (entered.isEmpty()) {
            inputLayout.error = context.getString(R.string.error_cur_passcode)
        } else if (!pattern.matcher(entered).matches()) {
            inputLayout.error = context.getString(R.string.error_cur_passcode_length)
        } else if (entered != PrefStore.getLttString(context, "PASSCODE_KEY")) {
            inputLayout.error = context.getString(R.string.val_old_passcode_not_mtach_with_stored)
        } else {
            inputLayout.error = null
            dialog.dismiss()
            listener.onPasscodeResult(true, source)
        }
        return true
    }

    // ---- Voucher --------------------------------------------------------------------------

    /**
     * Voucher entry, pre-filled with voucher (e.g. from a QR scan). OK with a number of the
     * configured length (prefs "PREF_DVC_VOUCHER_LENGTH", 13 when unset) closes it and reports
     * onDismissedValidateEnterVoucher(true, number, source); Cancel reports (false, typed text,
     * source). "Scan QR code" closes it and, once the camera is permitted, opens ScanQRActivity,
     * which broadcasts "scan_qr_number" for the caller to reopen this dialog. The "damaged voucher" link, shown when
     * "PREF_DVC_ENABLED", closes it and reports onDamagedVouchersClicked(source).
     */
    @JvmStatic
    fun showEnterVoucherDialog(context: Context?, source: String?, voucher: String?, listener: VoucherDialogListener) {
        val ctx = context!!
        val view = LayoutInflater.from(ctx).inflate(R.layout.dialog_enter_voucher, null)
        val field: EditText = view.findViewById(R.id.dialogVoucherEt)
        val layout: TextInputLayout = view.findViewById(R.id.dialogVoucherInput)
        val damaged: TextView = view.findViewById(R.id.dialogDamagedVouchersTv)
        val src = nn(source)
        field.setText(nn(voucher))
        field.setSelection(field.length())
        val dvc = PrefStore.getLttPreferences(ctx).getBoolean("PREF_DVC_ENABLED", false)
        damaged.visibility = if (dvc) View.VISIBLE else View.GONE
        val dialog = AlertDialog.Builder(ctx)
            .setTitle(R.string.dialog_helper_voucher_title)
            .setView(view)
            .setPositiveButton(R.string.ok_capital, null)
            .setNegativeButton(R.string.cancel_text) { _, _ ->
                listener.onDismissedValidateEnterVoucher(false, field.text.toString(), src)
            }
            .create()
        view.findViewById<View>(R.id.dialogScanQrBtn).setOnClickListener {
            dialog.dismiss()
            // The camera permission first, as the coupon screen asks it before scanning.
            TedPermission.with(ctx)
                .setPermissionListener(object : PermissionListener {
                    override fun onPermissionGranted() {
                        ctx.startActivity(Intent(ctx, ScanQRActivity::class.java))
                    }

                    override fun onPermissionDenied(deniedPermissions: ArrayList<String>) {
                    }
                })
                .setDeniedMessage(ctx.getString(R.string.val_permission))
                .setPermissions(Manifest.permission.CAMERA)
                .check()
        }
        damaged.setOnClickListener {
            dialog.dismiss()
            listener.onDamagedVouchersClicked(src)
        }
        dialog.show()
        val okButton: TextView = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        val submit = VoucherEditorActionListener(field, layout, ctx, okButton, dialog, listener, src)
        field.setOnEditorActionListener(submit)
        okButton.setOnClickListener { submit.onEditorAction(field, EditorInfo.IME_ACTION_DONE, null) }
    }

    /**
     * Done/Enter in the voucher field (and its OK button, passed as textView): checks the length
     * and reports the voucher; see showEnterVoucherDialog. Returns whether the action was consumed.
     */
    @JvmStatic
    fun handleEditorAction(
        editText: EditText, inputLayout: TextInputLayout, context: Context, textView: TextView?,
        dialog: AlertDialog, listener: VoucherDialogListener, source: String?,
        view: TextView?, actionId: Int, event: KeyEvent?
    ): Boolean {
        if (!isSubmit(actionId, event)) {
            return false
        }
        val entered = editText.text.toString().trim()
        val length = PrefStore.getLttPreferences(context).getInt("PREF_DVC_VOUCHER_LENGTH", 13)
        if (entered.length != length || !entered.matches(Regex("[0-9]+"))) {
            inputLayout.error = context.getString(R.string.dialog_helper_voucher_length, length)
        } else {
            inputLayout.error = null
            dialog.dismiss()
            listener.onDismissedValidateEnterVoucher(true, entered, source)
        }
        return true
    }

    // ---- Friendly name --------------------------------------------------------------------

    /**
     * Edits a service's friendly name, starting from name. OK with a non-blank name reports
     * onFriendlyNameResult(true, newName, source); Cancel reports (false, name, source).
     */
    @JvmStatic
    fun showEditFriendlyNameDialog(context: Context?, source: String?, name: String?, listener: DialogSourceListener) {
        val ctx = context!!
        val view = LayoutInflater.from(ctx).inflate(R.layout.dialog_friendly_name, null)
        val field: EditText = view.findViewById(R.id.dialogFriendlyNameEt)
        val layout: TextInputLayout = view.findViewById(R.id.dialogFriendlyNameInput)
        val src = nn(source)
        field.setText(nn(name))
        field.setSelection(field.length())
        val dialog = AlertDialog.Builder(ctx)
            .setTitle(R.string.dialog_helper_friendly_name_title)
            .setView(view)
            .setPositiveButton(R.string.ok_capital, null)
            .setNegativeButton(R.string.cancel_text) { _, _ -> listener.onFriendlyNameResult(false, nn(name), src) }
            .create()
        dialog.show()
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            val entered = field.text.toString().trim()
            if (entered.isEmpty()) {
                layout.error = ctx.getString(R.string.dialog_helper_friendly_name_empty)
                return@setOnClickListener
            }
            dialog.dismiss()
            listener.onFriendlyNameResult(true, entered, src)
        }
    }

    /** Same as showEditFriendlyNameDialog. */
    @JvmStatic
    fun showFriendlyNameDialog(context: Context?, source: String?, name: String?, listener: DialogSourceListener) {
        showEditFriendlyNameDialog(context, source, name, listener)
    }

    // ---- Shared ---------------------------------------------------------------------------

    private fun buttons(
        context: Context, icon: Drawable?, title: String?, message: CharSequence?,
        showCancel: Boolean, showOk: Boolean, okText: String?, cancelText: String?, choice: (Boolean) -> Unit
    ): AlertDialog {
        val builder = AlertDialog.Builder(context)
            .setIcon(icon)
            .setTitle(title)
            .setMessage(message)
            .setCancelable(false)
        if (showOk) {
            builder.setPositiveButton(okText ?: context.getString(R.string.ok_capital)) { _, _ -> choice(true) }
        }
        if (showCancel) {
            builder.setNegativeButton(cancelText ?: context.getString(R.string.cancel_text)) { _, _ -> choice(false) }
        }
        val dialog = builder.create()
        dialog.show()
        return dialog
    }

    private fun bySource(listener: DialogDismissListener?, source: String?): (Boolean) -> Unit = { ok ->
        listener?.onDismissedSource(ok, nn(source))
    }

    private fun withPrevious(listener: DialogDismissListener?, source: String?, previousSource: String?): (Boolean) -> Unit = { ok ->
        listener?.onDismissedSourceWithPreviousDialogSource(ok, nn(source), nn(previousSource))
    }

    private fun isSubmit(actionId: Int, event: KeyEvent?): Boolean =
        actionId == EditorInfo.IME_ACTION_DONE ||
            (event != null && event.keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_DOWN)

    /** Kotlin listeners declare non-null String parameters, so no null is passed to them. */
    private fun nn(s: String?): String = s ?: ""
}

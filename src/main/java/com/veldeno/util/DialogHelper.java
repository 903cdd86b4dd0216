package com.veldeno.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.StyleSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.text.HtmlCompat;

import com.google.android.material.textfield.TextInputLayout;
import com.veldeno.R;
import com.veldeno.ScanQRActivity;
import com.veldeno.listener.DialogCheckListener;
import com.veldeno.listener.DialogDismissListener;
import com.veldeno.listener.DialogSourceListener;
import com.veldeno.listener.VoucherDialogListener;

import java.util.regex.Pattern;

/**
 * The app's dialogs. Each reports to the caller's listener with the "source" the caller tagged it
 * with (a null source is reported as ""). In the button dialogs, true means the first (OK/Yes)
 * button and false the second.
 */
public final class DialogHelper {

    /** Source reported by the passcode dialog's "forgot passcode" link (with result true). */
    public static final String FORGOT_PASSCODE_SOURCE = "Forgot_Pass_dialog";

    private static final Pattern PASSCODE_PATTERN = Pattern.compile("^[0-9]{4,8}$");

    private DialogHelper() {
    }

    private interface Choice {
        void made(boolean ok);
    }

    // ---- Button dialogs -------------------------------------------------------------------

    /**
     * Icon, title, message and up to two buttons: okText when showOk, cancelText (Cancel when null)
     * when showCancel. Reports onDismissedSource(ok, source). Not cancelable: only a button closes
     * it, and closing it from code reports nothing.
     */
    public static AlertDialog showTwoButtonDialog(Context context, Drawable icon, String title, DialogDismissListener listener,
                                                  String message, boolean showCancel, boolean showOk,
                                                  String okText, String cancelText, String source) {
        return buttons(context, icon, title, message, showCancel, showOk, okText, cancelText, bySource(listener, source));
    }

    /** The two-button dialog with an "update now" button for a wrong service PIN. */
    public static void showUpdatePinWarningDialog(Context context, Drawable icon, String title, DialogDismissListener listener,
                                                  String message, boolean showCancel, boolean showOk,
                                                  String okText, String cancelText, String source) {
        showTwoButtonDialog(context, icon, title, listener, message, showCancel, showOk, okText, cancelText, source);
    }

    public static void showDialog(Context context, Drawable icon, String title, DialogDismissListener listener,
                                  String message, boolean showCancel, boolean showOk,
                                  String okText, String cancelText, String source) {
        showTwoButtonDialog(context, icon, title, listener, message, showCancel, showOk, okText, cancelText, source);
    }

    public static void showErrorDialog(Context context, Drawable icon, String title, DialogDismissListener listener,
                                       String message, boolean showCancel, boolean showOk,
                                       String okText, String cancelText, String source) {
        showTwoButtonDialog(context, icon, title, listener, message, showCancel, showOk, okText, cancelText, source);
    }

    public static void twoButtonitiesDialog(Context context, Drawable icon, String title, DialogDismissListener listener,
                                            String message, boolean showCancel, boolean showOk,
                                            String okText, String cancelText, String source) {
        showTwoButtonDialog(context, icon, title, listener, message, showCancel, showOk, okText, cancelText, source);
    }

    /**
     * Top-up success: okText (Done) reports true, the second button ("Top up again" when
     * cancelText is null) reports false, so the caller can reopen the voucher dialog.
     */
    public static void showTopUpSuccessDialog(Context context, Drawable icon, String title, DialogDismissListener listener,
                                              String message, boolean showCancel, boolean showOk,
                                              String okText, String cancelText, String source) {
        String again = cancelText != null ? cancelText : context.getString(R.string.dialog_helper_top_up_again);
        showTwoButtonDialog(context, icon, title, listener, message, showCancel, showOk, okText, again, source);
    }

    /** Same as showTopUpSuccessDialog. */
    public static void showSuccessDialog(Context context, Drawable icon, String title, DialogDismissListener listener,
                                         String message, boolean showCancel, boolean showOk,
                                         String okText, String cancelText, String source) {
        showTopUpSuccessDialog(context, icon, title, listener, message, showCancel, showOk, okText, cancelText, source);
    }

    /** Same as showTopUpSuccessDialog. */
    public static void showCallbackDialog(Context context, Drawable icon, String title, DialogDismissListener listener,
                                          String message, boolean showCancel, boolean showOk,
                                          String okText, String cancelText, String source) {
        showTopUpSuccessDialog(context, icon, title, listener, message, showCancel, showOk, okText, cancelText, source);
    }

    /**
     * The two-button dialog with highlight shown in bold inside message (e.g. the amount of an
     * extra package). Reports onDismissedSource(ok, source).
     */
    public static void showSpannableTwoButtonDialog(Context context, Drawable icon, String title, DialogDismissListener listener,
                                                    String message, boolean showCancel, boolean showOk,
                                                    String okText, String cancelText, String source, String highlight) {
        SpannableString text = new SpannableString(nn(message));
        int start = highlight == null || highlight.isEmpty() ? -1 : text.toString().indexOf(highlight);
        if (start >= 0) {
            text.setSpan(new StyleSpan(Typeface.BOLD), start, start + highlight.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        buttons(context, icon, title, text, showCancel, showOk, okText, cancelText, bySource(listener, source));
    }

    /**
     * The two-button dialog with an HTML message, used as the fingerprint prompt. Reports
     * onDismissedSourceWithPreviousDialogSource(ok, source, previousSource).
     */
    public static AlertDialog showHtmlTwoButtonDialog(Context context, Drawable icon, String title, DialogDismissListener listener,
                                                      String message, boolean showCancel, boolean showOk,
                                                      String okText, String cancelText, String source, String previousSource) {
        CharSequence html = HtmlCompat.fromHtml(nn(message), HtmlCompat.FROM_HTML_MODE_COMPACT);
        return buttons(context, icon, title, html, showCancel, showOk, okText, cancelText,
                withPrevious(listener, source, previousSource));
    }

    /** Plain-text form of showHtmlTwoButtonDialog. */
    public static AlertDialog twoButtonitiesDialogForResult(Context context, Drawable icon, String title, DialogDismissListener listener,
                                                            String message, boolean showCancel, boolean showOk,
                                                            String okText, String cancelText, String source, String previousSource) {
        return buttons(context, icon, title, message, showCancel, showOk, okText, cancelText,
                withPrevious(listener, source, previousSource));
    }

    /**
     * A message that may hold clickable spans (links work). Reports
     * onDismissedSourceWithPreviousDialogSource(ok, source, previousSource).
     */
    public static void twoButtonitiesDialogSpannedClickable(Context context, Drawable icon, String title, DialogDismissListener listener,
                                                            CharSequence message, boolean showCancel, boolean showOk,
                                                            String okText, String cancelText, String source, String previousSource) {
        AlertDialog dialog = buttons(context, icon, title, message, showCancel, showOk, okText, cancelText,
                withPrevious(listener, source, previousSource));
        TextView messageView = dialog.findViewById(android.R.id.message);
        if (messageView != null) {
            messageView.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    /** OK (okText) calls onAccept, Cancel or back calls onReject. */
    public static void showConfirmDialog(Context context, String title, String message, String okText, ActionCallback callback) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(okText, (d, w) -> callback.onAccept())
                .setNegativeButton(R.string.cancel_text, (d, w) -> callback.onReject())
                .setOnCancelListener(d -> callback.onReject())
                .show();
    }

    /** Shown once after a service was added. */
    public static void showDefaultAlert(Context context) {
        buttons(context, ContextCompat.getDrawable(context, R.drawable.success_logo), context.getString(R.string.dialog_success_title),
                context.getString(R.string.dialog_helper_service_added), false, true, null, null, ok -> { });
    }

    public static void showInternetErrorToast(Context context) {
        if (context != null) {
            Toast.makeText(context, R.string.internet_error, Toast.LENGTH_LONG).show();
        }
    }

    // ---- Typed one-button dialogs ---------------------------------------------------------

    /**
     * "DIALOG_TYPE_NEED_HELP" shows the help icon and title, any other type the error ones. One OK
     * button, which reports onDismissed(true); the listener may be null.
     */
    public static void showTypedDialog(String type, Context context, DialogDismissListener listener, String message) {
        boolean help = "DIALOG_TYPE_NEED_HELP".equals(type);
        Drawable icon = ContextCompat.getDrawable(context, help ? R.drawable.info_orange : R.drawable.error_logo);
        String title = context.getString(help ? R.string.dialog_helper_help_title : R.string.dialog_error_title);
        buttons(context, icon, title, message, false, true, null, null, ok -> {
            if (listener != null) {
                listener.onDismissed(ok);
            }
        });
    }

    /** showTypedDialog that does nothing for a null or finishing activity and never throws. */
    public static void showTypedDialogSafely(String type, Context context, DialogDismissListener listener, String message) {
        if (context == null || (context instanceof Activity && ((Activity) context).isFinishing())) {
            return;
        }
        try {
            showTypedDialog(type, context, listener, message);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    public static void showTypedAlertDialog(String type, Context context, DialogDismissListener listener, String message) {
        showTypedDialog(type, context, listener, message);
    }

    public static void showMessage(String type, Context context, DialogDismissListener listener, String message) {
        showTypedDialogSafely(type, context, listener, message);
    }

    // ---- Passcode -------------------------------------------------------------------------

    /**
     * Asks for the app passcode (PrefStore "PASSCODE_KEY"). A correct one closes the dialog and
     * reports onPasscodeResult(true, source); a wrong or malformed one shows an error and the
     * dialog stays. The "forgot passcode" link reports (true, "Forgot_Pass_dialog"); closing
     * (back, or the Cancel button shown when showClose) reports (false, source).
     */
    public static void showPasscodeDialog(Context context, String source, DialogCheckListener listener, boolean showClose) {
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_passcode, null);
        EditText field = view.findViewById(R.id.dialogPasscodeEt);
        TextInputLayout layout = view.findViewById(R.id.dialogPasscodeInput);
        String src = nn(source);
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(R.string.enter_passcode_dialog_title)
                .setView(view)
                .setPositiveButton(R.string.ok_capital, null)
                .setOnCancelListener(d -> listener.onPasscodeResult(false, src));
        if (showClose) {
            builder.setNegativeButton(R.string.cancel_text, (d, w) -> listener.onPasscodeResult(false, src));
        }
        AlertDialog dialog = builder.create();
        EditorActionHandler handler = new EditorActionHandler(field, context, layout, PASSCODE_PATTERN, dialog, listener, src);
        field.setOnEditorActionListener(handler);
        view.findViewById(R.id.dialogForgotPasscodeTv).setOnClickListener(v -> {
            dialog.dismiss();
            listener.onPasscodeResult(true, FORGOT_PASSCODE_SOURCE);
        });
        if (dialog.getWindow() != null) {
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
        dialog.show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(v -> handler.onEditorAction(field, EditorInfo.IME_ACTION_DONE, null));
    }

    /**
     * Done/Enter in the passcode field (and its OK button): checks the passcode against the
     * pattern and the stored one; see showPasscodeDialog. Returns whether the action was consumed.
     */
    public static boolean handleEditorAction(EditText editText, Context context, TextInputLayout inputLayout, Pattern pattern,
                                             AlertDialog dialog, DialogCheckListener listener, String source,
                                             TextView view, int actionId, KeyEvent event) {
        if (!isSubmit(actionId, event)) {
            return false;
        }
        String entered = editText.getText().toString();
        if (entered.isEmpty()) {
            inputLayout.setError(context.getString(R.string.error_cur_passcode));
        } else if (!pattern.matcher(entered).matches()) {
            inputLayout.setError(context.getString(R.string.error_cur_passcode_length));
        } else if (!entered.equals(PrefStore.getLttString(context, "PASSCODE_KEY"))) {
            inputLayout.setError(context.getString(R.string.val_old_passcode_not_mtach_with_stored));
        } else {
            inputLayout.setError(null);
            dialog.dismiss();
            listener.onPasscodeResult(true, source);
        }
        return true;
    }

    // ---- Voucher --------------------------------------------------------------------------

    /**
     * Voucher entry, pre-filled with voucher (e.g. from a QR scan). OK with a number of the
     * configured length (prefs "PREF_DVC_VOUCHER_LENGTH", 13 when unset) closes it and reports
     * onDismissedValidateEnterVoucher(true, number, source); Cancel reports (false, typed text,
     * source). "Scan QR code" closes it and opens ScanQRActivity, which broadcasts
     * "scan_qr_number" for the caller to reopen this dialog. The "damaged voucher" link, shown when
     * "PREF_DVC_ENABLED", closes it and reports onDamagedVouchersClicked(source).
     */
    public static void showEnterVoucherDialog(Context context, String source, String voucher, VoucherDialogListener listener) {
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_enter_voucher, null);
        EditText field = view.findViewById(R.id.dialogVoucherEt);
        TextInputLayout layout = view.findViewById(R.id.dialogVoucherInput);
        TextView damaged = view.findViewById(R.id.dialogDamagedVouchersTv);
        String src = nn(source);
        field.setText(nn(voucher));
        field.setSelection(field.length());
        boolean dvc = PrefStore.getLttPreferences(context).getBoolean("PREF_DVC_ENABLED", false);
        damaged.setVisibility(dvc ? View.VISIBLE : View.GONE);
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(R.string.dialog_helper_voucher_title)
                .setView(view)
                .setPositiveButton(R.string.ok_capital, null)
                .setNegativeButton(R.string.cancel_text,
                        (d, w) -> listener.onDismissedValidateEnterVoucher(false, field.getText().toString(), src))
                .create();
        view.findViewById(R.id.dialogScanQrBtn).setOnClickListener(v -> {
            dialog.dismiss();
            context.startActivity(new Intent(context, ScanQRActivity.class));
        });
        damaged.setOnClickListener(v -> {
            dialog.dismiss();
            listener.onDamagedVouchersClicked(src);
        });
        dialog.show();
        TextView okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        EditorActionListener submit = new EditorActionListener(field, layout, context, okButton, dialog, listener, src);
        field.setOnEditorActionListener(submit);
        okButton.setOnClickListener(v -> submit.onEditorAction(field, EditorInfo.IME_ACTION_DONE, null));
    }

    /**
     * Done/Enter in the voucher field (and its OK button, passed as textView): checks the length
     * and reports the voucher; see showEnterVoucherDialog. Returns whether the action was consumed.
     */
    public static boolean handleEditorAction(EditText editText, TextInputLayout inputLayout, Context context, TextView textView,
                                             AlertDialog dialog, VoucherDialogListener listener, String source,
                                             TextView view, int actionId, KeyEvent event) {
        if (!isSubmit(actionId, event)) {
            return false;
        }
        String entered = editText.getText().toString().trim();
        int length = PrefStore.getLttPreferences(context).getInt("PREF_DVC_VOUCHER_LENGTH", 13);
        if (entered.length() != length || !entered.matches("[0-9]+")) {
            inputLayout.setError(context.getString(R.string.dialog_helper_voucher_length, length));
        } else {
            inputLayout.setError(null);
            dialog.dismiss();
            listener.onDismissedValidateEnterVoucher(true, entered, source);
        }
        return true;
    }

    // ---- Friendly name --------------------------------------------------------------------

    /**
     * Edits a service's friendly name, starting from name. OK with a non-blank name reports
     * onFriendlyNameResult(true, newName, source); Cancel reports (false, name, source).
     */
    public static void showEditFriendlyNameDialog(Context context, String source, String name, DialogSourceListener listener) {
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_friendly_name, null);
        EditText field = view.findViewById(R.id.dialogFriendlyNameEt);
        TextInputLayout layout = view.findViewById(R.id.dialogFriendlyNameInput);
        String src = nn(source);
        field.setText(nn(name));
        field.setSelection(field.length());
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(R.string.dialog_helper_friendly_name_title)
                .setView(view)
                .setPositiveButton(R.string.ok_capital, null)
                .setNegativeButton(R.string.cancel_text, (d, w) -> listener.onFriendlyNameResult(false, nn(name), src))
                .create();
        dialog.show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String entered = field.getText().toString().trim();
            if (entered.isEmpty()) {
                layout.setError(context.getString(R.string.dialog_helper_friendly_name_empty));
                return;
            }
            dialog.dismiss();
            listener.onFriendlyNameResult(true, entered, src);
        });
    }

    /** Same as showEditFriendlyNameDialog. */
    public static void showFriendlyNameDialog(Context context, String source, String name, DialogSourceListener listener) {
        showEditFriendlyNameDialog(context, source, name, listener);
    }

    // ---- Shared ---------------------------------------------------------------------------

    private static AlertDialog buttons(Context context, Drawable icon, String title, CharSequence message,
                                       boolean showCancel, boolean showOk, String okText, String cancelText, Choice choice) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setIcon(icon)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false);
        if (showOk) {
            builder.setPositiveButton(okText != null ? okText : context.getString(R.string.ok_capital), (d, w) -> choice.made(true));
        }
        if (showCancel) {
            builder.setNegativeButton(cancelText != null ? cancelText : context.getString(R.string.cancel_text), (d, w) -> choice.made(false));
        }
        AlertDialog dialog = builder.create();
        dialog.show();
        return dialog;
    }

    private static Choice bySource(DialogDismissListener listener, String source) {
        return ok -> {
            if (listener != null) {
                listener.onDismissedSource(ok, nn(source));
            }
        };
    }

    private static Choice withPrevious(DialogDismissListener listener, String source, String previousSource) {
        return ok -> {
            if (listener != null) {
                listener.onDismissedSourceWithPreviousDialogSource(ok, nn(source), nn(previousSource));
            }
        };
    }

    private static boolean isSubmit(int actionId, KeyEvent event) {
        return actionId == EditorInfo.IME_ACTION_DONE
                || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN);
    }

    /** Kotlin listeners declare non-null String parameters, so no null is passed to them. */
    private static String nn(String s) {
        return s == null ? "" : s;
    }
}

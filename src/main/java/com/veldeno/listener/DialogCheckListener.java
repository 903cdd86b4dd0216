package com.veldeno.listener;

/**
 * Result of the passcode dialog: true with the dialog's source for a correct passcode, true with
 * "Forgot_Pass_dialog" for the forgot link, false when closed. Callers invoke onPasscodeResult.
 */
public interface DialogCheckListener {
    default void onPasscodeResult(boolean ok, String source) { onDialogConfirmed(ok, source); }

    default void onDialogConfirmed(boolean ok, String source) { onForgotPassDialogResult(ok, source); }

    default void onForgotPassDialogResult(boolean ok, String source) { }
}

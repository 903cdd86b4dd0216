/*
 * Forwards every keyboard editor action on a passcode field to DialogHelper.handleEditorAction,
 * together with the field, layout, pattern, dialog, listener and source fixed at construction. The
 * final fields are set once and read on each action.
 */
package com.veldeno.util;

import android.content.Context;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputLayout;
import com.veldeno.listener.DialogCheckListener;

import java.util.regex.Pattern;

/**
 * Holds the passcode field, its layout, the passcode pattern, the dialog, the listener and the
 * dialog's source so that every editor action can be handed to DialogHelper.handleEditorAction.
 */
public final class PasscodeEditorActionListener implements TextView.OnEditorActionListener {

    public final EditText editText;
    public final Context context;
    public final TextInputLayout inputLayout;
    public final Pattern pattern;
    public final AlertDialog dialog;
    public final DialogCheckListener listener;
    public final String source;

    public PasscodeEditorActionListener(EditText editText, Context context, TextInputLayout inputLayout, Pattern pattern,
                                        AlertDialog dialog, DialogCheckListener listener, String source) {
        this.editText = editText;
        this.context = context;
        this.inputLayout = inputLayout;
        this.pattern = pattern;
        this.dialog = dialog;
        this.listener = listener;
        this.source = source;
    }

    @Override
    public final boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        // The view, action id and event pass through unchanged, and the helper's boolean is
        // returned as is; TextView treats true as meaning the action was consumed.
        return DialogHelper.handleEditorAction(editText, context, inputLayout,
                pattern, dialog, listener, source,
                view, actionId, event);
    }
}

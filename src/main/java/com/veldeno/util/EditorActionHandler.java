package com.veldeno.util;

import android.content.Context;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.veldeno.listener.DialogCheckListener;

import java.util.regex.Pattern;

/**
 * Holds the field, layout, pattern, dialog, validator and error text so that every editor action
 * can be handed to DialogHelper.handleEditorAction.
 */
public final class EditorActionHandler implements TextView.OnEditorActionListener {

    public final EditText editText;
    public final Context context;
    public final TextInputLayout inputLayout;
    public final Pattern pattern;
    public final androidx.appcompat.app.b_2 dialog;
    public final DialogCheckListener validator;
    public final String errorMessage;

    public EditorActionHandler(EditText editText, Context context, TextInputLayout inputLayout, Pattern pattern,
                               androidx.appcompat.app.b_2 dialog, DialogCheckListener validator, String errorMessage) {
        this.editText = editText;
        this.context = context;
        this.inputLayout = inputLayout;
        this.pattern = pattern;
        this.dialog = dialog;
        this.validator = validator;
        this.errorMessage = errorMessage;
    }

    @Override
    public final boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        // The returned value is the helper's, and it tells the TextView whether the action was
        // consumed.
        return DialogHelper.handleEditorAction(editText, context, inputLayout,
                pattern, dialog, validator, errorMessage,
                view, actionId, event);
    }
}

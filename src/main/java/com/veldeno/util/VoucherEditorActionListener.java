/*
 * Bundles the text field, its input layout, context, a text view, the dialog, the voucher listener
 * and a source string. On each editor action from the field it forwards all of them, plus the
 * action's own arguments, to DialogHelper.handleEditorAction. The fields are public and final, set
 * once in the constructor.
 */
package com.veldeno.util;

import android.content.Context;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputLayout;
import com.veldeno.listener.VoucherDialogListener;

public final class VoucherEditorActionListener implements TextView.OnEditorActionListener {

    public final EditText editText;
    public final TextInputLayout inputLayout;
    public final Context context;
    public final TextView textView;
    public final AlertDialog dialog;
    public final VoucherDialogListener listener;
    public final String source;

    public VoucherEditorActionListener(EditText editText, TextInputLayout inputLayout, Context context, TextView textView, AlertDialog dialog, VoucherDialogListener listener, String source) {
        this.editText = editText;
        this.inputLayout = inputLayout;
        this.context = context;
        this.textView = textView;
        this.dialog = dialog;
        this.listener = listener;
        this.source = source;
    }

    @Override
    public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // The returned boolean follows TextView.OnEditorActionListener, where true means the
        // action was consumed.
        return DialogHelper.handleEditorAction(this.editText, this.inputLayout, this.context, this.textView, this.dialog, this.listener, this.source, v, actionId, event);
    }
}

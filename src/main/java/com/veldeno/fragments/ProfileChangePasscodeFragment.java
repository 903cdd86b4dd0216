/*
 * Lets the user replace the numeric passcode stored under "PASSCODE_KEY" in PrefStore, as an
 * activity built on BaseActivity. onCreate inflates the layout, and bindViews wires the listeners.
 * While the user types, each field's error is cleared, and when a field loses focus it is checked
 * and shows an error without saving. The Finish button, or Done/Enter in the confirm field, runs
 * validateInputs and then saves the confirmation value and shows a success dialog. Closing that
 * dialog with loadScreen set finishes the activity.
 */
package com.veldeno.fragments;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.veldeno.BaseActivity;
import com.veldeno.R;
import com.veldeno.listener.DialogDismissListener;
import com.veldeno.util.AppUtils;
import com.veldeno.util.DialogHelper;
import com.veldeno.util.HelpTextResolver;
import com.veldeno.util.PrefStore;

import java.util.regex.Pattern;

public class ProfileChangePasscodeFragment extends BaseActivity implements View.OnClickListener, DialogDismissListener {

    /**
     * Matches the whole string only when it is four to eight ASCII digits: "1234" and "12345678"
     * pass, while "123", "123456789" and "12a4" fail.
     */
    private static final Pattern PASSCODE_PATTERN = Pattern.compile("^[0-9]{4,8}$");

    /**
     * Passed to HelpTextResolver so the help dialog gets the text for this screen.
     */
    private final String screenTag = "choose_passcode";
    private TextInputLayout tilCurrentPasscode;
    private EditText etCurrentPasscode;
    private TextInputLayout tilNewPasscode;
    private EditText etNewPasscode;
    private TextInputLayout tilConfirmPasscode;
    private EditText etConfirmPasscode;
    private TextView tvFinish;
    private TextView tvHelp;
    /**
     * validateInputs fills these three from the fields on each run, and validateConfirmPasscode
     * also refreshes newPasscode; confirmPasscode is the value that gets saved.
     */
    private String currentPasscode = "";
    private String newPasscode = "";
    private String confirmPasscode = "";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_profile_change_pass_code);
        bindViews();
    }

    /**
     * Saves only after every check passes, at which point confirmPasscode equals newPasscode. The
     * keyboard is hidden before the success dialog opens. This activity is passed in as a
     * DialogDismissListener, so onDismissedSource can close the screen.
     */
    private void finishPasscodeChange(){
        if(validateInputs()) {
            PrefStore.putLttString(this, "PASSCODE_KEY", confirmPasscode);
            AppUtils.hideKeyboard(this);
            String message = AppUtils.getStringSafe(this,R.string.dialog_desc_passcode_changed);
            DialogHelper.showTwoButtonDialog(this, AppUtils.getDrawableCompat(this, R.drawable.success_logo), AppUtils.getStringSafe(this, R.string.dialog_success_title), this,  message, false, true, AppUtils.getStringSafe(this, R.string.ok_capital), null, "");
        }
    }

    private void bindViews() {
        // The current-passcode layout and field are looked up under the ids redeemCouponInput and
        // serialNumberEt.
        tilCurrentPasscode = findViewById(R.id.redeemCouponInput);
        tilConfirmPasscode = findViewById(R.id.tilConfirmPasscode);
        tilNewPasscode=findViewById(R.id.tilNewPasscode);
        etConfirmPasscode = findViewById(R.id.etConfirmPasscode);
        etCurrentPasscode = findViewById(R.id.serialNumberEt);
        etNewPasscode= findViewById(R.id.etNewPasscode);
        tvFinish = findViewById(R.id.tvFinish);
        tvHelp = findViewById(R.id.tvHelp);
        tvHelp.setOnClickListener(this);
        tvFinish.setOnClickListener(this);
        // Each of the three watchers only clears its own layout's error as soon as the text
        // changes, so an error shown by a check goes away on the next keystroke; the other two
        // hooks are left empty.
        etCurrentPasscode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                tilCurrentPasscode.setErrorEnabled(false);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        etConfirmPasscode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                tilConfirmPasscode.setErrorEnabled(false);

            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        etNewPasscode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                tilNewPasscode.setErrorEnabled(false);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // Only the confirm field submits from the keyboard. The focus-loss listeners give feedback
        // on each field but never save.
        etConfirmPasscode.setOnEditorActionListener(this::onConfirmEditorAction);
        etCurrentPasscode.setOnFocusChangeListener(this::onCurrentPasscodeFocusChanged);
        etConfirmPasscode.setOnFocusChangeListener(this::onConfirmPasscodeFocusChanged);
        etNewPasscode.setOnFocusChangeListener(this::onNewPasscodeFocusChanged);
    }

    /**
     * Checks run in a fixed order: current (blank, format, equal to stored), then new (blank,
     * format), then confirm (blank, format, equal to new). It returns at the first failure, so
     * only one error shows and focus moves to that input. Example: stored "1234", current "1234",
     * new "5678", confirm "567" gives the confirm length error.
     */
    private boolean validateInputs() {
        currentPasscode = etCurrentPasscode.getText().toString();
        newPasscode = etNewPasscode.getText().toString();
        confirmPasscode = etConfirmPasscode.getText().toString();
        // The stored value is read again on each call, so it reflects the latest save.
        String passcode = PrefStore.getLttString(this, "PASSCODE_KEY");

        if (!AppUtils.isNotBlank(currentPasscode)) {
            tilCurrentPasscode.setError(AppUtils.getStringSafe(this, R.string.error_cur_passcode));
            etCurrentPasscode.requestFocus();
            return false;
        }
        if(!PASSCODE_PATTERN.matcher(currentPasscode).matches()){
            tilCurrentPasscode.setError(AppUtils.getStringSafe(this, R.string.error_cur_passcode_length));
            etCurrentPasscode.requestFocus();
            return false;
        }
        // The input is the receiver of equals, so a missing stored value simply fails this match.
        if (!currentPasscode.equals(passcode)) {
            tilCurrentPasscode.setError(AppUtils.getStringSafe(this, R.string.val_old_passcode_not_mtach_with_stored));
            tilCurrentPasscode.requestFocus();
            return false;
        }
        if (!AppUtils.isNotBlank(newPasscode)) {
            tilNewPasscode.setError(AppUtils.getStringSafe(this, R.string.error_new_passcode));
            etNewPasscode.requestFocus();
            return false;
        }
        if(!PASSCODE_PATTERN.matcher(newPasscode).matches()){
            tilNewPasscode.setError(AppUtils.getStringSafe(this, R.string.error_new_passcode_length));
            etNewPasscode.requestFocus();
            return false;
        }
        if (!AppUtils.isNotBlank(confirmPasscode)) {
            tilConfirmPasscode.setError(AppUtils.getStringSafe(this, R.string.error_confirm_passcode));
            etConfirmPasscode.requestFocus();
            return false;
        }
        if(!PASSCODE_PATTERN.matcher(confirmPasscode).matches()){
            tilConfirmPasscode.setError(AppUtils.getStringSafe(this, R.string.error_confirm_passcode_length));
            etConfirmPasscode.requestFocus();
            return false;
        }
        if(!newPasscode.equals(confirmPasscode)){
            tilConfirmPasscode.setError(AppUtils.getStringSafe(this, R.string.val_passcode_does_not_match));
            etConfirmPasscode.requestFocus();
            return false;
        }
        return true;
    }

    /**
     * Fires on the IME Done action or on a hardware Enter key-down only; ignoring key-up keeps one
     * Enter press from submitting twice. Returning false leaves the event unconsumed, so default
     * handling still runs.
     */
    private boolean onConfirmEditorAction(TextView textView, int actionId, KeyEvent key) {
        if ((key != null && key.getKeyCode() == KeyEvent.KEYCODE_ENTER && key.getAction() == KeyEvent.ACTION_DOWN) ||
                actionId == EditorInfo.IME_ACTION_DONE) {
            finishPasscodeChange();
        }
        return false;
    }

    /**
     * The cast holds because each of these focus listeners is registered only on its own EditText.
     * Checks run when focus is lost, not when it is gained.
     */
    private void onCurrentPasscodeFocusChanged(View view, boolean focused) {
        if (!focused) {
            EditText editText = (EditText) view;
            validateCurrentPasscode(editText.getText());
        }
    }

    private void onConfirmPasscodeFocusChanged(View view, boolean focused) {
        if (!focused) {
            EditText editText = (EditText) view;
            validateConfirmPasscode(editText.getText());
        }
    }
    private void onNewPasscodeFocusChanged(View view, boolean focused){
        if(!focused){
            EditText editText= (EditText) view;
            validateNewPasscode(editText.getText());
        }
    }

    /**
     * Unlike validateInputs, this neither moves focus nor returns a result; the else-if chain sets
     * only the first failing error. The new field is read fresh so that the match compares against
     * what is typed now.
     */
    private void validateConfirmPasscode(Editable confirmPasscode) {
        newPasscode = etNewPasscode.getText().toString();

        if (!AppUtils.isNotBlank(confirmPasscode.toString())) {
            tilConfirmPasscode.setError(AppUtils.getStringSafe(this, R.string.error_confirm_passcode));
        }
        else if (!PASSCODE_PATTERN.matcher(confirmPasscode.toString()).matches()) {
            tilConfirmPasscode.setError(AppUtils.getStringSafe(this, R.string.error_confirm_passcode_length));
        }
        else if(!newPasscode.equals(confirmPasscode.toString())){
            tilConfirmPasscode.setError(AppUtils.getStringSafe(this,R.string.val_passcode_does_not_match));
        }
    }
    /**
     * Reads the stored passcode on each focus loss and puts it first in the equality test. Empty
     * input gets the blank error before format or match is checked.
     */
    private void validateCurrentPasscode(Editable currentPasscode){
        String passcode=PrefStore.getLttString(this,"PASSCODE_KEY");
        if(!AppUtils.isNotBlank(currentPasscode.toString())){
            tilCurrentPasscode.setError(AppUtils.getStringSafe(this,R.string.error_cur_passcode));
        }
        else if(!PASSCODE_PATTERN.matcher(currentPasscode.toString()).matches()){
            tilCurrentPasscode.setError(AppUtils.getStringSafe(this,R.string.error_cur_passcode_length));
        }
        else if(!passcode.equals(currentPasscode.toString())){
            tilCurrentPasscode.setError(AppUtils.getStringSafe(this,R.string.val_old_passcode_not_mtach_with_stored));
        }
    }
    /**
     * Does not compare with the confirm field; a mismatch is reported only from the confirm
     * field's checks.
     */
    private void validateNewPasscode(Editable newPasscode){
        if(!AppUtils.isNotBlank(newPasscode.toString())){
            tilNewPasscode.setError(AppUtils.getStringSafe(this,R.string.error_new_passcode));
        }
        else if(!PASSCODE_PATTERN.matcher(newPasscode.toString()).matches()){
            tilNewPasscode.setError(AppUtils.getStringSafe(this,R.string.error_new_passcode_length));
        }
    }

    @Override
    public void onClick(View v) {
        // Dispatches on view id: the help link opens a "DIALOG_TYPE_NEED_HELP" dialog with this
        // screen's help text, and Finish runs the same path as Done in the confirm field.
        switch (v.getId()) {
            case R.id.tvHelp: {
                DialogHelper.showTypedDialog("DIALOG_TYPE_NEED_HELP", this, this, HelpTextResolver.getHelpText(this, screenTag));
                break;
            }
            case R.id.tvFinish: {
                finishPasscodeChange();
                break;
            }
        }
    }


    @Override
    public void onDismissed(boolean loadScreen) {
    }

    @Override
    public void onDismissedSource(boolean loadScreen, String source) {
        // Closes the screen only when the dialog reports loadScreen as true; source is not used.
        // The other two dismiss callbacks do nothing.
        if(loadScreen)
            finish();
    }

    @Override
    public void onDismissedSourceWithPreviousDialogSource(boolean loadScreen, String source, String previousSource) {

    }
}

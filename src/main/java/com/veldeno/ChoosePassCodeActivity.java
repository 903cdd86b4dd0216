/*
 * Validates the two passcode fields when Finish is tapped. Once they pass, it stores the passcode
 * and a sign-up progress marker in preferences and opens WelcomeAddLaterActivity as the root of a
 * new task. Each attempt clears both field errors first and then sets at most one.
 */
package com.veldeno;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import com.google.android.material.textfield.TextInputLayout;
import com.veldeno.util.AppUtils;
import com.veldeno.util.DialogHelper;
import com.veldeno.util.HelpTextResolver;
import com.veldeno.util.PrefStore;

import java.util.regex.Pattern;

/**
 * Sign-up step 4: the app passcode that guards sensitive actions, 4 to 8 digits as ProfileChangePasscodeFragment
 * requires, typed twice.
 */
public class ChoosePassCodeActivity extends BaseActivity {

    /**
     * Anchored, digits only, four to eight long: "1234" and "12345678" match, while "123",
     * "123456789" and "12a4" fail. Input is not trimmed, so a space also fails.
     */
    private static final Pattern PASSCODE_PATTERN = Pattern.compile("^[0-9]{4,8}$");

    private TextInputLayout newPasscodeLayout;
    private TextInputLayout confirmPasscodeLayout;
    private EditText newPasscodeEdit;
    private EditText confirmPasscodeEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_pass_code);
        newPasscodeLayout = findViewById(R.id.tilNewPasscode);
        confirmPasscodeLayout = findViewById(R.id.tilConfirmPasscode);
        newPasscodeEdit = findViewById(R.id.etNewPasscode);
        confirmPasscodeEdit = findViewById(R.id.etConfirmPasscode);
        findViewById(R.id.tvFinish).setOnClickListener(v -> savePasscode());
        findViewById(R.id.tvHelp).setOnClickListener(v -> DialogHelper.showTypedDialog("DIALOG_TYPE_NEED_HELP", this, null,
                HelpTextResolver.getHelpText(this, "choose_passcode")));
    }

    private void savePasscode() {
        String passcode = newPasscodeEdit.getText().toString();
        String confirmation = confirmPasscodeEdit.getText().toString();
        // Clearing first stops a message from an earlier attempt from staying once that input is
        // fixed.
        newPasscodeLayout.setError(null);
        confirmPasscodeLayout.setError(null);
        // The order decides which message shows: a blank entry gets the blank message rather than
        // the length one, and the confirmation is compared only after the first field passes.
        if (!AppUtils.isNotBlank(passcode)) {
            newPasscodeLayout.setError(AppUtils.getStringSafe(this, R.string.error_new_passcode));
        } else if (!PASSCODE_PATTERN.matcher(passcode).matches()) {
            newPasscodeLayout.setError(AppUtils.getStringSafe(this, R.string.error_new_passcode_length));
        } else if (!passcode.equals(confirmation)) {
            confirmPasscodeLayout.setError(AppUtils.getStringSafe(this, R.string.val_passcode_does_not_match));
        } else {
            // The progress marker is written only after the passcode itself is stored.
            PrefStore.putLttString(this, "PASSCODE_KEY", passcode);
            PrefStore.putFlowSignupString(this, "SIGNUP_FLOW_KEY", "SIGNUP_FLOW_PASS_CODE_VALUE");
            AppUtils.hideKeyboard(this);
            Intent intent = new Intent(this, WelcomeAddLaterActivity.class);
            // Clearing the task drops the sign-up screens, so Back on the welcome screen cannot
            // return here.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
        }
    }
}

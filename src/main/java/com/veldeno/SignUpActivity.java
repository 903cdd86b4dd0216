/*
 * Checks the names and the optional email when Submit is tapped. It then posts them together with
 * the mobile number and device id that VerifyMobileNumberActivity stored. On a 200 reply it saves
 * the returned token and profile fields and opens ChoosePassCodeActivity in a fresh task. Failures
 * keep the user on this screen.
 */
package com.veldeno;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import com.google.android.material.textfield.TextInputLayout;
import com.veldeno.listener.ResponseListener;
import com.veldeno.model.ResponseBase;
import com.veldeno.util.ApiRequestTask;
import com.veldeno.util.AppUtils;
import com.veldeno.util.DialogHelper;
import com.veldeno.util.LocaleUtils;
import com.veldeno.util.PrefStore;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sign-up step 3: the profile of the confirmed number. The server answers with the session token that every
 * authenticated request sends; the profile is cached as the profile screens read it, then the passcode is chosen.
 */
public class SignUpActivity extends BaseActivity implements ResponseListener {

    private TextInputLayout firstNameLayout;
    private TextInputLayout lastNameLayout;
    private TextInputLayout emailLayout;
    private EditText firstNameEdit;
    private EditText lastNameEdit;
    private EditText emailEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up);
        firstNameLayout = findViewById(R.id.tilFName);
        lastNameLayout = findViewById(R.id.tilLName);
        emailLayout = findViewById(R.id.tilEmail);
        firstNameEdit = findViewById(R.id.etFName);
        lastNameEdit = findViewById(R.id.etLName);
        emailEdit = findViewById(R.id.etEmail);
        findViewById(R.id.tvSubmit).setOnClickListener(v -> submitProfile());
    }

    private void submitProfile() {
        // Values are trimmed, so input made only of spaces counts as blank and the server gets no
        // edge spaces.
        String firstName = firstNameEdit.getText().toString().trim();
        String lastName = lastNameEdit.getText().toString().trim();
        String email = emailEdit.getText().toString().trim();
        // Every field is checked and marked in one pass, so all of the errors show together rather
        // than one per tap.
        firstNameLayout.setError(AppUtils.isNotBlank(firstName) ? null : AppUtils.getStringSafe(this, R.string.val_first_name));
        lastNameLayout.setError(AppUtils.isNotBlank(lastName) ? null : AppUtils.getStringSafe(this, R.string.val_last_name));
        // Email is optional: an empty value is accepted, and only a non-empty one is checked for
        // format.
        boolean emailValid = email.isEmpty() || AppUtils.isValidEmail(email);
        emailLayout.setError(emailValid ? null : AppUtils.getStringSafe(this, R.string.val_email_address_not_valid));
        // The name checks are read back from the errors just set; any failure returns before a
        // request is made.
        if (firstNameLayout.getError() != null || lastNameLayout.getError() != null || !emailValid) return;

        HashMap<String, String> params = new HashMap<>();
        // Both values come from the keys VerifyMobileNumberActivity writes before it sends the
        // number for verification.
        params.put("mobile_number", PrefStore.getLttString(this, "MOBILE_NUMBER_VERIFY_MOBILE_KEY"));
        params.put("device_unique_id", PrefStore.getLttString(this, "MOBILE_IMEI_VERIFY_MOBILE_KEY"));
        params.put("firstname", firstName);
        params.put("lastname", lastName);
        params.put("email", email);
        // The last argument is empty because no session token exists until this reply.
        new ApiRequestTask(this, "https://api.telecom-app.example/v1/account/signup?language=" + LocaleUtils.getLanguageIndex(this), params, "POST", 0, "", true).startRequest();
    }

    @Override
    public void onApiResponse(ResponseBase response, int requestCode) {
        if (response == null) {
            AppUtils.showToast(AppUtils.getStringSafe(this, R.string.internet_error), this);
            return;
        }
        if (response.getStatus() != 200) {
            DialogHelper.showTypedDialog("DIALOG_TYPE_ERROR", this, null, response.getError().getMessage());
            return;
        }
        try {
            // getString throws when a field is absent, so the reply needs all six fields for the
            // flow to advance.
            JSONObject result = new JSONObject(response.getResult());
            // This token is the session token sent with later authenticated requests.
            ApiRequestTask.saveToken(this, result.getString("token"));
            PrefStore.putLttString(this, "PROFILE_MOBILE_KEY", result.getString("mobile_number"));
            PrefStore.putLttString(this, "PROFILE_FNM_KEY", result.getString("firstname"));
            PrefStore.putLttString(this, "PROFILE_LNM_KEY", result.getString("lastname"));
            PrefStore.putLttString(this, "PROFILE_EMAIL_KEY", result.getString("email"));
            PrefStore.putLttString(this, "PROFILE_SIGNUP_TYPE_KEY", result.getString("signup_type"));
        } catch (JSONException e) {
            e.printStackTrace();
            // Returning here leaves the flow marker unchanged and stays on this screen; fields
            // written before the missing one stay stored.
            return;
        }
        // The progress marker is written only after every profile field has been saved.
        PrefStore.putFlowSignupString(this, "SIGNUP_FLOW_KEY", "SIGNUP_FLOW_SIGNUP_VALUE");
        Intent intent = new Intent(this, ChoosePassCodeActivity.class);
        // Clearing the task means Back from the passcode step cannot reopen this form.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }
}

/*
 * Validates the typed number when Submit is tapped. It stores the number and the device id for the
 * later sign-up request, starts the SMS Retriever, and posts the number with device details to the
 * verify endpoint. A 200 reply opens VerifyVerificationCodeActivity with the number and
 * verification type 0. Other replies show a toast or an error dialog and stay here.
 */
package com.veldeno;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.material.textfield.TextInputLayout;
import com.veldeno.listener.ResponseListener;
import com.veldeno.model.ResponseBase;
import com.veldeno.ui.validate_verification_code.VerifyVerificationCodeActivity;
import com.veldeno.util.ApiRequestTask;
import com.veldeno.util.AppUtils;
import com.veldeno.util.DialogHelper;
import com.veldeno.util.HelpTextResolver;
import com.veldeno.util.LocaleUtils;
import com.veldeno.util.PrefStore;

import java.util.HashMap;

/**
 * Sign-up step 1: the mobile number. A valid number is sent to mobile/verify, which texts a code to it; the code
 * screen opens once the server accepts the number.
 */
public class VerifyMobileNumberActivity extends BaseActivity implements ResponseListener {

    private TextInputLayout mobileLayout;
    private EditText mobileEdit;
    private ImageView mobileLogo;
    /**
     * Holds the last submitted text, so the code screen gets the number that was sent even if the
     * field is edited while the request runs.
     */
    private String mobileNumber = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify_mobile);
        mobileLayout = findViewById(R.id.tilMobileNumber);
        mobileEdit = findViewById(R.id.etMobileNumber);
        mobileLogo = findViewById(R.id.ivMobileLogo);
        findViewById(R.id.tvSubmit).setOnClickListener(v -> submitMobileNumber());
        findViewById(R.id.tvNeedHelp).setOnClickListener(v -> DialogHelper.showTypedDialog("DIALOG_TYPE_NEED_HELP", this, null,
                HelpTextResolver.getHelpText(this, "enter_mobile_number")));
    }

    private void submitMobileNumber() {
        mobileNumber = mobileEdit.getText().toString();
        if (!validateMobileNumber(mobileNumber)) return;
        // Objects.toString turns a null device id into "", so neither the stored value nor the
        // request parameter is null.
        String deviceId = java.util.Objects.toString(AppUtils.getDeviceId(this), "");
        // Both values are saved before the request, so they stay stored even when verification
        // fails; SignUpActivity reads them later.
        PrefStore.putLttString(this, "MOBILE_IMEI_VERIFY_MOBILE_KEY", deviceId);
        PrefStore.putLttString(this, "MOBILE_NUMBER_VERIFY_MOBILE_KEY", mobileNumber);
        // Listening starts before the code is sent, so its SMS is caught.
        SmsRetriever.getClient(this).startSmsRetriever();
        HashMap<String, String> params = new HashMap<>();
        params.put("mobile_number", mobileNumber);
        params.put("device_unique_id", deviceId);
        params.put("device_os", "android");
        // Request code 3434; onApiResponse does not branch on it.
        new ApiRequestTask(this, "https://api.telecom-app.example/v1/mobile/verify?language=" + LocaleUtils.getLanguageIndex(this), params, "POST", 3434, "", true).startRequest();
    }

    /** The rule of UpdateMobileNumberActivity: not blank, at least ten characters, starting with 09. */
    private boolean validateMobileNumber(String number) {
        // 0 means no error, since Android string resource ids are never 0.
        int error = 0;
        // The checks run in order and the first failure wins: "" gets the blank message, "0912"
        // the length message, and a ten-character number such as "0812345678" reaches the prefix
        // check and fails it.
        if (!AppUtils.isNotBlank(number)) error = R.string.val_mobile_blank;
        else if (!AppUtils.isMinTenChars(number)) error = R.string.val_mobile_number_not_valid;
        else if (!number.startsWith("09")) error = R.string.val_mobile_number_prefix_error;
        mobileLayout.setError(error == 0 ? null : AppUtils.getStringSafe(this, error));
        // The logo switches to its error image with the message and back when the number is valid.
        mobileLogo.setImageResource(error == 0 ? R.drawable.mobile_logo : R.drawable.enter_number_error);
        return error == 0;
    }

    @Override
    public void onApiResponse(ResponseBase response, int requestCode) {
        if (response == null) {
            AppUtils.showToast(AppUtils.getStringSafe(this, R.string.internet_error), this);
        } else if (response.getStatus() != 200) {
            DialogHelper.showTypedDialog("DIALOG_TYPE_ERROR", this, null, response.getError().getMessage());
        } else {
            Intent intent = new Intent(this, VerifyVerificationCodeActivity.class);
            intent.putExtra("EXTRA_MOBILE_PHONE", mobileNumber);
            // Type 0 is what this sign-up path passes to the code screen.
            intent.putExtra("EXTRA_VERIFICATION_TYPE_KEY", 0);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
        }
    }
}

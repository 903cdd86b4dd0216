/*
 * Lets the user re-enter credentials for one account service, received as a parcelable extra, and
 * sends them to the server for verification. The service type parsed from the model decides which
 * fields are shown, required and sent: types 9 and 10 hide the password and need only a PIN, while
 * other types need both. Saving from the button or from the PIN field's done key runs validation
 * and then posts the request. On a JSON array reply the typed PIN and password are saved locally
 * and a success dialog appears; dismissing that dialog broadcasts a list refresh and closes the
 * screen.
 */
package com.veldeno;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.veldeno.cache.AccountServiceDao;
import com.veldeno.listener.DialogDismissListener;
import com.veldeno.listener.ResponseListener;
import com.veldeno.model.AccountService;
import com.veldeno.model.ResponseBase;
import com.veldeno.util.ApiRequestTask;
import com.veldeno.util.AppUtils;
import com.veldeno.util.DialogHelper;
import com.veldeno.util.LocaleUtils;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class UpdateAccountPinPasswordActivity extends BaseActivity implements View.OnClickListener, TextView.OnEditorActionListener, ResponseListener, DialogDismissListener {

    /**
     * Set only from the accountServiceModel extra in onCreate; initViews reads it immediately, so
     * the screen must be started with that extra.
     */
    private AccountService accountService;
    private TextView saveButton;
    private TextView headerTitle;
    private TextInputLayout usernameLayout, passwordLayout, pinLayout;
    private ImageView backButton, notificationIcon;
    private EditText usernameField, passwordField, pinField;
    /**
     * Parsed once in initViews from the model's string type with Integer.parseInt, which throws if
     * the value is not numeric; it then steers visibility, validation and the request keys.
     */
    private int serviceType;
    /**
     * Request code that onApiResponse matches to recognise the verify reply.
     */
    private int verifyRequestCode = 506;
    /**
     * Tag given to the success dialog and checked in onDismissedSource, so only that dialog's
     * dismissal closes the screen.
     */
    private String successDialogSource = "success_change";

    private void attemptSave() {
        // validateInputs marks the first failing field and returns false, so no request is sent
        // until every required field passes.
        if (validateInputs()) {
            submitVerification();
        }
    }

    private void submitVerification() {

        String userNameString = usernameField.getText().toString();
        String passwordString = passwordField.getText().toString();
        String pinString = pinField.getText().toString();
        HashMap<String, String> params = new HashMap<>();

        // The password key is always sent, as an empty string when blank, even for types 9 and 10
        // where the field is hidden.
        if (AppUtils.isNotBlank(passwordString)) {
            params.put("password", passwordString);
        } else {
            params.put("password", "");
        }

        // Type 10 sends the PIN as lte_pin with pin empty, and every other type does the reverse.
        // Both keys are left out when the PIN is blank, which validation already rules out.
        if (serviceType == 10) {
            if (AppUtils.isNotBlank(pinString)) {
                params.put("pin", "");
                params.put("lte_pin", pinString);
            }
        } else {
            if (AppUtils.isNotBlank(pinString)) {
                params.put("pin", pinString);
                params.put("lte_pin", "");
            }
        }

        // Types 9 and 10 send the username text as number, and others send it as username; the
        // unused key is sent empty. Both keys are left out when the text is blank.
        if (AppUtils.isNotBlank(userNameString)) {
            if (serviceType == 9 || serviceType == 10) {
                params.put("number", userNameString);
                params.put("username", "");
            } else {
                params.put("username", userNameString);
                params.put("number", "");
            }
        }
        // POSTs to the verify endpoint for this service's id with the bearer token and the
        // language index; the reply comes back to onApiResponse under verifyRequestCode.
        new ApiRequestTask(this, "https://api.telecom-app.example/v1/account/services/" + accountService.getId() + "/verify?language=" + LocaleUtils.getLanguageIndex(this), params, "POST", verifyRequestCode, ApiRequestTask.getBearerToken(this), true).startRequest();

    }

    private void setupHeader() {
        headerTitle = findViewById(R.id.tvAccountTitle);
        backButton = findViewById(R.id.ivAccountBack);
        backButton.setOnClickListener(this);
        notificationIcon = findViewById(R.id.ivNotification);

        headerTitle.setText(AppUtils.getStringSafe(this, R.string.enter_acc_details));
        notificationIcon.setVisibility(View.GONE);
    }

    private void initViews() {
        usernameField = findViewById(R.id.etUserName);
        passwordField = findViewById(R.id.etPassword);
        pinField = findViewById(R.id.etPinCode);
        usernameLayout = findViewById(R.id.tilUserName);
        passwordLayout = findViewById(R.id.tilPassword);
        pinLayout = findViewById(R.id.tilPinCode);
        saveButton = findViewById(R.id.tvSave);
        saveButton.setOnClickListener(this);

        // Only the password and PIN fields clear their error on typing and forward IME actions to
        // onEditorAction; the username field gets neither.
        attachErrorClearing(passwordField, passwordLayout);
        attachErrorClearing(pinField, pinLayout);

        serviceType = Integer.parseInt(accountService.getService_type());
        usernameField.setText(accountService.getUsername().trim());
        // Hiding the password for types 9 and 10 matches validateInputs, which skips the password
        // check for those types.
        if (serviceType == 10 || serviceType == 9) {
            passwordLayout.setVisibility(View.GONE);
        } else {
            passwordLayout.setVisibility(View.VISIBLE);
        }

        setupHeader();
        // Leaving a field runs its single-field check so the error shows before Save is pressed;
        // these checks only set errors and block nothing.
        passwordField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    validatePasswordField(((EditText) v).getText());
                }
            }
        });

        pinField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    validatePinField(((EditText) v).getText());
                }
            }
        });

    }

    private boolean validateInputs() {

        String passwordString = passwordField.getText().toString();
        String pinString = pinField.getText().toString();

        // The checks stop at the first failure, so only one error shows per attempt. For other
        // types a blank password is reported before any PIN problem: a blank password with a
        // 2-character PIN shows only the password error.
        if (serviceType == 10 || serviceType == 9) {
            if (!AppUtils.isNotBlank(pinString)) {
                pinLayout.setError(AppUtils.getStringSafe(this, R.string.val_pincode));
                return false;
            } else {
                // A non-blank PIN must also pass AppUtils.isMinFourChars, and a failure shows the
                // 4-character message instead of the blank one.
                if (!AppUtils.isMinFourChars(pinString)) {
                    pinLayout.setError(AppUtils.getStringSafe(this, R.string.val_pincode_4_char));
                    return false;
                }
            }
        } else {
            if (!AppUtils.isNotBlank(passwordString)) {
                passwordLayout.setError(AppUtils.getStringSafe(this, R.string.val_password));
                return false;
            }
            if (!AppUtils.isNotBlank(pinString)) {
                pinLayout.setError(AppUtils.getStringSafe(this, R.string.val_pincode));
                return false;
            } else {
                if (!AppUtils.isMinFourChars(pinString)) {
                    pinLayout.setError(AppUtils.getStringSafe(this, R.string.val_pincode_4_char));
                    return false;
                }
            }
        }
        return true;
    }

    private void sendAccountRefreshBroadcast() {
        // Local broadcast with the action broadcast_refresh_account_list, sent as the screen
        // closes after success so that a registered receiver in the app can reload.
        Intent sendIntent = new Intent("broadcast_refresh_account_list");
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).sendBroadcast(sendIntent);
    }

    /**
     * Adds a watcher that hides the layout's error as soon as the text changes, and routes the
     * field's IME actions to onEditorAction.
     */
    private void attachErrorClearing(EditText editText, TextInputLayout inputLayout) {
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Disabling errors hides the message; a later setError call with text shows it
                // again.
                inputLayout.setErrorEnabled(false);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        editText.setOnEditorActionListener(this);
    }

    /**
     * Flags only a blank password; the blur check on the PIN adds the length rule.
     */
    private void validatePasswordField(Editable password) {
        String stringPassword = password.toString();
        if (!AppUtils.isNotBlank(stringPassword)) {
            passwordLayout.setError(AppUtils.getStringSafe(this, R.string.val_password));
        }
    }

    private void validatePinField(Editable pin) {
        String stringPin = pin.toString();
        if (!AppUtils.isNotBlank(stringPin)) {
            pinLayout.setError(AppUtils.getStringSafe(this, R.string.val_pincode));
        } else if (!AppUtils.isMinFourChars(stringPin)) {
            pinLayout.setError(AppUtils.getStringSafe(this, R.string.val_pincode_4_char));
        }
    }

    @Override
    public void onApiResponse(ResponseBase responseBase, int requestCode) {
        // Only a 200 reply whose body is a JSON array counts as success. A non-200 reply shows the
        // server's error message, and a null reply shows the generic api_error text.
        if (requestCode == verifyRequestCode) {
            if (responseBase != null) {
                if (responseBase.getStatus() == 200) {

                    String resultString = responseBase.getResult();
                    if (!TextUtils.isEmpty(resultString)) {
                        try {

                            JSONTokener jsonTokener = new JSONTokener(resultString);
                            Object jsonToken = jsonTokener.nextValue();

                            if (jsonToken instanceof JSONObject) {
                                JSONObject jsonObject = new JSONObject(resultString);
                            } else if (jsonToken instanceof JSONArray) {

                                AccountServiceDao accountServiceDao = new AccountServiceDao();
                                // The values are stored as the request carried them, exactly
                                // as typed.
                                accountService.setService_pin(pinField.getText().toString());
                                accountService.setServicePassword(passwordField.getText().toString());
                                // The updated model is stored through AccountServiceDao before the
                                // success dialog, so the cached values change even if the dialog
                                // is never dismissed.
                                accountServiceDao.save(accountService);

                                // Asks a new LTTApplication instance to refresh this service by
                                // id, passing two empty strings and two false flags.
                                new LTTApplication().refreshAccountService(accountService.getId(), "", "", false, false);

                                // Tagged with successDialogSource, so the screen closes when this
                                // dialog is dismissed rather than when the reply arrives.
                                DialogHelper.showTwoButtonDialog(this, AppUtils.getDrawableCompat(this, R.drawable.success_operationcompleted_logo), AppUtils.getStringSafe(this, R.string.dialog_success_title), this, AppUtils.getStringSafe(this, R.string.update_pin_pass_success), false, true, AppUtils.getStringSafe(this, R.string.ok_capital), null, successDialogSource);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    // The keyboard is hidden before the error dialog opens; the message comes from
                    // the server's error object.
                    AppUtils.hideKeyboard(this);
                    DialogHelper.showTypedAlertDialog("DIALOG_TYPE_ERROR", this, this, responseBase.getError().getMessage());
                }
            } else {
                AppUtils.hideKeyboard(this);
                DialogHelper.showTypedDialog("DIALOG_TYPE_ERROR", this, this, AppUtils.getStringSafe(this, R.string.api_error));
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.ivAccountBack:
                AppUtils.hideKeyboard(this);
                finish();
                break;

            case R.id.tvSave:
                attemptSave();
                break;

        }
    }

    /**
     * The layout must be set before initViews looks up views by id, and accountService must be
     * read from the extras before initViews uses it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_account_pin_password);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey("accountServiceModel")) {
                accountService = extras.getParcelable("accountServiceModel");
            }
        }
        initViews();
    }


    @Override
    public void onDismissed(boolean isDismissed) {

    }

    @Override
    public void onDismissedSource(boolean isDismissed, String dialogSource) {

        // Only the success dialog's tag triggers the broadcast and finish; dismissals from other
        // sources leave the screen open.
        if (isDismissed && dialogSource.equalsIgnoreCase(successDialogSource)) {
            AppUtils.hideKeyboard(this);
            sendAccountRefreshBroadcast();
            finish();
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Either the Enter key or the IME done action counts, but only the PIN field starts a
        // save. Returning false leaves the action unconsumed, so the system still applies its
        // default handling.
        if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) || actionId == EditorInfo.IME_ACTION_DONE) {
            switch (v.getId()) {

                case R.id.etPinCode:
                    attemptSave();
                    break;
            }
        }
        return false;
    }

    @Override
    public void onDismissedSourceWithPreviousDialogSource(boolean isDismissed, String dialogSource, String source) {

    }
}

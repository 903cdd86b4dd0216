/*
 * Lets the user re-enter the password and PIN for one account service passed in the arguments, and
 * checks them with a POST to a verify endpoint. onActivityCreated reads the AccountService and an
 * optional login-source flag. initViews then fills in the username and hides the password field
 * for service types 9 and 10. Tapping Save, or pressing Done or Enter on the PIN field, runs
 * validateInputs and then submitVerification. A successful array reply stores the new PIN and
 * password on the AccountService, saves it, and shows a success dialog whose dismissal pops the
 * back stack. When the PIN flag is set, going back and dismissing the dialog pop extra entries.
 */
package com.veldeno.fragments;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.veldeno.LTTApplication;
import com.veldeno.R;
import com.veldeno.cache.AccountServiceDao;
import com.veldeno.cache.IntentExtras;
import com.veldeno.model.AccountService;
import com.veldeno.model.ResponseBase;
import com.veldeno.util.ApiRequestTask;
import com.veldeno.util.AppUtils;
import com.veldeno.util.DialogHelper;
import com.veldeno.util.LocaleUtils;
import com.veldeno.util.LogUtils;
import com.veldeno.listener.BackPressHandler;
import com.veldeno.listener.DialogDismissListener;
import com.veldeno.listener.ResponseListener;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class UpdateAccountPinPasswordFragment extends BaseFragment implements View.OnClickListener,
        TextView.OnEditorActionListener, ResponseListener, DialogDismissListener, BackPressHandler {

    private EditText userNameEdit;
    private EditText passwordEdit;
    private EditText pinCodeEdit;
    private TextView saveButton;
    private TextInputLayout userNameLayout;
    private TextInputLayout passwordLayout;
    private TextInputLayout pinCodeLayout;
    private AccountServiceDao accountRepository;

    /**
     * Tags the verify request; onApiResponse ignores replies carrying any other code.
     */
    private int requestCode = 506;
    private AccountService accountService;
    private int serviceType;
    /**
     * Passed as the success dialog's source and compared in onDismissedSource, so only that
     * dialog's dismissal closes the screen.
     */
    private String successSource = "success_change";
    /**
     * Stays empty unless the argument is present; compared case-insensitively with IS_FROM_PIN_KEY
     * to choose how many back-stack entries to pop.
     */
    private String loginSource = "";
    private TextView titleView;
    private ImageView backButton;
    private ImageView notificationIcon;

    public UpdateAccountPinPasswordFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_update_account_pin_password, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.rootView = view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        accountRepository = new AccountServiceDao();
        // Registers this fragment as the activity's back handler.
        mainActivity.setBackHandler(this);

        Bundle bundle = getArguments();
        if (bundle != null) {
            if (bundle.containsKey("accountServiceModel")) {
                accountService = bundle.getParcelable("accountServiceModel");
            }

            if (bundle.containsKey(IntentExtras.IS_FROM_PIN_KEY)) {
                loginSource = bundle.getString(IntentExtras.IS_FROM_PIN_KEY);
            }
        }

        // initViews needs accountService, so the arguments must contain "accountServiceModel".
        initViews();
    }

    private void initViews() {
        userNameEdit = rootView.findViewById(R.id.etUserName);
        passwordEdit = rootView.findViewById(R.id.etPassword);
        pinCodeEdit = rootView.findViewById(R.id.etPinCode);
        userNameLayout = rootView.findViewById(R.id.tilUserName);
        passwordLayout = rootView.findViewById(R.id.tilPassword);
        pinCodeLayout = rootView.findViewById(R.id.tilPinCode);
        saveButton = rootView.findViewById(R.id.tvSave);
        saveButton.setOnClickListener(this);
        // Only the password and PIN fields get error clearing and the editor-action listener; the
        // username field gets neither.
        bindErrorClear(passwordEdit, passwordLayout);
        bindErrorClear(pinCodeEdit, pinCodeLayout);

        // Throws NumberFormatException when the service type is not a plain integer.
        serviceType = Integer.parseInt(accountService.getService_type());
        userNameEdit.setText(accountService.getUsername().trim());

        // Types 9 and 10 ask for a PIN only, so the password field is hidden and validateInputs
        // skips it.
        if(serviceType == 9 || serviceType == 10) {
            passwordLayout.setVisibility(View.GONE);
        } else {
            passwordLayout.setVisibility(View.VISIBLE);
        }

        headerSet();

        // Losing focus shows an error early without submitting; the error is removed by the text
        // watcher from bindErrorClear.
        passwordEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus) {
                    EditText editText = (EditText) v;
                    validatePassword(editText.getText());
                }
            }
        });

        pinCodeEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus) {
                    EditText editText = (EditText) v;
                    validatePinCode(editText.getText());
                }
            }
        });
    }

    private void headerSet() {
        titleView = rootView.findViewById(R.id.tvAccountTitle);
        backButton = rootView.findViewById(R.id.ivAccountBack);
        backButton.setOnClickListener(this);
        notificationIcon = rootView.findViewById(R.id.ivNotification);
        titleView.setText(AppUtils.getStringSafe(getActivity(), R.string.enter_acc_details));
        notificationIcon.setVisibility(View.GONE);
    }

    /**
     * Only sets an error and never clears it; the next edit clears it.
     */
    private void validatePassword(Editable text) {
        String inputText = text.toString();
        if(!AppUtils.isNotBlank(inputText)){
            passwordLayout.setError(AppUtils.getStringSafe(mainActivity, R.string.val_password));
        }
    }

    /**
     * For example "12" is not blank but fails the minimum-length check, so the four-character
     * message is shown.
     */
    private void validatePinCode(Editable text) {
        String inputText = text.toString();

        if(!AppUtils.isNotBlank(inputText)) {
            pinCodeLayout.setError(AppUtils.getStringSafe(mainActivity, R.string.val_pincode));
        } else {
            if(!AppUtils.isMinFourChars(inputText)) {
                pinCodeLayout.setError(AppUtils.getStringSafe(mainActivity, R.string.val_pincode_4_char));
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tvSave:
                submitIfValid();
                break;
            // With the PIN flag, the service is marked not validly logged in, saved, a refresh
            // broadcast is sent and four entries are popped; otherwise only one.
            case R.id.ivAccountBack:
                AppUtils.hideKeyboard(getActivity());
                // The isNotBlank check comes first, so a null loginSource never reaches
                // equalsIgnoreCase.
                if(AppUtils.isNotBlank(loginSource) && loginSource.equalsIgnoreCase(IntentExtras.IS_FROM_PIN_KEY)) {
                    accountService.setIsValidLogin("false");
                    accountRepository.save(accountService);
                    sendMessage();
                    getFragmentManager().popBackStack();
                    getFragmentManager().popBackStack();
                    getFragmentManager().popBackStack();
                    getFragmentManager().popBackStack();
                } else {
                    getFragmentManager().popBackStack();
                }
                break;
        }
    }

    private void sendMessage() {
        // A local broadcast with no extras; only receivers registered in this process for this
        // action get it.
        Intent intent = new Intent("broadcast_refresh_account_list");
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(mainActivity).sendBroadcast(intent);
    }

    //Validate and Submit
    private void submitIfValid() {
        if (validateInputs()) {
            submitVerification();
        }
    }

    /**
     * Sends the entered credentials to the verify endpoint
     */
    private void submitVerification() {
        // Builds the form fields from the current text; "password" is always sent, empty when
        // blank.
        String username = userNameEdit.getText().toString();
        String password = passwordEdit.getText().toString();
        String pinCode = pinCodeEdit.getText().toString();

        HashMap<String, String> params = new HashMap<>();
        if(AppUtils.isNotBlank(password)) {
            params.put("password", password);
        } else {
            params.put("password", "");
        }

        // Type 10 sends the PIN as lte_pin with an empty pin, while other types do the reverse;
        // for type 10 and PIN "4821" the fields are pin="" and lte_pin="4821". A blank PIN leaves
        // out both keys.
        if(serviceType == 10) {
            if(AppUtils.isNotBlank(pinCode)) {
                params.put("pin", "");
                params.put("lte_pin", pinCode);
            }
        } else {
            if(AppUtils.isNotBlank(pinCode)) {
                params.put("pin", pinCode);
                params.put("lte_pin", "");
            }
        }

        // Types 9 and 10 send the username as "number"; all other types send it as "username".
        if(AppUtils.isNotBlank(username)) {
            if(serviceType == 9 || serviceType == 10) {
                params.put("number", username);
                params.put("username", "");
            } else {
                params.put("username", username);
                params.put("number", "");
            }
        }

        String url = "https://api.operator.example/v1/account/services/"
                + accountService.getId() + "/verify?language=" + LocaleUtils.getLanguageIndex(getActivity());
        // POST carrying the bearer token, tagged with requestCode so onApiResponse picks up the
        // reply.
        ApiRequestTask request = new ApiRequestTask(this, url, params, "POST", requestCode, ApiRequestTask.getBearerToken(getActivity()), false, true);
        request.startRequest();
    }

    /**
     * Stops at the first failure so only one field shows an error; for a type 3 service with both
     * fields blank, only the password error appears.
     */
    private boolean validateInputs() {
        String password = passwordEdit.getText().toString();
        String pinCode = pinCodeEdit.getText().toString();
        if(serviceType == 9 || serviceType == 10) {
            if (!AppUtils.isNotBlank(pinCode)) {
                pinCodeLayout.setError(AppUtils.getStringSafe(mainActivity, R.string.val_pincode));
                return false;
            } else if(!AppUtils.isMinFourChars(pinCode)) {
                pinCodeLayout.setError(AppUtils.getStringSafe(mainActivity, R.string.val_pincode_4_char));
                return false;
            }
        } else {
            if (!AppUtils.isNotBlank(password)) {
                passwordLayout.setError(AppUtils.getStringSafe(mainActivity, R.string.val_password));
                return false;
            } else if (!AppUtils.isNotBlank(pinCode)) {
                pinCodeLayout.setError(AppUtils.getStringSafe(mainActivity, R.string.val_pincode));
                return false;
            } else if(!AppUtils.isMinFourChars(pinCode)) {
                pinCodeLayout.setError(AppUtils.getStringSafe(mainActivity, R.string.val_pincode_4_char));
                return false;
            }
        }
        return true;
    }

    /**
     * Any text change turns off the layout's error display, which removes the message set by
     * validation.
     */
    private void bindErrorClear(final EditText editText, final TextInputLayout layout) {
        editText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                layout.setErrorEnabled(false);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        editText.setOnEditorActionListener(this);
    }

    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        // && binds tighter than ||, so this means an Enter key event or the Done action; only the
        // PIN field submits, and returning false leaves the action unconsumed.
        if (keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER || actionId == EditorInfo.IME_ACTION_DONE) {
            if (textView.getId() == R.id.etPinCode) {
                submitIfValid();
            }
        }
        return false;
    }

    @Override
    public void onLoginDialogDismissed(boolean isSuccess) {
        if(isSuccess) {
            if (AppUtils.isNotBlank(loginSource) && loginSource.equalsIgnoreCase(IntentExtras.IS_FROM_PIN_KEY)) {
                new LTTApplication().refreshAccountService(accountService.getId(), "", "", false, false);
                accountService.setIsValidLogin("false");
                accountRepository.save(accountService);
                sendMessage();
                getFragmentManager().popBackStack();
                getFragmentManager().popBackStack();
                getFragmentManager().popBackStack();
            }
        }
    }

    @Override
    public void onApiResponse(ResponseBase data, int requestCode) {

        if(requestCode == this.requestCode) {
            if(data != null) {
                if(data.getStatus() == 200) {
                    String str = data.getResult();
                    if(!TextUtils.isEmpty(str)) {
                        try {
                            Object json = new JSONTokener(str).nextValue();

                            if (json instanceof JSONObject) {
                                JSONObject jsonPostObject = new JSONObject(str);
                            } else if (json instanceof JSONArray) {
                                AccountServiceDao accountRepository = new AccountServiceDao();
                                // The PIN and password are read from the fields when the reply
                                // arrives, trimmed, and stored on the same AccountService that was
                                // submitted.
                                accountService.setService_pin(pinCodeEdit.getText().toString().trim());
                                accountService.setServicePassword(passwordEdit.getText().toString().trim());
                                accountRepository.save(accountService);

                                Drawable dr = AppUtils.getDrawableCompat(getActivity(), R.drawable.success_operationcompleted_logo);
                                String title = AppUtils.getStringSafe(getActivity(), R.string.dialog_success_title);
                                String message = AppUtils.getStringSafe(getActivity(), R.string.update_pin_pass_success);
                                String positiveBtnText = AppUtils.getStringSafe(getActivity(), R.string.ok_capital);
                                // The success dialog carries successSource, so closing it reaches
                                // onDismissedSource and closes the screen.
                                DialogHelper.showTwoButtonDialog(getActivity(), dr, title, this, message, false, true, positiveBtnText, null, successSource);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    LogUtils.log(data.getError().getMessage());
                    AppUtils.hideKeyboard(getActivity());
                    DialogHelper.showTypedDialogSafely("DIALOG_TYPE_ERROR", getActivity(), this, data.getError().getMessage());
                }
            } else {
                AppUtils.hideKeyboard(getActivity());
                DialogHelper.showTypedDialog("DIALOG_TYPE_ERROR", getActivity(), this, AppUtils.getStringSafe(getActivity(), R.string.api_error));
            }
        }
    }

    @Override
    public void onDismissed(boolean isSuccess) {

    }

    @Override
    public void onDismissedSource(boolean isSuccess, String source) {
        if (isSuccess && source.equalsIgnoreCase(successSource)) {
            AppUtils.hideKeyboard(getActivity());
            if(AppUtils.isNotBlank(loginSource) && loginSource.equalsIgnoreCase(IntentExtras.IS_FROM_PIN_KEY)) {
                getFragmentManager().popBackStack();
                getFragmentManager().popBackStack();
            } else {
                getFragmentManager().popBackStack();
            }
        }
    }

    @Override
    public void onDismissedSourceWithPreviousDialogSource(boolean isSuccess, String source, String previousSource) {

    }
}

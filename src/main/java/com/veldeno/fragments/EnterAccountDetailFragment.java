/*
 * Collects credentials for one service type, registers them with the account-services API and
 * saves the result locally. initViews reads the type from the "id" argument, requests that type's
 * required fields (code 223) to learn the username suffix, and shows mobile number and PIN for
 * types 9 and 10 or username, password and PIN for the others. Submitting validates the form,
 * copies the inputs into the shared string fields and POSTs them (code 222); onResponse reads
 * those same fields back to build the saved AccountService. A MAX_ACCOUNTS_PER_SERVICE_EXCEEDED
 * error detours through AssociatedDevicesFragment, whose confirmation resends the POST.
 */
package com.veldeno.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.textfield.TextInputLayout;
import com.veldeno.LTTApplication;
import com.veldeno.R;
import com.veldeno.associateddevices.AssociatedDevicesFragment;
import com.veldeno.cache.AccountServiceDao;
import com.veldeno.model.AccountService;
import com.veldeno.model.ResponseBase;
import com.veldeno.util.ApiRequestTask;
import com.veldeno.util.AppUtils;
import com.veldeno.util.LocaleUtils;
import com.veldeno.util.LogUtils;
import com.veldeno.listener.DialogDismissListener;
import com.veldeno.listener.ResponseListener;
import com.veldeno.util.DialogHelper;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Acts as the listener for its own clicks, API responses, dialog dismissals and keyboard actions,
 * so every callback is routed by view id, request code or dialog source.
 */
public class EnterAccountDetailFragment extends BaseFragment implements View.OnClickListener, ResponseListener, DialogDismissListener, TextView.OnEditorActionListener {

    private TextView titleView, addButton, suffixView;
    private EditText userNameField, passwordField, pinCodeField, mobileNumberField, friendlyNameField;
    private TextInputLayout userNameLayout, passwordLayout, pinCodeLayout, mobileNumberLayout, friendlyNameLayout;
    private ImageView backButton, notificationIcon;
    private FrameLayout userArFrame, userFrame;
    /**
     * Set from the "id" argument in initViews and left at 0 when that key is absent; it drives
     * which fields are shown, which are validated and how the PIN is sent.
     */
    private int serviceType;
    /**
     * usernameSuffix keeps its default unless the required-fields response supplies a "suffix" for
     * the username. The other strings hold the values from the last submit and are read later by
     * onResponse and openAssociatedDevices.
     */
    private String usernameSuffix = "@service.example", userName = "", password = "", pin = "", mobileNumber = "", friendlyName = "";

    /**
     * The four focus handlers validate only when a field loses focus, so an error appears as the
     * user leaves the field; the watcher from bindErrorClearing hides it again on the next
     * keystroke.
     */
    private void onMobileNumberFocusChanged(View view, boolean hasFocus) {
        if (!hasFocus) {
            EditText editText = (EditText) view;
            validateMobileNumber(editText.getText());
        }
    }

    private void onUserNameFocusChanged(View view, boolean hasFocus) {
        if (!hasFocus) {
            EditText editText = (EditText) view;
            validateUserName(editText.getText());
        }
    }

    private void onPasswordFocusChanged(View view, boolean hasFocus) {
        if (!hasFocus) {
            EditText editText = (EditText) view;
            validatePassword(editText.getText());
        }
    }

    private void onPinCodeFocusChanged(View view, boolean hasFocus) {
        if (!hasFocus) {
            EditText editText = (EditText) view;
            validatePinCode(editText.getText());
        }
    }

    /**
     * Moves the typed username clear of the suffix label, which sits over the end of the field.
     * For language index "0" the current padding is passed back unchanged; otherwise the end
     * padding becomes the suffix width plus 20 px, e.g. a 120 px suffix gives 140 px.
     */
    private void adjustUserNamePadding() {
        if (getActivity() != null) {
            if (LocaleUtils.getLanguageIndex(getActivity()).equalsIgnoreCase("0")) {
                userNameField.setPaddingRelative(userNameField.getPaddingStart(), userNameField.getPaddingTop(), userNameField.getPaddingEnd(), userNameField.getPaddingBottom());
            } else {
                userNameField.setPaddingRelative(userNameField.getPaddingStart(), userNameField.getPaddingTop(), suffixView.getWidth() + 20, userNameField.getPaddingBottom());
            }
        }
    }

    /**
     * Hides the layout's error on any text change, so a stale message never stays over edited
     * input. It also routes keyboard actions to onEditorAction, which submits only from the
     * friendly-name field.
     */
    private void bindErrorClearing(EditText editText, TextInputLayout textInputLayout) {
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                textInputLayout.setErrorEnabled(false);
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        editText.setOnEditorActionListener(this);
    }

    /**
     * These validators only set errors and never clear them; clearing is left to the text watcher.
     */
    private void validatePassword(Editable text) {
        if (!AppUtils.isNotBlank(text.toString())) {
            passwordLayout.setError(AppUtils.getStringSafe(mainActivity, R.string.val_password));
        }
    }

    /**
     * Blank input gets the required message; non-blank input that fails AppUtils.isMinNineChars
     * gets the not-valid message instead, so only one error is shown.
     */
    private void validateMobileNumber(Editable text) {
        if (!AppUtils.isNotBlank(text.toString())) {
            mobileNumberLayout.setError(AppUtils.getStringSafe(mainActivity, R.string.val_service_number));
        } else if (!AppUtils.isMinNineChars(text.toString())) {
            mobileNumberLayout.setError(AppUtils.getStringSafe(mainActivity, R.string.val_service_number_not_valid));
        }
    }

    private void validatePinCode(Editable text) {
        if (!AppUtils.isNotBlank(text.toString())) {
            pinCodeLayout.setError(AppUtils.getStringSafe(mainActivity, R.string.val_pincode));
        } else if (!AppUtils.isMinFourChars(text.toString())) {
            pinCodeLayout.setError(AppUtils.getStringSafe(mainActivity, R.string.val_pincode_4_char));
        }
    }

    /**
     * After the error is set, the username layout's own padding is reset to zero.
     */
    private void validateUserName(Editable text) {
        if (!AppUtils.isNotBlank(text.toString())) {
            userNameLayout.setError(AppUtils.getStringSafe(mainActivity, R.string.val_user_name));
            userNameLayout.setPadding(0, 0, 0, 0);
        }
    }

    private void headerSet() {

        titleView = rootView.findViewById(R.id.tvAccountTitle);
        backButton = rootView.findViewById(R.id.ivAccountBack);
        backButton.setOnClickListener(this);
        notificationIcon = rootView.findViewById(R.id.ivNotification);
        String enterAccDetails = AppUtils.getStringSafe(getActivity(), R.string.enter_acc_details);
        titleView.setText(enterAccDetails);
        notificationIcon.setVisibility(View.GONE);
    }

    /**
     * The POST is sent only when validateForm accepts every field shown for the current service
     * type.
     */
    private void submitForm() {
        if (validateForm()) {
            createAccountService();
        }
    }

    /**
     * Local broadcast, delivered only to receivers registered in this app's process for the
     * "broadcast_refresh_main_page" action.
     */
    private void sendMessage() {

        Intent intent = new Intent("broadcast_refresh_main_page");

        LocalBroadcastManager.getInstance(mainActivity).sendBroadcast(intent);
    }

    /**
     * Copies the inputs into the shared fields first, because onResponse reads them after the
     * request returns to build the saved record.
     */
    private void createAccountService() {
        userName = userNameField.getText().toString();
        password = passwordField.getText().toString();
        pin = pinCodeField.getText().toString();
        mobileNumber = mobileNumberField.getText().toString();
        friendlyName = friendlyNameField.getText().toString();

        HashMap<String, String> params = new HashMap<>();

        // Blank username, password or number is sent as an empty string, so those keys are always
        // present in the request.
        if (AppUtils.isNotBlank(userName)) {
            params.put("username", userName);
        } else {
            params.put("username", "");
        }

        if (AppUtils.isNotBlank(password)) {
            params.put("password", password);
        } else {
            params.put("password", "");
        }
        // Type 10 sends the PIN as "lte_pin" with an empty "pin"; every other type does the
        // reverse. For type 10 with PIN "1234", pin="" and lte_pin="1234". A blank PIN sends
        // neither key.
        if (serviceType == 10) {
            if (AppUtils.isNotBlank(pin)) {
                params.put("pin", "");
                params.put("lte_pin", pin);
            }
        } else {
            if (AppUtils.isNotBlank(pin)) {
                params.put("pin", pin);
                params.put("lte_pin", "");
            }
        }
        if (AppUtils.isNotBlank(mobileNumber)) {
            params.put("number", mobileNumber);
        } else {
            params.put("number", "");
        }
        params.put("service_type", String.valueOf(serviceType));

        // The friendly name falls back to the username, then to the mobile number. For type 9 with
        // no friendly name and a hidden, empty username field, it becomes the number.
        if (AppUtils.isNotBlank(friendlyName)) {
            params.put("friendly_name", friendlyName);
        } else if (AppUtils.isNotBlank(userName)) {
            params.put("friendly_name", userName);
        } else {
            params.put("friendly_name", mobileNumber);
        }

        // Tagged with request code 222 so onResponse can tell it from the required-fields lookup.
        // It carries the bearer token and the language index as a query parameter.
        ApiRequestTask apiRequestTask = new ApiRequestTask(EnterAccountDetailFragment.this, "https://api.service.example/v1/account/services?language=" + LocaleUtils.getLanguageIndex(getActivity()), params, "POST", 222, ApiRequestTask.getBearerToken(getActivity()), false, true);
        apiRequestTask.startRequest();
    }

    private void fetchRequiredFields() {
        HashMap<String, String> params = new HashMap<>();

        // Tagged with code 223 and sent with an empty token; it is built from serviceType, so
        // serviceType must be set before this call.
        ApiRequestTask apiRequestTask = new ApiRequestTask(EnterAccountDetailFragment.this, "https://api.service.example/v1/services/" + serviceType + "?language=" + LocaleUtils.getLanguageIndex(getActivity()), params, "GET", 223, "", true);
        apiRequestTask.startRequest();
    }

    /**
     * Forwards the last submitted values, with the PIN under both "pin" and "lte_pin". The
     * callback is attached after the fragment is opened; a positive answer makes retryAfterConfirm
     * send the registration again.
     */
    private void openAssociatedDevices() {
        com.veldeno.base.BaseFragment<Boolean> fragment = new AssociatedDevicesFragment();
        Bundle bundle = new Bundle();
        bundle.putString("username", userName);
        bundle.putString("password", password);
        bundle.putString("pin", pin);
        bundle.putString("number", mobileNumber);
        bundle.putString("lte_pin", pin);
        bundle.putString("service_type", String.valueOf(serviceType));
        mainActivity.openFragment(fragment, true, false, true, true, AssociatedDevicesFragment.class.getSimpleName(), bundle);
        fragment.setCallback(isConfirm -> retryAfterConfirm(isConfirm));
    }

    /**
     * Stops at the first failing check, so at most one error is shown per submit. Types 9 and 10
     * check the number and then the PIN; the other types check username, password and PIN and skip
     * the number. It returns true only when every check for the type passes.
     */
    private boolean validateForm() {

        String enteredUserName = userNameField.getText().toString();
        String enteredPassword = passwordField.getText().toString();
        String enteredPin = pinCodeField.getText().toString();
        friendlyNameField.getText().toString();
        String enteredMobileNumber = mobileNumberField.getText().toString();

        if (serviceType == 9 || serviceType == 10) {
            if (!AppUtils.isNotBlank(enteredMobileNumber)) {
                mobileNumberLayout.setError(AppUtils.getStringSafe(mainActivity, R.string.val_service_number));
                return false;
            } else if (!AppUtils.isMinNineChars(enteredMobileNumber)) {
                mobileNumberLayout.setError(AppUtils.getStringSafe(mainActivity, R.string.val_service_number_not_valid));
                return false;
            } else if (!AppUtils.isNotBlank(enteredPin)) {
                pinCodeLayout.setError(AppUtils.getStringSafe(mainActivity, R.string.val_pincode));
                return false;
            } else if (!AppUtils.isMinFourChars(enteredPin)) {
                pinCodeLayout.setError(AppUtils.getStringSafe(mainActivity, R.string.val_pincode_4_char));
                return false;
            }
        } else if (!AppUtils.isNotBlank(enteredUserName)) {
            userNameLayout.setError(AppUtils.getStringSafe(mainActivity, R.string.val_user_name));
            return false;
        } else if (!AppUtils.isNotBlank(enteredPassword)) {
            passwordLayout.setError(AppUtils.getStringSafe(mainActivity, R.string.val_password));
            return false;
        } else if (!AppUtils.isNotBlank(enteredPin)) {
            pinCodeLayout.setError(AppUtils.getStringSafe(mainActivity, R.string.val_pincode));
            return false;
        } else if (!AppUtils.isMinFourChars(enteredPin)) {
            pinCodeLayout.setError(AppUtils.getStringSafe(mainActivity, R.string.val_pincode_4_char));
            return false;
        }
        return true;
    }

    /**
     * Resends the POST with createAccountService, which reads the field text again at that point.
     */
    private void retryAfterConfirm(Boolean isSuccess) {

        if (isSuccess) {
            createAccountService();
        }
    }

    /**
     * Request code 222 is the registration POST and 223 is the required-fields lookup; any other
     * code is ignored.
     */
    @Override
    public void onResponse(ResponseBase response, int requestCode) {

        if (requestCode == 222) {
            if (response != null) {
                if (response.getStatus() == 200) {

                    String responseData = response.getResult();

                    if (!TextUtils.isEmpty(responseData)) {

                        try {
                            // Peeks at the top-level JSON value, so a body that is an array or a
                            // scalar is skipped without an exception and no dialog is shown.
                            Object json = new JSONTokener(responseData).nextValue();

                            if (json instanceof JSONObject) {
                                JSONObject jsonObject = new JSONObject(responseData);

                                LogUtils.log(jsonObject.toString());
                                String serviceId = "";
                                // A record is saved only when the body has "service_id"; without
                                // it the success dialog still appears, with an empty service id.
                                if (jsonObject.has("service_id")) {
                                    serviceId = jsonObject.getString("service_id");
                                    AccountServiceDao accountServiceDao = new AccountServiceDao();

                                    AccountService accountService = new AccountService();
                                    accountService.setId(serviceId);
                                    accountService.setService_type(String.valueOf(serviceType));
                                    // Mirrors the request's fallbacks: the stored username falls
                                    // back to the mobile number, and the friendly name falls back
                                    // to the username and then the number.
                                    if (AppUtils.isNotBlank(userName)) {
                                        accountService.setUsername(userName);
                                    } else {
                                        accountService.setUsername(mobileNumber);
                                    }
                                    accountService.setServicePassword(password);
                                    accountService.setService_pin(pin);
                                    if (AppUtils.isNotBlank(friendlyName)) {
                                        accountService.setFriendlyName(friendlyName);
                                    } else if (AppUtils.isNotBlank(userName)) {
                                        accountService.setFriendlyName(userName);
                                    } else {
                                        accountService.setFriendlyName(mobileNumber);
                                    }

                                    accountServiceDao.save(accountService);
                                }
                                // The service id is passed as the dialog source. onDismissedSource
                                // receives it back as currentDialogSource and hands it to
                                // refreshAccountService.
                                DialogHelper.showTwoButtonDialog(getActivity(), AppUtils.getDrawableCompat(getActivity(), R.drawable.success_operationcompleted_logo),
                                        AppUtils.getStringSafe(getActivity(), R.string.dialog_success_title),
                                        this, response.getMessage(), false, true, AppUtils.getStringSafe(getActivity(), R.string.ok_capital),
                                        null, serviceId);

                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                } else {
                    // On a non-200 status the error code chooses the path: an exceeded account
                    // limit leads to the associated-devices screen, and any other error shows its
                    // message in an error dialog.
                    if (response.getError().getCode().equals("MAX_ACCOUNTS_PER_SERVICE_EXCEEDED")) {
                        openAssociatedDevices();
                    } else {
                        AppUtils.hideKeyboard(getActivity());
                        DialogHelper.showTypedDialogSafely("DIALOG_TYPE_ERROR", getActivity(), EnterAccountDetailFragment.this, response.getError().getMessage());
                    }
                }
            } else {
                // A null response, with no body or status to read, gets the generic API error
                // dialog.
                AppUtils.hideKeyboard(getActivity());
                DialogHelper.showTypedDialog("DIALOG_TYPE_ERROR", getActivity(), EnterAccountDetailFragment.this, AppUtils.getStringSafe(getActivity(), R.string.api_error));
            }
        } else if (requestCode == 223) {
            if (response != null) {
                if (response.getStatus() == 200) {
                    String responseData = response.getResult();

                    if (!TextUtils.isEmpty(responseData)) {

                        try {
                            Object json = new JSONTokener(responseData).nextValue();

                            if (json instanceof JSONObject) {
                                JSONObject jsonObject = new JSONObject(responseData);
                                // getJSONArray throws when "required_fields" is absent, and the
                                // catch below absorbs it. Only an entry with both "name" and
                                // "suffix", whose name matches "username" ignoring case, changes
                                // the suffix.
                                JSONArray jsonArray = jsonObject.getJSONArray("required_fields");
                                if (jsonArray != null) {
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        JSONObject jsonObject1 = jsonArray.getJSONObject(i);
                                        if (jsonObject1.has("suffix")&&jsonObject1.has("name")){
                                            if(jsonObject1.getString("name").equalsIgnoreCase("username")) {
                                                usernameSuffix = jsonObject1.getString("suffix");
                                                suffixView.setText(usernameSuffix);
                                                Handler handler = new Handler();
                                                // The 300 ms delay gives the layout pass time to
                                                // measure the new suffix text before
                                                // adjustUserNamePadding reads its width.
                                                handler.postDelayed(() -> adjustUserNamePadding(), 300);
                                            }
                                        }
                                    }
                                }

                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                } else {
                    // A failed lookup is only logged; the default suffix stays in place.
                    LogUtils.log(response.getError().getMessage());
                }
            }
        }
    }

    /**
     * initViews runs here rather than in onCreateView because it needs rootView, which
     * onViewCreated assigns earlier.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initViews();
    }

    @Override
    public void onClick(View view) {
        // The add button submits the form; the back arrow hides the keyboard before navigating
        // back.
        switch (view.getId()) {
            case R.id.tvEnterAccAdd:
                submitForm();
                break;
            case R.id.ivAccountBack:
                AppUtils.hideKeyboard(getActivity());
                mainActivity.onBackPressed();
                break;
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_enter_account_detail, container, false);
    }

    @Override
    public void onDismissed(boolean isSuccess) {

    }

    @Override
    public void onDismissedSourceWithPreviousDialogSource(boolean isSuccess, String currentDialogSource, String previousDialogSource) {

    }

    /**
     * The success source is the service id set in onResponse. The refresh reads the trimmed
     * password and PIN field text, not the stored copies. The two back presses leave this screen
     * and the one before it.
     */
    @Override
    public void onDismissedSource(boolean isSuccess, String currentDialogSource) {

        if (isSuccess) {

            sendMessage();
            LTTApplication lttApplication = new LTTApplication();
            lttApplication.refreshAccountService(currentDialogSource, passwordField.getText().toString().trim(), pinCodeField.getText().toString().trim(), true, false);
            mainActivity.onBackPressed();
            mainActivity.onBackPressed();
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Enter or the Done action submits only from the friendly-name field. Returning false in
        // every case leaves the event to the default handling.
        if (((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) || actionId == EditorInfo.IME_ACTION_DONE)) {
            switch (v.getId()) {
                case R.id.etFriendlyName:
                    submitForm();
                    return false;
            }
        }
        return false;
    }

    @Override
    public void onResume() {
        // Hides the bottom navigation each time the screen returns to the foreground.
        super.onResume();
        mainActivity.setBottomNavigationVisible(false);

    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Kept in rootView because initViews and headerSet look up every view through it.
        rootView = view;

    }

    void initViews() {

        // serviceType is read before fetchRequiredFields because the lookup URL is built from it.
        Bundle bundle = getArguments();
        if (bundle != null) {
            if (bundle.containsKey("id")) {
                serviceType = bundle.getInt("id");
            }
        }

        fetchRequiredFields();
        headerSet();
        passwordField = rootView.findViewById(R.id.etPassword);
        pinCodeField = rootView.findViewById(R.id.etPinCode);
        friendlyNameField = rootView.findViewById(R.id.etFriendlyName);
        mobileNumberField = rootView.findViewById(R.id.etMobileNumber);

        mobileNumberLayout = rootView.findViewById(R.id.tilMobileNumber);
        passwordLayout = rootView.findViewById(R.id.tilPassword);
        pinCodeLayout = rootView.findViewById(R.id.tilPinCode);
        friendlyNameLayout = rootView.findViewById(R.id.tilFriendlyName);

        addButton = rootView.findViewById(R.id.tvEnterAccAdd);
        userArFrame = rootView.findViewById(R.id.frameUserAr);
        userFrame = rootView.findViewById(R.id.frameUser);

        // Language index "0" uses the views ending in Ar and hides the other frame; any other
        // index does the reverse. Either way, types 9 and 10 hide the username frame entirely.
        if (LocaleUtils.getLanguageIndex(getActivity()).equalsIgnoreCase("0")) {
            if (serviceType == 9 || serviceType == 10) {
                userArFrame.setVisibility(View.GONE);

            } else {
                userArFrame.setVisibility(View.VISIBLE);
            }
            userFrame.setVisibility(View.GONE);
            userNameField = rootView.findViewById(R.id.etUserNameAr);
            suffixView = rootView.findViewById(R.id.txtUserNameSuffixAr);
            userNameLayout = rootView.findViewById(R.id.tilUserNameAr);
        } else {
            if (serviceType == 9 || serviceType == 10) {
                userFrame.setVisibility(View.GONE);

            } else {
                userFrame.setVisibility(View.VISIBLE);
            }
            userArFrame.setVisibility(View.GONE);
            suffixView = rootView.findViewById(R.id.txtUserNameSuffix);
            userNameField = rootView.findViewById(R.id.etUserName);
            userNameLayout = rootView.findViewById(R.id.tilUserName);
        }
        // Types 9 and 10 swap the password input for the mobile number; the PIN and friendly-name
        // layouts are never hidden here.
        if (serviceType == 9 || serviceType == 10) {
            passwordLayout.setVisibility(View.GONE);
            mobileNumberLayout.setVisibility(View.VISIBLE);

        } else {
            passwordLayout.setVisibility(View.VISIBLE);
            mobileNumberLayout.setVisibility(View.GONE);
        }
        // setup fields with TextInputLayout
        bindErrorClearing(userNameField, userNameLayout);
        bindErrorClearing(passwordField, passwordLayout);
        bindErrorClearing(pinCodeField, pinCodeLayout);
        bindErrorClearing(friendlyNameField, friendlyNameLayout);
        bindErrorClearing(mobileNumberField, mobileNumberLayout);
        addButton.setOnClickListener(this);
        // The focus listeners are attached after the language branch, so they bind to whichever
        // username field was chosen.
        mobileNumberField.setOnFocusChangeListener((v, hasFocus) -> onMobileNumberFocusChanged(v, hasFocus));
        userNameField.setOnFocusChangeListener((v, hasFocus) -> onUserNameFocusChanged(v, hasFocus));
        passwordField.setOnFocusChangeListener((v, hasFocus) -> onPasswordFocusChanged(v, hasFocus));
        pinCodeField.setOnFocusChangeListener((v, hasFocus) -> onPinCodeFocusChanged(v, hasFocus));

    }


}

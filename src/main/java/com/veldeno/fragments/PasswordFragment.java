/*
 * Lets the user change the password of one stored account service. onActivityCreated reads the
 * service id from the arguments; initViews then loads that service from AccountServiceDao, hides
 * the tab bar and wires the three fields, each of which strips spaces as typed and checks itself
 * on focus loss. Save, or the Done action on the confirm field, runs validateAndSubmit, which
 * shows the first failing rule or posts the change along with the service's stored password, pin
 * and username. onResponse saves the new password locally and shows a success or error dialog, and
 * onDismissedSource acts on that dialog's source tag.
 */
package com.veldeno.fragments;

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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.textfield.TextInputLayout;
import com.veldeno.R;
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

public class PasswordFragment extends BaseFragment implements View.OnClickListener, ResponseListener, TextView.OnEditorActionListener, DialogDismissListener {
    private TextView saveButton,headerTitle;
    private EditText oldPasswordField, newPasswordField,confirmPasswordField;
    private TextInputLayout oldPasswordLayout,newPasswordLayout,confirmPasswordLayout;
    private ImageView backButton,notificationIcon;
    /**
     * These default to empty so the blank checks and equalsIgnoreCase in submitPasswordChange work
     * when the stored service lacks a value; serviceId stays null if the arguments carry no id.
     */
    private String serviceId, username = "", servicePassword = "", servicePin = "", serviceType = "";
    private AccountServiceDao accountServiceDao;
    private AccountService accountService;
    /**
     * Source tag of the INVALID_LOGIN dialog; onDismissedSource compares against it to open the
     * pin and password update screen.
     */
    private String  updateNowAction = "update_now";

    public PasswordFragment() {
    }

    /**
     * The focus-loss check flags only a blank old password; the text watcher clears the error on
     * the next edit.
     */
    private void validateOldPassword(final Editable value) {
        if (!AppUtils.isNotBlank(value.toString().trim())) {
            oldPasswordLayout.setError(AppUtils.getStringSafe(getActivity(), R.string.val_old_password));
        }
    }

    /**
     * A blank value gets the required message, and a non-blank one failing
     * AppUtils.isValidPassword gets the at-least-6-characters message.
     */
    private void validateNewPassword(final Editable value) {
        if (AppUtils.isNotBlank(value.toString().trim())) {
            if (!AppUtils.isValidPassword(value.toString().trim())) {
                newPasswordLayout.setError(AppUtils.getStringSafe(getActivity(), R.string.val_new_password_at_least_6_char));
            }
        } else {
            newPasswordLayout.setError(AppUtils.getStringSafe(getActivity(), R.string.val_new_password));
        }
    }

    /**
     * Compares against the new-password field's current text; the checks run as blank, format,
     * then mismatch, so only the first failure is shown. The mismatch test here ignores letter
     * case.
     */
    private void validateConfirmPassword(final Editable value) {
        String newPassword = newPasswordField.getText().toString();
        if (AppUtils.isNotBlank(value.toString().trim())) {
            if (!AppUtils.isValidPassword(value.toString().trim())) {
                confirmPasswordLayout.setError(AppUtils.getStringSafe(getActivity(), R.string.val_confirm_password_at_least_6_char));
            } else if (!newPassword.equalsIgnoreCase(value.toString())) {
                confirmPasswordLayout.setError(AppUtils.getStringSafe(getActivity(), R.string.val_password_match));
            }
        } else {
            confirmPasswordLayout.setError(AppUtils.getStringSafe(getActivity(), R.string.val_confirm_password));
        }
    }

    private void headerSet() {
        headerTitle = rootView.findViewById(R.id.tvAccountTitle);
        backButton = rootView.findViewById(R.id.ivAccountBack);
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(this);
        notificationIcon = rootView.findViewById(R.id.ivNotification);
        headerTitle.setText(AppUtils.getStringSafe(getActivity(), R.string.password));
        notificationIcon.setVisibility(View.GONE);
    }

    /**
     * Builds the POST body: both passwords trimmed, and the service's stored password always
     * present, sent empty when blank.
     */
    private void submitPasswordChange() {
        HashMap<String, String> params = new HashMap<>();
        params.put("old_password", oldPasswordField.getText().toString().trim());
        params.put("new_password", newPasswordField.getText().toString().trim());
        if (AppUtils.isNotBlank(servicePassword)) {
            params.put("password", servicePassword);
        } else {
            params.put("password", "");
        }

        // With a stored pin, type "10" sends it as lte_pin with pin empty, and other types do the
        // reverse; with no stored pin neither key is sent.
        if (serviceType.equalsIgnoreCase("10")) {
            if (AppUtils.isNotBlank(servicePin)) {
                params.put("pin", "");
                params.put("lte_pin", servicePin);
            }
        } else {
            if (AppUtils.isNotBlank(servicePin)) {
                params.put("pin", servicePin);
                params.put("lte_pin", "");
            }
        }


        // Types "9" and "10" send the username as number, other types as username; a blank
        // username sends neither key.
        if (serviceType.equalsIgnoreCase("9") || serviceType.equalsIgnoreCase("10")) {
            if (AppUtils.isNotBlank(username)) {
                params.put("username", "");
                params.put("number", username);
            }
        } else {
            if (AppUtils.isNotBlank(username)) {
                params.put("username", username);
                params.put("number", "");
            }
        }

        String serviceEndPointForPasswordUpdate = "https://api.telecom.example/v1/account/services/" + serviceId + "/change-password?language=" + LocaleUtils.getLanguageIndex(mainActivity);
        // Must match the 111 that onResponse checks to route this request's reply.
        int SERVICE_PASSWORD = 111;
        ApiRequestTask taskObject = new ApiRequestTask(this, serviceEndPointForPasswordUpdate, params, "POST", SERVICE_PASSWORD, ApiRequestTask.Companion.getBearerToken(getActivity()), true);
        taskObject.startRequest();
    }

    /**
     * Installs the space-stripping watcher, clears the layout error on every edit, and sends the
     * keyboard action to onEditorAction.
     */
    private void setupPasswordField(final EditText field, final TextInputLayout fieldLayout) {
        field.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String text = field.getText().toString();

                // setText re-enters onTextChanged, and the second pass finds no spaces, so the
                // recursion stops after one level. Example: typing "ab c" becomes "abc" with the
                // cursor at the end.
                if (text.length() > 0 && text.contains(" ")) {
                    field.setText(field.getText().toString().replaceAll(" ", ""));
                    field.setSelection(field.getText().length());
                }
                // Any edit hides the error, so a message stays only until the user types again.
                fieldLayout.setErrorEnabled(false);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        field.setOnEditorActionListener(this);
    }

    private void validateAndSubmit() {
        // The checks run in order and stop at the first failure, so at most one error is shown per
        // tap. Example: a blank old password with a short new one flags only the old field.
        AppUtils.hideKeyboard(getActivity());
        String oldPassword = oldPasswordField.getText().toString();
        String newPassword = newPasswordField.getText().toString();
        String confirmPassword = confirmPasswordField.getText().toString();
        if (!AppUtils.isNotBlank(oldPassword)) {
            oldPasswordLayout.setError(AppUtils.getStringSafe(getActivity(), R.string.val_old_password));
        } else if (!AppUtils.isNotBlank(newPassword)) {
            newPasswordLayout.setError(AppUtils.getStringSafe(getActivity(), R.string.val_new_password));
        } else if (!AppUtils.isValidPassword(newPassword)) {
            newPasswordLayout.setError(AppUtils.getStringSafe(getActivity(), R.string.val_new_password_at_least_6_char));
        } else if (!AppUtils.isNotBlank(confirmPassword)) {
            confirmPasswordLayout.setError(AppUtils.getStringSafe(getActivity(), R.string.val_confirm_password));
        } else if (!AppUtils.isValidPassword(confirmPassword)) {
            confirmPasswordLayout.setError(AppUtils.getStringSafe(getActivity(), R.string.val_confirm_password_at_least_6_char));
        } else if (!newPassword.equals(confirmPassword)) {
            confirmPasswordLayout.setError(AppUtils.getStringSafe(getActivity(), R.string.val_password_match));
        } else {
            submitPasswordChange();
        }
    }

    @Override
    public void onResponse(ResponseBase responseBase, int requestCode) {
        // A null response is ignored here, so no dialog appears.
        if (responseBase != null) {
            if (requestCode == 111) {

                if (responseBase.getStatus() == 200) {
                    // On success the cached service gets the trimmed new password, so later
                    // requests send it; an empty result body skips both the save and the dialog.
                    if (!TextUtils.isEmpty(responseBase.getResult())) {
                        accountService.setServicePassword(newPasswordField.getText().toString().trim());
                        accountServiceDao.save(accountService);
                        // The IS_SUCCESS_CHANGE tag makes onDismissedSource leave the screen when
                        // the dialog is confirmed.
                        DialogHelper.showTwoButtonDialog(getActivity(), AppUtils.getDrawableCompat(getActivity(),
                                R.drawable.success_operationcompleted_logo), AppUtils.getStringSafe(getActivity(), R.string.dialog_success_title),
                                this, AppUtils.getStringSafe(getActivity(), R.string.password_chnage_successfully),
                                false, true, AppUtils.getStringSafe(getActivity(), R.string.ok_capital),
                                null, "IS_SUCCESS_CHANGE");
                    }

                } else {
                    AppUtils.hideKeyboard(getActivity());
                    // INVALID_LOGIN shows the server message plus a hint to update the service
                    // pin, with an update button tagged updateNowAction; other codes show only the
                    // server message.
                    if(responseBase.getError().getCode().equalsIgnoreCase("INVALID_LOGIN")) {
                        DialogHelper.showUpdatePinWarningDialog(getActivity(), AppUtils.getDrawableCompat(getActivity(),
                                R.drawable.error_logo), AppUtils.getStringSafe(getActivity(), R.string.dialog_error_title),
                                this, responseBase.getError().getMessage()+"\n"+AppUtils.getStringSafe(getActivity(), R.string.update_service_pin),
                                true, true,AppUtils.getStringSafe(getActivity(), R.string.update_now),AppUtils.getStringSafe(getActivity(), R.string.cancel_text),updateNowAction);
                    }else{
                    DialogHelper.showTypedDialogSafely("DIALOG_TYPE_ERROR", getActivity(), this,
                            responseBase.getError().getMessage());
                }}
            }
        }

    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle extras = getArguments();
        // Must run before initViews, which looks the service up by this id.
        if (extras != null) {
            if (extras.containsKey("id")) {
                serviceId = extras.getString("id");
            }
        }
        initViews();

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivAccountBack:
                AppUtils.hideKeyboard(getActivity());
                mainActivity.onBackPressed();
                break;
            case R.id.txtSave:
                validateAndSubmit();
                break;
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_password, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Shows the tab bar again after initViews hid it.
        mainActivity.setTabLayoutVisible(true);
    }

    @Override
    public void onDismissedSource(boolean isContinue, String source) {
        // Only a confirming dismissal acts; cancelling keeps the user on this screen.
        if (isContinue) {
            if (source.equalsIgnoreCase("IS_SUCCESS_CHANGE")) {
                mainActivity.onBackPressed();
            } else if (source.equalsIgnoreCase(updateNowAction)) {
                Bundle bundle = new Bundle();
                // The loaded service is handed to the update screen under the key
                // accountServiceModel.
                bundle.putParcelable("accountServiceModel", accountService);
                mainActivity.replaceFragment(new UpdateAccountPinPasswordFragment(), true, true, false, true, UpdateAccountPinPasswordFragment.class.getSimpleName(), bundle);
            }
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Fires on a hardware Enter key-down or the IME Done action; only the confirm field
        // submits, and other fields fall through.
        if (((event != null) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_DOWN))
                || (actionId == EditorInfo.IME_ACTION_DONE)) {
            switch (v.getId()) {
                case R.id.etConfirmPassword:
                    validateAndSubmit();
                    break;
            }

        }
        // Returning false lets the system still apply its default handling of the action.
        return false;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView = view;

    }

    void initViews() {
        // Hidden while this screen is open; onDestroy shows it again.
        mainActivity.setTabLayoutVisible(false);
        headerSet();
        saveButton = rootView.findViewById(R.id.txtSave);
        saveButton.setOnClickListener(this);
        oldPasswordField = rootView.findViewById(R.id.edtOldPass);
        newPasswordField = rootView.findViewById(R.id.edtNewPass);
        confirmPasswordField = rootView.findViewById(R.id.etConfirmPassword);
        oldPasswordLayout = rootView.findViewById(R.id.tilOldPass);
        newPasswordLayout = rootView.findViewById(R.id.tilNewPass);
        confirmPasswordLayout = rootView.findViewById(R.id.tilConfirmPass);
        setupPasswordField(oldPasswordField, oldPasswordLayout);
        setupPasswordField(newPasswordField, newPasswordLayout);
        setupPasswordField(confirmPasswordField, confirmPasswordLayout);
        accountServiceDao = new AccountServiceDao();
        // serviceId must name a stored service, since the result is dereferenced right away.
        accountService = accountServiceDao.findById(serviceId);

        // Cached values replace the empty defaults only when they are non-blank.
        if (AppUtils.isNotBlank(accountService.getUsername())) {
            username = accountService.getUsername();
        }
        if (AppUtils.isNotBlank(accountService.getServicePassword())) {
            servicePassword = accountService.getServicePassword();
        }
        if (AppUtils.isNotBlank(accountService.getService_type())) {
            serviceType = accountService.getService_type();
        }
        if (AppUtils.isNotBlank(accountService.getService_pin())) {
            servicePin = accountService.getService_pin();
        }
        // Focus-loss validation shows errors while the user moves between fields, before Save runs
        // the full chain.
        oldPasswordField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    validateOldPassword(((EditText) v).getText());
                }
            }
        });
        newPasswordField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    validateNewPassword(((EditText) v).getText());
                }
            }
        });
        confirmPasswordField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    validateConfirmPassword(((EditText) v).getText());
                }
            }
        });

    }

    /**
     * No-op; this screen acts only through onDismissedSource.
     */
    @Override
    public void onDismissed(boolean isContinue) {

    }

    @Override
    public void onDismissedSourceWithPreviousDialogSource(boolean isContinue, String source, String sourcePrevious) {

    }
}

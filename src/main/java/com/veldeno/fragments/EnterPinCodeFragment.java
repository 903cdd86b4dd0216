/*
 * Confirms a locally stored service PIN and then asks the API to reset that service's password.
 * The AccountService comes from the "accountServiceModel" argument, read in onActivityCreated
 * before initViews shows its username. The button or the Done key on the PIN field validates the
 * PIN against the stored one and POSTs the reset with code 111. On success the local record is
 * saved again and a success dialog opens; dismissing it opens UpdateAccountPinPasswordFragment
 * with the same AccountService.
 */
package com.veldeno.fragments;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.textfield.TextInputLayout;
import com.veldeno.R;
import com.veldeno.cache.AccountServiceDao;
import com.veldeno.cache.IntentExtras;
import com.veldeno.model.AccountService;
import com.veldeno.model.ResponseBase;
import com.veldeno.util.AppUtils;
import com.veldeno.util.DialogHelper;
import com.veldeno.util.ApiRequestTask;
import com.veldeno.listener.DialogDismissListener;
import com.veldeno.listener.ResponseListener;

import java.util.HashMap;

public class EnterPinCodeFragment extends BaseFragment implements View.OnClickListener, TextView.OnEditorActionListener, ResponseListener, DialogDismissListener {

    private TextView titleView, submitButton;
    private ImageView backButton, notificationIcon;
    private EditText pinCodeField, userNameField;
    private TextInputLayout userNameLayout, pinCodeLayout;
    /**
     * Stays null when the argument is missing, yet initViews, validateInputs and resetPassword all
     * dereference it, so callers must supply the parcel.
     */
    private AccountService accountService;


    private void headerSet() {

        titleView = rootView.findViewById(R.id.tvAccountTitle);
        backButton = rootView.findViewById(R.id.ivAccountBack);
        backButton.setOnClickListener(this);
        notificationIcon = rootView.findViewById(R.id.ivNotification);
        String enterPinCode = AppUtils.getStringSafe(getActivity(), R.string.enter_pin_code);
        titleView.setText(enterPinCode);
        notificationIcon.setVisibility(View.GONE);
    }


    private void submitPinCode() {
        if (validateInputs()) {
            // call reset password api
            resetPassword();
        }
    }

    /**
     * Sends the service id both in the path and as the "id" parameter, together with the entered
     * PIN and the bearer token.
     */
    private void resetPassword() {

        HashMap<String, String> params = new HashMap<>();
        params.put("id", accountService.getId());
        params.put("pin", pinCodeField.getText().toString());

        ApiRequestTask apiRequestTask = new ApiRequestTask(this, "https://api.service.example/v1/account/services/" + accountService.getId() + "/reset-password", params, "POST", 111,
                ApiRequestTask.Companion.getBearerToken(getActivity()), true);
        apiRequestTask.startRequest();
    }


    /**
     * Only the PIN field gets error clearing and keyboard submission; the username field only
     * displays the stored username.
     */
    private void initViews() {

        userNameField = rootView.findViewById(R.id.etUserName);
        pinCodeField = rootView.findViewById(R.id.etPinCode);
        userNameLayout = rootView.findViewById(R.id.tilUserName);
        pinCodeLayout = rootView.findViewById(R.id.tilPinCode);
        submitButton = rootView.findViewById(R.id.tvSubmit);
        submitButton.setOnClickListener(this);

        bindErrorClearing(pinCodeField, pinCodeLayout);

        userNameField.setText(accountService.getUsername().trim());
        headerSet();


    }

    /**
     * The checks run in order: blank, then AppUtils.isMinFourChars, then an exact, case-sensitive
     * match with the stored PIN. With a stored "1234", an entry of "1243" passes the first two and
     * fails the third.
     */
    private boolean validateInputs() {

        String pinCode = pinCodeField.getText().toString();
        if (!AppUtils.isNotBlank(pinCode)) {
            pinCodeLayout.setError(AppUtils.getStringSafe(mainActivity, R.string.val_pincode));
            return false;
        } else if (!AppUtils.isMinFourChars(pinCode)) {
            pinCodeLayout.setError(AppUtils.getStringSafe(mainActivity, R.string.val_pincode_4_char));
            return false;
        } else if (!pinCode.equals(accountService.getService_pin())) {
            pinCodeLayout.setError(AppUtils.getStringSafe(mainActivity, R.string.val_pin_match));
            return false;
        }
        return true;
    }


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
     * A null response shows the internet-error toast; only request code 111 is handled otherwise.
     */
    @Override
    public void onResponse(ResponseBase response, int requestCode) {

        if (response != null) {
            if (requestCode == 111) {
                if (response.getStatus() == 200) {
                    // The source tag "IS_SUCCESS_RESET_PIN_PASS" is matched in onDismissedSource
                    // to open the update screen. The local record is changed and saved right after
                    // the dialog is shown.
                    DialogHelper.showTwoButtonDialog(getActivity(), AppUtils.getDrawableCompat(getActivity(), R.drawable.success_operationcompleted_logo),
                            AppUtils.getStringSafe(getActivity(), R.string.dialog_success_title),
                            this, AppUtils.getStringSafe(getActivity(), R.string.password_reset_successfully) + "\n\n" + AppUtils.getStringSafe(getActivity(), R.string.update_account_detail)
                            , false, true, AppUtils.getStringSafe(getActivity(), R.string.ok_capital),
                            null, "IS_SUCCESS_RESET_PIN_PASS");
                    AccountServiceDao accountServiceDao=new AccountServiceDao();
                    accountService.setServicePassword("q");
                    accountServiceDao.save(accountService);

                } else {
                    // A non-200 status shows the server's error message, and the stored record is
                    // left unchanged.
                    DialogHelper.showTypedDialogSafely("DIALOG_TYPE_ERROR", getActivity(), this, response.getError().getMessage());
                }
            }

        } else {
            Toast.makeText(getContext(), R.string.internet_error, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            if (bundle.containsKey("accountServiceModel")) {
                accountService = bundle.getParcelable("accountServiceModel");
            }
        }
        initViews();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tvSubmit:
                submitPinCode();
                break;
            case R.id.ivAccountBack:
                AppUtils.hideKeyboard(getActivity());
                mainActivity.onBackPressed();
                break;
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_enter_pin_code, container, false);
    }

    /**
     * Restores the bottom navigation that onResume hides while this screen is showing.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        mainActivity.setBottomNavigationVisible(true);
    }

    @Override
    public void onDismissed(boolean isSuccess) {

    }

    @Override
    public void onDismissedSourceWithPreviousDialogSource(boolean isSuccess, String currentDialogSource, String previousDialogSource) {

    }

    /**
     * Acts only on a positive dismissal of the reset-success dialog. It passes the updated
     * AccountService on, with IS_FROM_PIN_KEY as both the key and the value.
     */
    @Override
    public void onDismissedSource(boolean isSuccess, String currentDialogSource) {
        if (isSuccess) {
            if (currentDialogSource.equalsIgnoreCase("IS_SUCCESS_RESET_PIN_PASS")) {
                Bundle bundle = new Bundle();
                bundle.putParcelable("accountServiceModel", accountService);
                bundle.putString(IntentExtras.IS_FROM_PIN_KEY, IntentExtras.IS_FROM_PIN_KEY);
                mainActivity.openFragment(new UpdateAccountPinPasswordFragment(), true, true, false, true, UpdateAccountPinPasswordFragment.class.getSimpleName(), bundle);
            }
        }
    }

    @Override
    public boolean onEditorAction(TextView view, int actionId, KeyEvent keyEvent) {
        // Enter or Done submits only from the PIN field; returning false leaves the event to the
        // default handling.
        if (((keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER) || actionId == EditorInfo.IME_ACTION_DONE)) {
            switch (view.getId()) {
                case R.id.etPinCode:
                    submitPinCode();
                    return false;
            }
        }
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        mainActivity.setBottomNavigationVisible(false);

    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Stored in rootView because initViews and headerSet find every view through it.
        rootView = view;

    }
}

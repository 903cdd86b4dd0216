/*
 * Shows the devices linked to one service in a list and lets the user delete one after a
 * fingerprint or passcode check. Setup reads the service id from the fragment arguments and puts a
 * local entry for the verified mobile number first. It then sends a GET whose reply, request code
 * 111, appends the server's devices and binds the adapter. A delete tap stores the row index and
 * shows a confirmation, then a fingerprint or passcode check chosen by a saved preference, and a
 * passed check sends a DELETE, code 222, whose reply removes that stored row. The selected index,
 * the fingerprint dialog and the wrong-passcode counter are shared by these callbacks.
 */
package com.veldeno.fragments;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.veldeno.R;
import com.veldeno.WelcomeActivity;
import com.veldeno.adapter.DeviceAdapter;
import com.veldeno.model.ConnectedDevice;
import com.veldeno.model.ResponseBase;
import com.veldeno.util.ApiRequestTask;
import com.veldeno.util.AppUtils;
import com.veldeno.util.DialogHelper;
import com.veldeno.util.FingerprintAuthHelper;
import com.veldeno.util.PrefStore;
import com.veldeno.listener.FingerprintResultListener;
import com.veldeno.listener.DeviceDeleteListener;
import com.veldeno.listener.DialogCheckListener;
import com.veldeno.listener.DialogDismissListener;
import com.veldeno.listener.FingerprintListener;
import com.veldeno.listener.ResponseListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * One object receives its own network replies, the adapter's delete taps, dialog buttons and
 * fingerprint or passcode results, so each callback tells its flows apart by request code or by a
 * source string.
 */
public class ConnectedDevicesFragment extends BaseFragment implements View.OnClickListener, ResponseListener, DeviceDeleteListener, DialogDismissListener, FingerprintResultListener, FingerprintListener, DialogCheckListener {

    private ImageView backButton;
    private ImageView settingButton;
    private TextView titleView;
    private RecyclerView deviceList;
    /**
     * Backing list handed to the adapter. When a verified number is saved, index 0 is the local
     * "(you)" row and server rows follow in reply order.
     */
    private List<ConnectedDevice> devices = new ArrayList<>();
    private DeviceAdapter adapter;
    private String serviceId;
    /**
     * Set in showDeleteConfirm; deleteDevice reads the id at this position and the 222 reply
     * removes this position, so it must not change while a delete is pending.
     */
    private int selectedIndex;
    /**
     * Built in onDismissedSource only when the fingerprint preference is set; while it is null,
     * showFingerprintPrompt shows its dialog but starts no scan.
     */
    private FingerprintAuthHelper fingerprintAuth;
    /**
     * The fingerprint prompt, kept so the passcode path and the passcode results can dismiss it.
     */
    private AlertDialog dialog;
    /**
     * Source of the most recent wrong passcode; the empty default makes the first failure start
     * the count at 1.
     */
    private String lastFailedSource = "";
    private int attempts = 0;


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // serviceId is used in the paths of both the GET and the DELETE request.
        Bundle bundle = getArguments();
        if (bundle != null && bundle.containsKey("id")) {
            serviceId = bundle.getString("id");
        }
        // initViews needs rootView, which onViewCreated has already set by the time this lifecycle
        // callback runs.
        initViews();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_connected_device, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.rootView = view;
    }

    private void initViews() {
        // Hidden for this screen and shown again in onDestroy.
        mainActivity.setBottomBarVisible(false);
        titleView = rootView.findViewById(R.id.tvTitle);
        backButton = rootView.findViewById(R.id.ivBack);
        backButton.setOnClickListener(this);
        settingButton = rootView.findViewById(R.id.ivSetting);
        titleView.setText(AppUtils.getStringSafe(getActivity(), R.string.connected_devices));
        settingButton.setVisibility(View.GONE);

        deviceList = rootView.findViewById(R.id.rvConnectedDevice);
        deviceList.setLayoutManager(new LinearLayoutManager(mainActivity));
        // The current device is not taken from the server: it is a local row holding only the
        // mobile number with a " (you)" suffix, with no id set on it.
        String mobileNumber = PrefStore.getLttString(mainActivity, "MOBILE_NUMBER_VERIFY_MOBILE_KEY");
        if (AppUtils.isNotBlank(mobileNumber)) {
            ConnectedDevice currentDevice = new ConnectedDevice();
            currentDevice.setMobile_number(mobileNumber + " (you)");
            devices.add(currentDevice);
        }
        // Offline, the list is bound at once with just the local row; online, binding waits for
        // the 111 reply. The GET is sent in both cases.
        if (!AppUtils.isOnline(mainActivity)) {
            if (devices.size() > 0) {
                adapter = new DeviceAdapter(mainActivity, devices, this);
                deviceList.setAdapter(adapter);
            }
        }
        loadDevices();
    }

    private void loadDevices() {
        Map<String, String> params = new HashMap<>();
        // Request code 111 routes the reply to the list branch of onResponse; the params map stays
        // empty for this GET.
        ApiRequestTask apiRequestTask = new ApiRequestTask(this, "https://api.provider.example/v1/account/services/" + serviceId + "/devices", params, "GET", 111, ApiRequestTask.Companion.getBearerToken(getActivity()), true);
        apiRequestTask.startRequest();
    }

    @Override
    public void showDeleteConfirm(int index) {
        // Stored before the dialog opens so the later check and request act on this row; the
        // dialog's source string picks the next step in onDismissedSource.
        selectedIndex = index;
        DialogHelper.showSpannableTwoButtonDialog(getActivity(),
                AppUtils.getDrawableCompat(getActivity(), R.drawable.warning_change_pass),
                AppUtils.getStringSafe(getContext(), R.string.warning),
                this,
                AppUtils.getStringSafe(getActivity(), R.string.warning_delete_account_device),
                true,
                true,
                AppUtils.getStringSafe(getActivity(), R.string.yes),
                AppUtils.getStringSafe(getActivity(), R.string.cancel_text),
                "IS_FROM_DELETE_ACCOUNT_DEVICE",
                "");
    }

    @Override
    public void showFingerprintPrompt(boolean fingerPrintAvailable, String from) {
        if (fingerPrintAvailable) {
            String message = "";

            // Only the delete source gets a message; any other source shows the prompt with an
            // empty message.
            if (from.equalsIgnoreCase("IS_FROM_DELETE_ACCOUNT_DEVICE")) {
                message = AppUtils.getStringSafe(getActivity(), R.string.fingerprint_scan_your_finger_chnage_password);
            }
            dialog = DialogHelper.showHtmlTwoButtonDialog(getActivity(),
                    AppUtils.getDrawableCompat(getActivity(), R.drawable.finger_scan),
                    getActivity().getString(R.string.warning),
                    this,
                    message,
                    true,
                    true,
                    AppUtils.getStringSafe(getActivity(), R.string.enter_passcode_dialog_title),
                    AppUtils.getStringSafe(getActivity(), R.string.cancel_capital_text),
                    "FINGER_PRINT_ENTER_PASSCODE_CLICKED",
                    from);
            // A scan starts only on API 23 and later and only once fingerprintAuth has been built.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (fingerprintAuth != null) {
                    fingerprintAuth.startAuthentication();
                }
            }
        } else {
            // Without a usable fingerprint the passcode dialog opens directly for the same source.
            DialogHelper.showPasscodeDialog(getActivity(), from, this, true);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivBack:
                getActivity().onBackPressed();
                break;
        }
    }

    @Override
    public void onResponse(ResponseBase responseBase, int requestCode) {
        // A null reply is ignored entirely, so the list is not bound in that case.
        if (responseBase != null) {
            if (requestCode == 111) {
                // For a non-200 status, an empty body, an object body or a parse error, the
                // adapter below is still rebound with whatever devices already holds.
                if (responseBase.getStatus() == 200) {
                    String responseFromApi = responseBase.getResult();
                    if (!TextUtils.isEmpty(responseFromApi)) {
                        try {
                            Object jsonObject = new JSONTokener(responseFromApi).nextValue();
                            if (jsonObject instanceof JSONObject) {
                                // do nothing
                            } else if (jsonObject instanceof JSONArray) {
                                // Each element needs string fields "id" and "mobile_number"; a
                                // missing one throws, ends the loop and keeps the rows added
                                // before it.
                                JSONArray jsonArray = new JSONArray(responseFromApi);
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject itemObject = jsonArray.getJSONObject(i);
                                    ConnectedDevice item = new ConnectedDevice();
                                    String id = itemObject.getString("id");
                                    String mobileNumber = itemObject.getString("mobile_number");
                                    item.setId(id);
                                    item.setMobile_number(mobileNumber);
                                    devices.add(item);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                }
                // A new adapter replaces any earlier one, including the one bound while offline.
                adapter = new DeviceAdapter(mainActivity, devices, this);
                deviceList.setAdapter(adapter);
            } else if (requestCode == 222) {
                if (responseBase.getStatus() == 200) {
                    String responseFromApi = responseBase.getResult();
                    if (!TextUtils.isEmpty(responseFromApi)) {
                        try {
                            Object jsonObject = new JSONTokener(responseFromApi).nextValue();
                            if (jsonObject instanceof JSONObject) {
                                // do nothing
                            } else if (jsonObject instanceof JSONArray) {
                                // Only an array body counts as success. Example: with rows [you,
                                // A, B] and selectedIndex 2, B is removed and the list redrawn.
                                devices.remove(selectedIndex);
                                adapter.notifyDataSetChanged();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onDialogConfirmed(boolean yesButtonClicked, String source) {
        if (yesButtonClicked) {
            // A correct passcode for the delete source arrives here (onPasscodeResult); the yes on
            // the confirmation itself goes to onDismissedSource, which asks for that check first.
            if (source.equalsIgnoreCase("IS_FROM_DELETE_ACCOUNT_DEVICE")) {
                deleteDevice();
            } else if (source.equalsIgnoreCase("Forgot_Pass_dialog")) {
                // This branch chains a second confirmation whose source "Forgot_Pass_dialog_reset"
                // is handled in onDismissedSource.
                DialogHelper.showTwoButtonDialog(getActivity(), AppUtils.getDrawableCompat(getActivity(), R.drawable.reset_logo),
                        AppUtils.getStringSafe(getContext(), R.string.warning), this, AppUtils.getStringSafe(getActivity(), R.string.reset_are_you_text),
                        true, true, AppUtils.getStringSafe(getActivity(), R.string.yes), AppUtils.getStringSafe(getActivity(), R.string.cancel_text),
                        "Forgot_Pass_dialog_reset");
            }
        }
    }

    private void deleteDevice() {
        Map<String, String> params = new HashMap<>();
        // The id of the row stored by showDeleteConfirm is appended to the service path, and code
        // 222 routes the reply to the removal branch.
        String id = devices.get(selectedIndex).getId();
        ApiRequestTask apiRequestTask = new ApiRequestTask(this, "https://api.provider.example/v1/account/services/" + serviceId + "/devices/" + id, params, "DELETE", 222, ApiRequestTask.Companion.getBearerToken(getActivity()), true);
        apiRequestTask.startRequest();
    }

    @Override
    public void onDismissedSource(boolean isDismissed, String source) {
        if (isDismissed) {
            if (source.equalsIgnoreCase("IS_FROM_DELETE_ACCOUNT_DEVICE")) {

                // When the saved setting equals the success value, a fingerprint helper is built
                // with this fragment as both listeners and the delete source, and asked to check
                // availability; any other value opens the passcode dialog.
                String fingerprintSetting = PrefStore.getLttString(getActivity(), "PROFILE_SETTING_FINGERPRINT_KEY");

                if (fingerprintSetting.equalsIgnoreCase("PROFILE_SETTING_FINGERPRINT_SUCCESS_VALUE")) {
                    fingerprintAuth = new FingerprintAuthHelper(getActivity(), this, source, this);
                    fingerprintAuth.checkFingerprintAvailability();
                } else {
                    DialogHelper.showPasscodeDialog(getActivity(), source, this, false);
                }
            } else if (source.equalsIgnoreCase("Forgot_Pass_dialog_reset")) {
                // Final steps of the reset flow: a success dialog with source
                // "OPERATION_COMPLETED", whose dismissal opens WelcomeActivity.
                AppUtils.showSuccessDialog(getContext(), this, "OPERATION_COMPLETED");
            } else if (source.equalsIgnoreCase("OPERATION_COMPLETED")) {
                Intent welcomeIntent = new Intent(getActivity(), WelcomeActivity.class);
                // NEW_TASK together with CLEAR_TASK clears the existing task, so back cannot
                // return to this screen.
                welcomeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(welcomeIntent);
                getActivity().overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
            }
        }
    }

    @Override
    public void onDismissed(boolean isDismissed) {

    }


    @Override
    public void onDismissedSourceWithPreviousDialogSource(boolean yesButtonClicked, String currentDialogSource, String previousDialogSource) {
        if (yesButtonClicked) {
            if (currentDialogSource.equalsIgnoreCase("FINGER_PRINT_ENTER_PASSCODE_CLICKED")) {
                // The fingerprint prompt closes first so it does not stay on screen under the
                // passcode dialog.
                if (dialog != null) {
                    dialog.dismiss();
                }
                // The original source is passed on, so a correct passcode here still reaches the
                // delete branch in onDialogConfirmed.
                DialogHelper.showPasscodeDialog(getActivity(), previousDialogSource, this, true);
            } else if (currentDialogSource.equalsIgnoreCase("FINGER_PRINT_SUCCESS_CLICKED")) {
                // The success button deletes only when the flow began from the delete
                // confirmation.
                if (previousDialogSource.equalsIgnoreCase("IS_FROM_DELETE_ACCOUNT_DEVICE")) {
                    deleteDevice();
                }
            }
        }
    }

    @Override
    public void onPasscodeDialogResult(boolean success, String source) {
        // A successful scan resets the counter, but lastFailedSource keeps the last failing source.
        if (success) {
            if (dialog != null) {
                dialog.dismiss();
            }
            // Any success clears the count, so later failures start again from 1.
            attempts = 0;
            if (source.equalsIgnoreCase("IS_FROM_DELETE_ACCOUNT_DEVICE")) {
                deleteDevice();
            }
        } else {
            // Count consecutive wrong attempts for the same source
            if (AppUtils.isNotBlank(lastFailedSource)) {
                if (source.equalsIgnoreCase(lastFailedSource)) {
                    attempts++;
                } else {
                    attempts = 1;
                }
            } else {
                attempts = 1;
            }


            // Recorded after counting, so the next failure is compared with this source.
            lastFailedSource = source;

            // At the third failure the count returns to 0, the fingerprint prompt closes and a new
            // passcode dialog opens for the same source.
            if (attempts == 3) {
                attempts = 0;
                if (dialog != null) {
                    dialog.dismiss();
                }
                DialogHelper.showPasscodeDialog(getActivity(), source, this, true);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Shows the bottom bar again, since initViews hid it.
        mainActivity.setBottomBarVisible(true);
    }
}

/*
 * Drives a settings screen that switches the app between English and Arabic, toggles fingerprint
 * unlock, opens notification settings, and guards phone reset and account deletion behind a
 * fingerprint scan or a passcode. Each flow runs through dialogs that carry an action string such
 * as RESET_MOBILE_CLICKED, and the dialog, fingerprint and network callbacks below branch on that
 * string to pick the next step. The fingerprint toggle's state lives in the
 * PROFILE_SETTING_FINGERPRINT_KEY preference. initViews reads that preference, and the switch and
 * scan callbacks write it. Views are bound only after onViewCreated stores rootView and
 * onActivityCreated calls initViews.
 */
package com.veldeno.fragments;

import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.app.NotificationChannel;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import com.veldeno.MainActivity;
import com.veldeno.R;
import com.veldeno.WelcomeActivity;
import com.veldeno.util.ApiRequestTask;
import com.veldeno.util.AppUtils;
import com.veldeno.util.DialogHelper;
import com.veldeno.util.FingerprintAuthCallback;
import com.veldeno.util.FingerprintAuthHelper;
import com.veldeno.util.LocaleUtils;
import com.veldeno.util.LogUtils;
import com.veldeno.util.PrefStore;
import com.veldeno.model.ResponseBase;
import com.veldeno.adapter.SignupLanguageAdapter;
import com.veldeno.listener.DialogDismissListener;
import com.veldeno.listener.DialogCheckListener;
import com.veldeno.listener.FingerprintResultListener;
import com.veldeno.listener.FingerprintListener;
import com.veldeno.listener.ResponseListener;

import java.security.KeyStore;
import java.util.HashMap;
import java.util.Objects;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Passes itself as the listener for view clicks, spinner and switch events, dialogs, network
 * requests and fingerprint helpers, so one instance receives every outcome and tells them apart by
 * view id, request code or action string.
 */
public class ProfileSettingFragment extends BaseFragment implements View.OnClickListener, DialogDismissListener, DialogCheckListener, ResponseListener, AdapterView.OnItemSelectedListener, CompoundButton.OnCheckedChangeListener, FingerprintResultListener, FingerprintListener {

    /**
     * passcodeDialog holds the scan dialog built in onFingerprintAvailability for reset or
     * terminate. fingerprintDialog holds the one shown while enabling fingerprint unlock. Both are
     * kept so a successful scan, repeated failures or the enter-passcode button can dismiss them
     * later.
     */
    AlertDialog passcodeDialog, fingerprintDialog;
    /**
     * Created anew for each reset or terminate attempt while fingerprint unlock is stored as on;
     * it stays null until then, which is why onFingerprintAvailability checks it before starting a
     * scan.
     */
    FingerprintAuthHelper fingerprintAuthHelper;
    private TextView tvTitle;
    private ImageView ivBack, ivSetting;
    private RelativeLayout rlChangePasscode, rlResetMobile, rlTerminateMobile;
    private RelativeLayout rlEditProfile;
    private Spinner spinnerLanguage;
    private SwitchCompat switchFingerprint;
    private String[] languageNames;
    private FingerprintManager fingerprintManager;
    private KeyguardManager keyguardManager;
    /**
     * Set by createFingerprintKey and read by initFingerprintCipher, so the key must be created
     * first; if creation fails before this is assigned, initFingerprintCipher hits null, catches
     * the exception and returns false.
     */
    private KeyStore keyStore;
    private KeyGenerator keyGenerator;
    private Cipher cipher;
    private FingerprintManager.CryptoObject cryptoObject;
    /**
     * Kept so stopFingerprintListening can cancel the scan that startFingerprintAuth started.
     */
    private FingerprintAuthCallback fingerprintHandler;
    /**
     * While false, the next spinner selection event is swallowed: onItemSelected flips it to true
     * and returns. It starts false so the spinner's initial selection is ignored, and
     * onChangeLanguageCancelled sets it false again so its own revert selection is ignored too.
     */
    private boolean ignoreNextLanguageSelection = false;
    private boolean initialized = false;
    /**
     * Spinner position the user picked, 0 for English and 1 for Arabic as laid out in
     * languageNames; read when the confirm dialog or request 177 applies the locale.
     */
    private int selectedLanguageIndex = 0;
    /**
     * Set true in initViews when the preference says fingerprint unlock is on, so restoring the
     * switch to checked there does not start the availability check again.
     */
    private boolean fingerprintEnabled = false;
    /**
     * Together with lastFingerprintAction, counts consecutive failed scans for one action; a
     * failure for a different action restarts the count at 1, and reaching 3 resets it to 0.
     */
    private int failedAttempts = 0;
    private String lastFingerprintAction = "";


    /**
     * The array order fixes spinner positions: index 0 is English and index 1 is Arabic, matching
     * the en/ar mapping in onChangeLanguageConfirmed and onResponse.
     */
    public ProfileSettingFragment() {
        languageNames = new String[]{"English", "العربية"};
    }

    /**
     * Runs when the user accepts the language dialog. FIRST_TIME_API_CALL is written before
     * restartApp ends the process, so the stored flag is what carries over into the restarted app.
     */
    private void onChangeLanguageConfirmed(DialogInterface dialog, int which) {
        dialog.dismiss();
        PrefStore.putLttString(mainActivity, "FIRST_TIME_API_CALL", "true");
        Log.d("AAA", "onActivityCreated Profile1: " + PrefStore.getLttString(mainActivity, "FIRST_TIME_API_CALL"));
        if (selectedLanguageIndex == 0) {
            LocaleUtils.setLanguage(getActivity(), "en");
            restartApp(true);
        } else {
            LocaleUtils.setLanguage(getActivity(), "ar");
            restartApp(true);
        }
        Log.d("AAA", "onActivityCreated Profile2: " + PrefStore.getLttString(mainActivity, "FIRST_TIME_API_CALL"));
    }

    /**
     * Reverts the spinner to the other of the two positions. For example, if the user picked 1
     * (Arabic) and then cancels, the selection goes back to 0. Clearing the flag makes
     * onItemSelected swallow the selection event this revert raises instead of showing the dialog
     * again.
     */
    private void onChangeLanguageCancelled(int languageIndex, DialogInterface dialog, int which) {
        dialog.dismiss();
        if (languageIndex == 0) {
            spinnerLanguage.setSelection(1);
        } else {
            spinnerLanguage.setSelection(0);
        }
        ignoreNextLanguageSelection = false;
    }

    /**
     * Opens the system notification page the running API level supports. Any failure is printed
     * and leaves the screen as it is, for example when requireNonNull throws on a detached
     * fragment or when no activity handles the intent.
     */
    private void openNotificationSettings() {
        try {
            String packageName = Objects.requireNonNull(getActivity()).getPackageName();
            Intent intent = new Intent();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // From Android 8 the page is per channel, so the channel is obtained from AppUtils
                // and its id is passed along.
                NotificationChannel channel = AppUtils.createNotificationChannel(getString(R.string.notification_channel));
                intent.setAction(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
                        .putExtra(Settings.EXTRA_CHANNEL_ID, channel.getId());
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                // Android 5 to 7 have no channel page, so the app-wide page is opened; the package
                // and uid go under the literal keys and the package also under EXTRA_APP_PACKAGE.
                intent.putExtra("app_package", packageName);
                intent.putExtra("app_uid", getActivity().getApplicationInfo().uid);
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, packageName);
            } else {
                // Before Android 5 there is no notification page, so the app details screen is
                // opened through a package: URI instead.
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.setData(Uri.parse("package:" + packageName));
            }
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps the stored language index to a locale and a spinner position. The value "0", compared
     * ignoring case, selects Arabic at position 1; any other value selects English at position 0.
     */
    private void applyLanguageSetting(String selectedLanguage) {
        if (selectedLanguage.equalsIgnoreCase("0")) {
            LocaleUtils.setLanguage(getActivity(), "ar");
            spinnerLanguage.setSelection(1);
        } else {
            LocaleUtils.setLanguage(getActivity(), "en");
            spinnerLanguage.setSelection(0);
        }
    }

    /**
     * Starts MainActivity as the root of a new, cleared task, then ends the process with
     * System.exit(0), so the app comes back up under the newly set locale; passing false does
     * nothing.
     */
    private void restartApp(boolean isRestart) {
        if (isRestart) {
            Intent i = new Intent(getActivity(), MainActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(i);
            System.exit(0);
        }
    }

    /**
     * Cancels the scan started by startFingerprintAuth; below Android 6, or before any scan has
     * started, there is nothing to cancel.
     */
    private void stopFingerprintListening() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (fingerprintHandler != null) {
                fingerprintHandler.cancel();
            }
        }
    }

    /**
     * Turning the switch off also fires onCheckedChanged, which clears fingerprintEnabled and
     * stores the OFF preference value, so every reset here also records fingerprint unlock as off.
     */
    private void resetFingerprintSwitch() {
        if (switchFingerprint != null) {
            switchFingerprint.setChecked(false);
        }
    }

    /**
     * The locale is applied and the selection restored before the listener is attached; the
     * spinner's first selection event still arrives afterwards and is swallowed by
     * ignoreNextLanguageSelection. A GET with an empty body then goes out under request code 166,
     * whose response onResponse only logs or shows as an error.
     */
    private void setupLanguageSpinner() {
        SignupLanguageAdapter adapter = new SignupLanguageAdapter(getActivity(), R.layout.adapter_language_profile_screen, languageNames);
        spinnerLanguage.setAdapter(adapter);
        String lang = LocaleUtils.getLanguageIndex(getActivity());
        applyLanguageSetting(lang);
        spinnerLanguage.setOnItemSelectedListener(this);
        HashMap<String, String> requestBody = new HashMap<>();
        new ApiRequestTask(this, "https://api.provider.example/v1/account/settings", requestBody, "GET", 166, ApiRequestTask.Companion.getBearerToken(getActivity()), false).startRequest();
    }

    /**
     * Sends a DELETE with an empty body under request code 155. On status 200, onResponse shows
     * the success dialog tagged OPERATION_COMPLETED, which onDismissedSource answers by opening
     * WelcomeActivity in a cleared task.
     */
    private void deleteAccount() {
        HashMap<String, String> requestBody = new HashMap<>();
        new ApiRequestTask(this, "https://api.provider.example/v1/account", requestBody, "DELETE", 155, ApiRequestTask.Companion.getBearerToken(Objects.requireNonNull(getActivity())), true).startRequest();
    }

    /**
     * Not cancelable, so the user must pick yes (apply the language and restart) or no (revert the
     * spinner). languageIndex is the position just picked, passed on so a cancel knows which way
     * to revert.
     */
    private void showLanguageChangeDialog(int languageIndex) {
        new AlertDialog.Builder(getActivity())
                .setTitle(AppUtils.getStringSafe(getActivity(), R.string.change_language_dialog_title))
                .setMessage(AppUtils.getStringSafe(getActivity(), R.string.change_language_dialog_description))
                .setPositiveButton(AppUtils.getStringSafe(getActivity(), R.string.yes), (dialog, which) -> {
                    onChangeLanguageConfirmed(dialog, which);
                })
                .setNegativeButton(AppUtils.getStringSafe(getActivity(), R.string.no), (dialog, which) -> {
                    onChangeLanguageCancelled(languageIndex, dialog, which);
                })
                .setCancelable(false)
                .show();
    }

    /**
     * Starts enrolment scanning. A failure while creating the key is only printed, and scanning
     * starts only if the cipher can be initialised with the stored key. The callback gets this
     * fragment and the action FINGER_PRINT_CLICKED, which onFingerprintOrResetResult matches to
     * store the success value.
     */
    private void startFingerprintAuth() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                createFingerprintKey();
            } catch (FingerprintException e) {
                e.printStackTrace();
            }
            if (initFingerprintCipher()) {
                cryptoObject = new FingerprintManager.CryptoObject(cipher);
                fingerprintHandler = new FingerprintAuthCallback(getActivity(), this, "FINGER_PRINT_CLICKED");
                fingerprintHandler.authenticate(fingerprintManager, cryptoObject);
            }
        }
    }

    /**
     * Generates an AES key under the alias FINGERPRINT_LTT_KEY in AndroidKeyStore, for CBC with
     * PKCS7 padding, usable only after the user authenticates. Every exception is printed and
     * swallowed, so callers learn of a failure only when initFingerprintCipher returns false.
     */
    private void createFingerprintKey() throws FingerprintException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                keyStore = KeyStore.getInstance("AndroidKeyStore");
                keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
                // The key store must be loaded before use; AndroidKeyStore takes no input stream,
                // hence null.
                keyStore.load(null);
                keyGenerator.init(new KeyGenParameterSpec.Builder("FINGERPRINT_LTT_KEY", KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                        .setUserAuthenticationRequired(true)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                        .build());
                keyGenerator.generateKey();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Needs rootView, which onViewCreated sets; it runs from onActivityCreated, so each
     * findViewById here sees the inflated layout.
     */
    private void initViews() {

        tvTitle = rootView.findViewById(R.id.tvTitle);
        ivBack = rootView.findViewById(R.id.ivBack);
        ivSetting = rootView.findViewById(R.id.ivSetting);

        rlChangePasscode = rootView.findViewById(R.id.rlChangePasscode);
        rlTerminateMobile = rootView.findViewById(R.id.rlTerminateMobile);
        rlResetMobile = rootView.findViewById(R.id.rlResetMobile);
        spinnerLanguage = rootView.findViewById(R.id.spinnerLanguage);
        switchFingerprint = rootView.findViewById(R.id.switchFingerprint);
        rlEditProfile = rootView.findViewById(R.id.rlEditProfile);

        ivBack.setOnClickListener(this);
        ivSetting.setVisibility(View.GONE);

        rlChangePasscode.setOnClickListener(this);
        rlTerminateMobile.setOnClickListener(this);
        rlResetMobile.setOnClickListener(this);
        rlEditProfile.setOnClickListener(this);
        // Registered before the saved state is restored below, so restoring checked fires
        // onCheckedChanged; fingerprintEnabled is set first so that event does not start the
        // availability check.
        switchFingerprint.setOnCheckedChangeListener(this);
        rootView.findViewById(R.id.tvOpenNotificationsSettings).setOnClickListener(this);

        ivSetting.setImageResource(R.drawable.notification);
        tvTitle.setText(AppUtils.getStringSafe(getActivity(), R.string.settings_title));
        ivBack.setVisibility(View.VISIBLE);

        setupLanguageSpinner();

        // Only the success value, compared ignoring case, turns the switch on; the OFF value or
        // anything else leaves it unchecked.
        if (PrefStore.getLttString(getActivity(), "PROFILE_SETTING_FINGERPRINT_KEY").equalsIgnoreCase("PROFILE_SETTING_FINGERPRINT_SUCCESS_VALUE")) {
            fingerprintEnabled = true;
            switchFingerprint.setChecked(true);
        }
    }

    /**
     * Runs when the user turns the switch on. The checks go hardware, then a secure lock screen,
     * then enrolled fingers; the first one that fails turns the switch back off and shows its
     * toast. When all pass, a passcode dialog tagged FINGER_PRINT_CLICKED is shown, and
     * onDialogConfirmed answers that tag by opening the scan dialog and calling
     * startFingerprintAuth. Before Jelly Bean nothing happens and the switch stays on.
     */
    @SuppressLint("ServiceCast")
    private void checkFingerprintAvailability() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                keyguardManager = (KeyguardManager) getActivity().getSystemService(Context.KEYGUARD_SERVICE);
                fingerprintManager = (FingerprintManager) getActivity().getSystemService(Context.FINGERPRINT_SERVICE);
                // Returns without a toast, the switch turned off, when the fingerprint service is
                // unavailable.
                if (fingerprintManager == null) {
                    resetFingerprintSwitch();
                    return;
                }
                if (fingerprintManager.isHardwareDetected()) {
                    if (keyguardManager.isKeyguardSecure()) {
                        if (fingerprintManager.hasEnrolledFingerprints()) {
                            DialogHelper.showPasscodeDialog(getActivity(), "FINGER_PRINT_CLICKED", this, false);
                        } else {
                            resetFingerprintSwitch();
                            AppUtils.showToast(AppUtils.getStringSafe(getActivity(), R.string.fingerprint_no_finger_configured), getActivity());
                        }
                    } else {
                        resetFingerprintSwitch();
                        AppUtils.showToast(AppUtils.getStringSafe(getActivity(), R.string.fingerprint_enable_lock_screen), getActivity());
                    }
                } else {
                    resetFingerprintSwitch();
                    AppUtils.showToast(AppUtils.getStringSafe(getActivity(), R.string.fingerprint_device_not_support), getActivity());
                }
            } else {
                // Android 4.1 to 5.x have no FingerprintManager, so these versions get the
                // unsupported-device toast.
                resetFingerprintSwitch();
                AppUtils.showToast(AppUtils.getStringSafe(getActivity(), R.string.fingerprint_device_not_support), getActivity());
            }
        }
    }

    /**
     * Receives the outcome of the availability check started in onDismissedSource for reset or
     * terminate. When a scan is possible, it shows a scan dialog whose extra button is tagged
     * FINGER_PRINT_ENTER_PASSCODE_CLICKED and carries the original action, then starts the
     * helper's scan. Otherwise it falls straight back to the passcode dialog. An action other than
     * the two known ones leaves the dialog text empty.
     */
    @Override
    public void onFingerprintAvailability(boolean isTrue, String action) {
        if (isTrue) {
            String dialogText = "";
            if (action.equalsIgnoreCase("RESET_MOBILE_CLICKED")) {
                dialogText = AppUtils.getStringSafe(getActivity(), R.string.fingerprint_scan_your_finger_reset);
            } else if (action.equalsIgnoreCase("TERMINATE_PROFILE_CLICKED")) {
                dialogText = AppUtils.getStringSafe(getActivity(), R.string.fingerprint_scan_your_finger_terminate);
            }
            // Stored in passcodeDialog so a successful scan, three failures or the enter-passcode
            // button can dismiss it.
            passcodeDialog = DialogHelper.showHtmlTwoButtonDialog(getActivity(), AppUtils.getDrawableCompat(getActivity(), R.drawable.finger_scan), getActivity().getString(R.string.warning),
                    this, dialogText,
                    true, true, AppUtils.getStringSafe(getActivity(), R.string.enter_passcode_dialog_title),
                    AppUtils.getStringSafe(getActivity(), R.string.cancel_capital_text), "FINGER_PRINT_ENTER_PASSCODE_CLICKED", action);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (fingerprintAuthHelper != null) {
                    fingerprintAuthHelper.startAuthentication();
                }
            }
        } else {
            DialogHelper.showPasscodeDialog(getActivity(), action, this, true);
        }
    }

    /**
     * Dispatches on the request code: 155 is the account DELETE, 166 the settings GET, and 177
     * applies the chosen language and restarts. A null response is ignored in every case. Any
     * status other than 200 hides the keyboard, logs the error message and shows it in a dialog
     * typed DIALOG_TYPE_ERROR.
     */
    @Override
    public void onResponse(ResponseBase response, int requestCode) {
        if (requestCode == 155) {
            if (response != null) {
                if (response.getStatus() == 200) {
                    // Confirm Dialog
                    AppUtils.showSuccessDialog(getContext(), this, "OPERATION_COMPLETED");
                    // The body is only checked to be a JSON object and logged; the success dialog
                    // above is shown whatever it contains.
                    String jsonResponse = response.getResult();
                    if (!TextUtils.isEmpty(jsonResponse)) {
                        try {
                            Object json = new JSONTokener(jsonResponse).nextValue();
                            if (json instanceof JSONObject) {
                                JSONObject jsonObject = new JSONObject(jsonResponse);
                                LogUtils.log(jsonObject.toString());
                            } else if (json instanceof JSONArray) {
                                // It's an array
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    LogUtils.log(response.getError().getMessage());
                    AppUtils.hideKeyboard(getActivity());
                    DialogHelper.showTypedDialog("DIALOG_TYPE_ERROR", getActivity(), this, response.getError().getMessage());
                }
            }
        } else if (requestCode == 166) {
            if (response != null) {
                if (response.getStatus() == 200) {
                    // Nothing from the settings response is applied to the screen; a JSON object
                    // body is only logged.
                    String jsonResponse = response.getResult();
                    if (!TextUtils.isEmpty(jsonResponse)) {
                        try {
                            Object json = new JSONTokener(jsonResponse).nextValue();
                            if (json instanceof JSONObject) {
                                JSONObject jsonObject = new JSONObject(jsonResponse);
                                LogUtils.log(jsonObject.toString());
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    LogUtils.log(response.getError().getMessage());
                    AppUtils.hideKeyboard(getActivity());
                    DialogHelper.showTypedDialog("DIALOG_TYPE_ERROR", getActivity(), this, response.getError().getMessage());
                }
            }
        } else if (requestCode == 177) {
            if (response != null) {
                if (response.getStatus() == 200) {
                    // Uses the same en/ar mapping as onChangeLanguageConfirmed, driven by the
                    // position picked in the spinner.
                    if (selectedLanguageIndex == 0) {
                        LocaleUtils.setLanguage(getActivity(), "en");
                        restartApp(true);
                    } else {
                        LocaleUtils.setLanguage(getActivity(), "ar");
                        restartApp(true);
                    }
                    String jsonResponse = response.getResult();
                    if (!TextUtils.isEmpty(jsonResponse)) {
                        try {
                            Object json = new JSONTokener(jsonResponse).nextValue();
                            if (json instanceof JSONObject) {
                                JSONObject jsonObject = new JSONObject(jsonResponse);
                                LogUtils.log(jsonObject.toString());
                            } else if (json instanceof JSONArray) {
                                // It's an array
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    LogUtils.log(response.getError().getMessage());
                    AppUtils.hideKeyboard(getActivity());
                    DialogHelper.showTypedDialog("DIALOG_TYPE_ERROR", getActivity(), this, response.getError().getMessage());
                }
            }
        }
    }

    /**
     * Handles the confirm side of tagged dialogs. Terminate deletes the account, while reset and
     * the forgot-passcode reset go straight to the success dialog. Forgot-passcode asks once more
     * for confirmation, and FINGER_PRINT_CLICKED opens the scan dialog and starts enrolment.
     * Declining only matters for FINGER_PRINT_CLICKED, where the switch is turned back off.
     */
    @Override
    public void onDialogConfirmed(boolean isTrue, String action) {
        if (isTrue) {
            if (action.equalsIgnoreCase("TERMINATE_PROFILE_CLICKED")) {
                deleteAccount();
            } else if (action.equalsIgnoreCase("RESET_MOBILE_CLICKED")) {
                AppUtils.showSuccessDialog(getContext(), this, "OPERATION_COMPLETED");
            } else if (action.equalsIgnoreCase("FINGER_PRINT_CLICKED")) {
                // Kept in fingerprintDialog so onFingerprintOrResetResult can dismiss it on
                // success or after three failures.
                fingerprintDialog = DialogHelper.showTwoButtonDialog(getActivity(), AppUtils.getDrawableCompat(getActivity(), R.drawable.finger_scan),
                        AppUtils.getStringSafe(getActivity(), R.string.fingerprint_activate_title), this, AppUtils.getStringSafe(getActivity(), R.string.fingerprint_scan_your_finger_text),
                        true, false, null, AppUtils.getStringSafe(getActivity(), R.string.cancel_text), action);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    startFingerprintAuth();
                }
            } else if (action.equalsIgnoreCase("Forgot_Pass_dialog")) {
                DialogHelper.showTwoButtonDialog(getActivity(), AppUtils.getDrawableCompat(getActivity(), R.drawable.reset_logo),
                        AppUtils.getStringSafe(getContext(), R.string.warning), this,
                        AppUtils.getStringSafe(getActivity(), R.string.reset_are_you_text), true, true,
                        AppUtils.getStringSafe(getActivity(), R.string.yes), AppUtils.getStringSafe(getActivity(), R.string.cancel_text),
                        "Forgot_Pass_dialog_reset");
            } else if (action.equalsIgnoreCase("Forgot_Pass_dialog_reset")) {
                AppUtils.showSuccessDialog(getContext(), this, "OPERATION_COMPLETED");
            }
        } else {
            if (action.equalsIgnoreCase("FINGER_PRINT_CLICKED")) {
                resetFingerprintSwitch();
            }
        }
    }

    /**
     * The fragment lifecycle runs onCreateView, then onViewCreated, then this method, so rootView
     * is already set when initViews runs.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initViews();
    }

    /**
     * Only the fingerprint switch is handled. Turning it on starts the availability check unless
     * fingerprintEnabled shows it is already on. Turning it off, whether by the user or by
     * resetFingerprintSwitch, clears the flag and writes the OFF value.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.switchFingerprint: {
                if (isChecked) {
                    if (!fingerprintEnabled) {
                        checkFingerprintAvailability();
                    }
                } else {
                    fingerprintEnabled = false;
                    PrefStore.putLttString(getActivity(), "PROFILE_SETTING_FINGERPRINT_KEY", "PROFILE_SETTING_FINGERPRINT_OFF_VALUE");
                }
            }
            break;
        }
    }

    /**
     * Routes taps on the header and settings rows. Reset and terminate first show a warning dialog
     * whose action tag onDismissedSource picks up to ask for a fingerprint or a passcode.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.ivBack:
                mainActivity.onBackPressed();
                break;

            case R.id.ivSetting:
                mainActivity.replaceFragment(new NotificationFragment(), true, true, false, true, NotificationFragment.class.getSimpleName(), null);
                break;

            case R.id.rlResetMobile:
                DialogHelper.showTwoButtonDialog(getActivity(), AppUtils.getDrawableCompat(getActivity(), R.drawable.reset_logo),
                        AppUtils.getStringSafe(getContext(), R.string.warning), this,
                        AppUtils.getStringSafe(getActivity(), R.string.reset_are_you_text), true, true,
                        AppUtils.getStringSafe(getActivity(), R.string.yes), AppUtils.getStringSafe(getActivity(), R.string.cancel_text),
                        "RESET_MOBILE_CLICKED");
                break;

            case R.id.rlTerminateMobile:
                DialogHelper.showTwoButtonDialog(getActivity(), AppUtils.getDrawableCompat(getActivity(), R.drawable.terminate_logo),
                        AppUtils.getStringSafe(getContext(), R.string.warning), this,
                        AppUtils.getStringSafe(getActivity(), R.string.terminate_are_you_text), true, true,
                        AppUtils.getStringSafe(getActivity(), R.string.yes), AppUtils.getStringSafe(getActivity(), R.string.cancel_text),
                        "TERMINATE_PROFILE_CLICKED");
                break;

            case R.id.rlChangePasscode:
                startActivity(new Intent(getActivity(), ProfileChangePasscodeFragment.class));
                getActivity().overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                break;

            case R.id.rlEditProfile:
                mainActivity.replaceFragment(new ProfileEditFragment(), true, true,
                        false, true, ProfileEditFragment.class.getSimpleName(), null);
                break;

            case R.id.tvOpenNotificationsSettings:
                openNotificationSettings();
                break;
        }
    }

    /**
     * Only inflates the layout; rootView and the views are set up later in onViewCreated and
     * initViews.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_profile_setting, container, false);
    }

    /**
     * Handles the dismissal of tagged dialogs. OPERATION_COMPLETED replaces the whole task with
     * WelcomeActivity. For reset and terminate, a stored fingerprint success value sends the user
     * through FingerprintAuthHelper; otherwise the passcode dialog opens directly. A negative
     * dismissal of the enrolment scan dialog turns the switch off and cancels the scan.
     */
    @Override
    public void onDismissedSource(boolean isTrue, String action) {
        if (isTrue) {
            if (action.equalsIgnoreCase("OPERATION_COMPLETED")) {
                Intent i = new Intent(getActivity(), WelcomeActivity.class);
                // NEW_TASK with CLEAR_TASK removes this screen and everything beneath it from the
                // back stack, so Back cannot return here after a reset or deletion.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(i);
                getActivity().overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
            } else if (action.equalsIgnoreCase("RESET_MOBILE_CLICKED")) {
                if (PrefStore.getLttString(getActivity(), "PROFILE_SETTING_FINGERPRINT_KEY").equalsIgnoreCase("PROFILE_SETTING_FINGERPRINT_SUCCESS_VALUE")) {
                    // A new helper replaces any earlier one, so onFingerprintAvailability starts
                    // the scan of the latest attempt.
                    fingerprintAuthHelper = new FingerprintAuthHelper(getActivity(), this, action, this);
                    fingerprintAuthHelper.checkFingerprintAvailability();
                } else {
                    DialogHelper.showPasscodeDialog(getActivity(), action, this, true);
                }
            } else if (action.equalsIgnoreCase("TERMINATE_PROFILE_CLICKED")) {
                if (PrefStore.getLttString(getActivity(), "PROFILE_SETTING_FINGERPRINT_KEY").equalsIgnoreCase("PROFILE_SETTING_FINGERPRINT_SUCCESS_VALUE")) {
                    fingerprintAuthHelper = new FingerprintAuthHelper(getActivity(), this, action, this);
                    fingerprintAuthHelper.checkFingerprintAvailability();
                } else {
                    DialogHelper.showPasscodeDialog(getActivity(), action, this, false);
                }
            } else if (action.equalsIgnoreCase("Forgot_Pass_dialog")) {
                DialogHelper.showTwoButtonDialog(getActivity(), AppUtils.getDrawableCompat(getActivity(), R.drawable.reset_logo),
                        AppUtils.getStringSafe(getContext(), R.string.warning), this,
                        AppUtils.getStringSafe(getActivity(), R.string.reset_are_you_text), true, true,
                        AppUtils.getStringSafe(getActivity(), R.string.yes), AppUtils.getStringSafe(getActivity(), R.string.cancel_text),
                        "Forgot_Pass_dialog_reset");
            } else if (action.equalsIgnoreCase("Forgot_Pass_dialog_reset")) {
                AppUtils.showSuccessDialog(getContext(), this, "OPERATION_COMPLETED");
            }
        } else {
            if (action.equalsIgnoreCase("FINGER_PRINT_CLICKED")) {
                resetFingerprintSwitch();
                stopFingerprintListening();
            } else if (action.equalsIgnoreCase("Forgot_Pass_dialog_reset")) {
                resetFingerprintSwitch();
            }
        }
    }

    /**
     * Left empty; the tagged callbacks carry all the handling for this screen.
     */
    @Override
    public void onDismissed(boolean isTrue) {

    }

    /**
     * Serves the scan dialog from onFingerprintAvailability, where previousDialogAction is the
     * reset or terminate action. The enter-passcode button closes the scan dialog and opens the
     * passcode dialog for that action. Any other confirmation carries out the action, and a cancel
     * only closes the dialog.
     */
    @Override
    public void onDismissedSourceWithPreviousDialogSource(boolean isTrue, String action, String previousDialogAction) {
        if (isTrue) {
            if (action.equalsIgnoreCase("FINGER_PRINT_ENTER_PASSCODE_CLICKED")) {
                if (passcodeDialog != null) {
                    passcodeDialog.dismiss();
                }
                DialogHelper.showPasscodeDialog(getActivity(), previousDialogAction, this, true);
            } else if (previousDialogAction.equalsIgnoreCase("TERMINATE_PROFILE_CLICKED")) {
                deleteAccount();
            } else if (previousDialogAction.equalsIgnoreCase("RESET_MOBILE_CLICKED")) {
                AppUtils.showSuccessDialog(getContext(), this, "OPERATION_COMPLETED");
            }
        } else {
            if (action.equalsIgnoreCase("FINGER_PRINT_ENTER_PASSCODE_CLICKED")) {
                if (passcodeDialog != null) {
                    passcodeDialog.dismiss();
                }
            }
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long id) {
        // The first selection event comes from initialising the spinner, not from the user
        if (!ignoreNextLanguageSelection) {
            ignoreNextLanguageSelection = true;
            return;
        }
        // From here on the event is a user pick; it is stored so the confirm path applies the
        // matching locale, and the dialog decides whether to keep or revert it.
        selectedLanguageIndex = position;
        showLanguageChangeDialog(position);
    }

    @Override
    public void onNothingSelected(AdapterView<?> arg0) {

    }

    /**
     * Stores the view in rootView, which initViews relies on when onActivityCreated runs next.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView = view;
    }

    /**
     * Outcome of one fingerprint scan. Success closes whichever scan dialog is open and then, by
     * action, stores the fingerprint success value, deletes the account or shows the reset success
     * dialog. Failures are counted below.
     */
    @Override
    public void onFingerprintOrResetResult(boolean isTrue, String action) {
        if (isTrue) {

            if (fingerprintDialog != null) {
                fingerprintDialog.dismiss();
            }
            if (passcodeDialog != null) {
                passcodeDialog.dismiss();
            }

            if (action.equalsIgnoreCase("FINGER_PRINT_CLICKED")) {
                PrefStore.putLttString(getActivity(), "PROFILE_SETTING_FINGERPRINT_KEY", "PROFILE_SETTING_FINGERPRINT_SUCCESS_VALUE");
                AppUtils.showToast(AppUtils.getStringSafe(getActivity(), R.string.fingerprint_scan_success_you_can_text), getActivity());
            } else if (action.equalsIgnoreCase("TERMINATE_PROFILE_CLICKED")) {
                deleteAccount();
            } else if (action.equalsIgnoreCase("RESET_MOBILE_CLICKED")) {
                AppUtils.showSuccessDialog(getContext(), this, "OPERATION_COMPLETED");
            }

        } else {

            // Three consecutive failed scans for the same action end the fingerprint attempt
            if (action.equalsIgnoreCase("FINGER_PRINT_CLICKED")) {
                // Worked case: with lastFingerprintAction empty, three failures in a row give
                // counts of 1, 2 and 3. At 3 the count returns to 0, the dialog closes, the switch
                // goes off and scanning stops. A failure for another action in between would
                // restart the count at 1.
                if (AppUtils.isNotBlank(lastFingerprintAction)) {
                    if (action.equalsIgnoreCase(lastFingerprintAction)) {
                        failedAttempts++;
                    } else {
                        failedAttempts = 1;
                    }
                } else {
                    failedAttempts = 1;
                }
                lastFingerprintAction = action;
                if (failedAttempts == 3) {
                    failedAttempts = 0;
                    if (fingerprintDialog != null) {
                        fingerprintDialog.dismiss();
                    }
                    resetFingerprintSwitch();

                    stopFingerprintListening();
                }

            } else if (action.equalsIgnoreCase("RESET_MOBILE_CLICKED") || action.equalsIgnoreCase("TERMINATE_PROFILE_CLICKED")) {

                // Same counting for reset and terminate, except that after three failures the scan
                // dialog gives way to the passcode dialog for that action instead of ending the
                // flow.
                if (AppUtils.isNotBlank(lastFingerprintAction)) {
                    if (action.equalsIgnoreCase(lastFingerprintAction)) {
                        failedAttempts++;
                    } else {
                        failedAttempts = 1;
                    }
                } else {
                    failedAttempts = 1;
                }
                lastFingerprintAction = action;

                if (failedAttempts == 3) {
                    failedAttempts = 0;

                    if (passcodeDialog != null) {
                        passcodeDialog.dismiss();
                    }

                    DialogHelper.showPasscodeDialog(getActivity(), action, this, true);
                }
            }
        }
    }

    /**
     * Checked exception declared by createFingerprintKey and caught in startFingerprintAuth; as an
     * inner class, each instance needs an enclosing fragment.
     */
    public class FingerprintException extends Exception {

    }

    /**
     * Builds an AES/CBC/PKCS7 cipher in encrypt mode from the key under FINGERPRINT_LTT_KEY and
     * returns true. Any failure returns false, including keyStore still being null because
     * createFingerprintKey failed early. Below Android 6 it returns false without trying. The
     * cipher goes into the CryptoObject that the enrolment scan uses.
     */
    public boolean initFingerprintCipher() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/" + KeyProperties.BLOCK_MODE_CBC + "/" + KeyProperties.ENCRYPTION_PADDING_PKCS7);
                keyStore.load(null);
                // A missing alias gives null here, which makes cipher.init throw and the method
                // return false.
                SecretKey key = (SecretKey) keyStore.getKey("FINGERPRINT_LTT_KEY",
                        null);
                cipher.init(Cipher.ENCRYPT_MODE, key);
                return true;
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }

}

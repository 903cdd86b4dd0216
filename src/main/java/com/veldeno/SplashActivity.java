/*
 * On launch this screen asks the server for system status, and the reply decides what happens
 * next. It may load configs and continue, show a blocking message whose only button closes the
 * app, or continue anyway. Continuing sets a first-call flag and then either waits one second and
 * opens the screen that matches the saved signup-flow value, or, for the add-later value,
 * validates the stored bearer token first. All three requests report to onApiResponse, which tells
 * them apart by request code. A 401 token reply starts a dialog chain that onDismissedSource ends
 * at WelcomeActivity.
 */
package com.veldeno;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.veldeno.listener.DialogDismissListener;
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
import org.json.JSONTokener;

public class SplashActivity extends BaseActivity implements ResponseListener, DialogDismissListener {

    /**
     * Request code that onApiResponse uses to recognise the configs reply; it must stay different
     * from systemStatusRequestCode and from 111, the token-validation code.
     */
    private int configRequestCode = 777;
    private TextView versionView;
    private int systemStatusRequestCode = 888;

    /**
     * Unauthenticated GET with an empty token and the language index as a query value; its reply
     * arrives in onApiResponse under systemStatusRequestCode and starts the rest of the splash
     * flow.
     */
    private void requestSystemStatus() {
        HashMap<String, String> params = new HashMap<>();
        new ApiRequestTask(SplashActivity.this, "https://api.telecom-app.example/v1/system-status?language=" + LocaleUtils.getLanguageIndex(SplashActivity.this), params, "GET", systemStatusRequestCode, "", false).startRequest();
    }

    private void requestTokenValidation() {
        HashMap<String, String> params = new HashMap<>();
        // Sends the stored bearer token; onApiResponse routes the reply by code 111, where a 401
        // error shows the reset dialog instead of opening MainActivity.
        new ApiRequestTask(SplashActivity.this, "https://api.telecom-app.example/v1/validate-token", params, "GET", 111, ApiRequestTask.getBearerToken(this), false).startRequest();
    }

    /**
     * Compares the saved flow value case-insensitively against the known step values and opens the
     * matching screen. For example, "SIGNUP_FLOW_SIGNUP_VALUE" opens ChoosePassCodeActivity, and
     * any value not listed opens WelcomeActivity.
     */
    private void navigateAfterSignupFlow(String savedFlow) {
        if (savedFlow.equalsIgnoreCase("SIGNUP_FLOW_VERIFICATION_CODE_VALUE")) {
            Intent intent = new Intent(SplashActivity.this, SignUpActivity.class);
            startActivity(intent);
        } else if (savedFlow.equalsIgnoreCase("SIGNUP_FLOW_SIGNUP_VALUE")) {
            Intent intent = new Intent(SplashActivity.this, ChoosePassCodeActivity.class);
            startActivity(intent);
        } else if (savedFlow.equalsIgnoreCase("SIGNUP_FLOW_PASS_CODE_VALUE")) {
            Intent intent = new Intent(SplashActivity.this, WelcomeAddLaterActivity.class);
            startActivity(intent);
        } else if (savedFlow.equalsIgnoreCase("SIGNUP_FLOW_ADD_LATER_VALUE")) {
            Intent intent = new Intent(SplashActivity.this, MainActivity.class);
            startActivity(intent);
        } else {
            Intent intent = new Intent(SplashActivity.this, WelcomeActivity.class);
            startActivity(intent);
        }
        // Applies the slide animation to whichever activity was started just above.
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    /**
     * Runs from the positive button of the status-error dialog; finishAffinity closes this task's
     * activities before the process ends.
     */
    private void exitApp(DialogInterface dialogInterface, int which) {
        finishAffinity();
        System.exit(0);
    }


    /**
     * Fetches configs without a token; onApiResponse stores the SMS and DVC values from the reply.
     */
    private void requestConfigs() {
        HashMap<String, String> params = new HashMap<>();
        new ApiRequestTask(SplashActivity.this, "https://api.telecom-app.example/v1/configs?language=" + LocaleUtils.getLanguageIndex(SplashActivity.this), params, "GET", configRequestCode, "", false).startRequest();
    }

    void proceedAfterSplash() {
        // Saved as the string "true" through the string preference store, not as a boolean.
        PrefStore.putLttString(this, "FIRST_TIME_API_CALL", "true");
        // Anything other than the add-later value navigates after a delay; the add-later value
        // first needs the token checked, and that reply opens MainActivity.
        String savedFlow = PrefStore.getFlowSignupString(SplashActivity.this, "SIGNUP_FLOW_KEY");
        if (!savedFlow.equalsIgnoreCase("SIGNUP_FLOW_ADD_LATER_VALUE")) {

            // The Handler posts to the calling thread's looper, which keeps the splash visible for
            // one second before navigating.
            new Handler().postDelayed(() -> {
                navigateAfterSignupFlow(savedFlow);
            }, 1000);
        } else {
            requestTokenValidation();
        }
    }

    @Override
    public void onApiResponse(ResponseBase responseBase, int requestCode) {
        // The configs reply is stored only when the status is 200 and the body is a non-empty JSON
        // object; any other reply is ignored without a message.
        if (requestCode == configRequestCode) {
            if (responseBase != null) {
                if (responseBase.getStatus() == 200) {
                    String resultString = responseBase.getResult();
                    if (!TextUtils.isEmpty(resultString)) {
                        try {
                            JSONTokener tokener = new JSONTokener(resultString);
                            // nextValue reads only the top-level value to learn its type, so an
                            // array or a bare value skips storing.
                            Object jsonToken = tokener.nextValue();
                            if (jsonToken instanceof JSONObject) {
                                JSONObject jsonObject = new JSONObject(resultString);
                                if (jsonObject.has("sms_enabled")) {
                                    // getString turns a JSON boolean into text, so a body with
                                    // true stores the string "true".
                                    PrefStore.putLttString(SplashActivity.this, "sms_is_enable", jsonObject.getString("sms_enabled"));
                                }
                                if (jsonObject.has("sms_number")) {
                                    PrefStore.putLttString(SplashActivity.this, "sms_number", jsonObject.getString("sms_number"));
                                }
                                // fillup the dvc configs
                                SharedPreferences.Editor editor = PrefStore.getLttPreferences(this).edit();
                                // optBoolean yields false when dvc_enabled is missing. The getInt
                                // calls below throw JSONException when a key is missing or not
                                // numeric, and then apply is never reached, so no DVC value is
                                // written, while the SMS values above are already stored.
                                editor.putBoolean("PREF_DVC_ENABLED", jsonObject.optBoolean("dvc_enabled"));
                                editor.putInt("PREF_DVC_MAX_MISSING_DIGITS", jsonObject.getInt("dvc_max_missing_digits"));
                                editor.putInt("PREF_DVC_VOUCHER_LENGTH", jsonObject.getInt("dvc_voucher_length"));
                                editor.putInt("PREF_DVC_SERIAL_LENGTH", jsonObject.getInt("dvc_serial_length"));
                                editor.apply(); // apply is asynchronous
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        } else if (requestCode == 111) {
            // Only a 401 error stops here. A null response, any other error, or success all fall
            // through to MainActivity.
            if (responseBase != null && responseBase.getError() != null) {
                if (responseBase.getError().getStatus() == 401) {
                    DialogHelper.showTwoButtonDialog(this, AppUtils.getDrawableCompat(this, R.drawable.reset_logo), AppUtils.getStringSafe(this, R.string.warning), this, AppUtils.getStringSafe(this, R.string.warning_no_longer_valid), false, true, AppUtils.getStringSafe(this, R.string.ok_capital), null, "RESET_MOBILE");
                    return;
                }
            }
            Intent i = new Intent(this, MainActivity.class);
            // CLEAR_TOP reuses an existing MainActivity in the stack; the open_notification extra
            // from the launching intent is forwarded and defaults to false.
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            if (getIntent() != null)
                i.putExtra("open_notification", getIntent().getBooleanExtra("open_notification", false));
            startActivity(i);
        } else if (requestCode == systemStatusRequestCode) {
            if (responseBase != null) {
                if (responseBase.getStatus() == 200) {
                    // Configs are requested and the flow proceeds at once without waiting for the
                    // configs reply, so navigation can happen before the config values are stored.
                    requestConfigs();
                    proceedAfterSplash();
                } else if (responseBase.getError() != null && responseBase.getError().getStatus() == 400) {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                    alertDialog.setMessage(responseBase.getError().getMessage())
                            .setCancelable(false)
                            .setPositiveButton(R.string.ok_capital, (dialog, id) -> {
                                exitApp(dialog, id);
                            });
                    AlertDialog alert = alertDialog.create();
                    alert.show();
                } else {
                    // any other failure: continue anyway, as with no response
                    proceedAfterSplash();
                }
            } else {
                // no response received: continue anyway
                proceedAfterSplash();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        versionView = findViewById(R.id.versionString);
        versionView.setText("v1.0.52");

        // Only the status request is started here; the token check, the configs request and
        // navigation all wait for its reply.
        requestSystemStatus();
    }

    @Override
    public void onDismissed(boolean isDismissed) {

    }

    @Override
    public void onDismissedSource(boolean isDismissed, String dialogSource) {
        // Two dialogs run in a chain. Dismissing the RESET_MOBILE dialog shows a success dialog
        // tagged OPERATION_COMPLETED, and dismissing that one opens WelcomeActivity and finishes
        // the splash.
        if (isDismissed) {
            if (dialogSource.equalsIgnoreCase("RESET_MOBILE")) {
                AppUtils.showSuccessDialog(this, this, "OPERATION_COMPLETED");
            } else if (dialogSource.equalsIgnoreCase("OPERATION_COMPLETED")) {
                Intent intent = new Intent(this, WelcomeActivity.class);
                startActivity(intent);
                finish();
            }
        }
    }

    @Override
    public void onDismissedSourceWithPreviousDialogSource(boolean isDismissed, String dialogSource, String source) {

    }

}

/*
 * Offers sign-up, help, privacy, terms and a two-entry language spinner. initViews sets the
 * spinner to the saved language, attaches the selection listener and fetches help content; a JSON
 * object reply is stored in preferences under NEED_HELP_PREF_KEY. The first selection callback
 * after setup is absorbed through languageSelectionReady, and later picks ask for confirmation.
 * Answering yes stores the chosen language and relaunches this screen in a cleared task before the
 * process exits; answering no moves the spinner back.
 */
package com.veldeno;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.veldeno.adapter.WelcomeLanguageAdapter;
import com.veldeno.listener.DialogDismissListener;
import com.veldeno.listener.ResponseListener;
import com.veldeno.model.ResponseBase;
import com.veldeno.util.ApiRequestTask;
import com.veldeno.util.AppUtils;
import com.veldeno.util.DialogHelper;
import com.veldeno.util.HelpTextResolver;
import com.veldeno.util.LocaleUtils;
import com.veldeno.util.PrefStore;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class WelcomeActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener, ResponseListener, DialogDismissListener {

    private Spinner languageSpinner;
    private TextView signupView, helpView, privacyView, termsView;

    /**
     * Positions must line up with the codes used in initViews and confirmLanguageChange: index 0
     * is "en" and index 1 is "ar".
     */
    String languageOptions[] = {"English", "العربية"};

    private final String screenName = "welcome";
    /**
     * False until the spinner's first selection callback, which is skipped so that setting the
     * selection in code does not ask for confirmation.
     */
    private boolean languageSelectionReady = false;

    private void requestHelpContent() {
        HashMap<String, String> params = new HashMap<>();
        // Fetches help without a token; code 1234 is the branch onApiResponse handles.
        new ApiRequestTask(WelcomeActivity.this, "https://api.telecom-app.example/v1/help", params, "GET", 1234, "", true).startRequest();
    }

    /**
     * languageIndex is the spinner position: 0 selects "en" and any other value selects "ar".
     */
    private void confirmLanguageChange(final int languageIndex) {
        new AlertDialog.Builder(this)
                .setTitle(AppUtils.getStringSafe(this, R.string.change_language_dialog_title))
                .setMessage(AppUtils.getStringSafe(this, R.string.change_language_dialog_description))
                .setPositiveButton(AppUtils.getStringSafe(this, R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Both branches relaunch right after saving, so the new language only
                        // takes effect through the restart.
                        if (languageIndex == 0) {
                            LocaleUtils.setLanguage(WelcomeActivity.this, "en");
                            restartApp(true);
                        } else {
                            LocaleUtils.setLanguage(WelcomeActivity.this, "ar");
                            restartApp(true);
                        }
                    }
                })
                .setNegativeButton(AppUtils.getStringSafe(this, R.string.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Reverting picks the other entry, which with two entries is the one shown
                        // before. Resetting languageSelectionReady makes the callback from this
                        // setSelection get absorbed. For example, if English is shown, the user
                        // picks Arabic (position 1) and answers no, setSelection(0) fires
                        // onItemSelected, which finds the flag false, sets it true and returns.
                        if (languageIndex == 0) {
                            languageSpinner.setSelection(1);
                            // change set selection to arabic;
                        } else {
                            languageSpinner.setSelection(0);
                            // change set selection to english;
                        }
                        languageSelectionReady = false;
                    }
                })
                .setCancelable(false)
                .show();
    }

    private void initViews() {
        FirebaseInstanceId.getInstance().getToken();
        signupView = findViewById(R.id.tvSignup);
        helpView = findViewById(R.id.tvHelp);
        privacyView = findViewById(R.id.tvPrivacy);
        termsView = findViewById(R.id.tvTerms);
        languageSpinner = findViewById(R.id.spinnerLanguage);

        signupView.setOnClickListener(this);
        helpView.setOnClickListener(this);
        privacyView.setOnClickListener(this);
        termsView.setOnClickListener(this);

        WelcomeLanguageAdapter languageAdapter = new WelcomeLanguageAdapter(this, R.layout.adapter_language_welcome_screen, languageOptions);
        languageSpinner.setAdapter(languageAdapter);
        // Any saved value other than "ar" (case-insensitive) is treated as English and saved again
        // as "en".
        String language = LocaleUtils.getSavedLanguage(this);
        if (language.equalsIgnoreCase("ar")) {
            LocaleUtils.setLanguage(this, "ar");
            languageSpinner.setSelection(1);
        } else {
            LocaleUtils.setLanguage(this, "en");
            languageSpinner.setSelection(0);
        }
        // Attached after setSelection; the next selection callback is taken as the initial one and
        // skipped through languageSelectionReady.
        languageSpinner.setOnItemSelectedListener(this);
        requestHelpContent();
    }

    /**
     * Starts WelcomeActivity as the root of a new, cleared task and then ends the process, so the
     * next start builds its contexts with the saved language; passing false does nothing.
     */
    private void restartApp(boolean restart) {
        if (restart) {
            Intent intent = new Intent(this, WelcomeActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            System.exit(0);
        }
    }

    @Override
    public void onApiResponse(ResponseBase responseBase, int requestCode) {
        // On a 200 reply only a JSON object body is stored, as text under NEED_HELP_PREF_KEY;
        // array bodies and parse errors change nothing. A non-200 reply shows the server's error,
        // and a null reply shows the internet-error toast.
        if (requestCode == 1234) {
            if (responseBase != null) {
                if (responseBase.getStatus() == 200) {
                    String resultString = responseBase.getResult();
                    if (!TextUtils.isEmpty(resultString)) {
                        try {

                            JSONTokener jsonTokener = new JSONTokener(resultString);
                            Object jsonToken = jsonTokener.nextValue();

                            if (jsonToken instanceof JSONObject) {
                                JSONObject jsonObject = new JSONObject(resultString);
                                PrefStore.putLttString(this, "NEED_HELP_PREF_KEY", jsonObject.toString());
                            } else if (jsonToken instanceof JSONArray) {
                                JSONArray jsonArray = new JSONArray(resultString);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    AppUtils.hideKeyboard(this);
                    DialogHelper.showTypedDialog("DIALOG_TYPE_ERROR", this, this, responseBase.getError().getMessage());
                }
            } else {
                DialogHelper.showInternetErrorToast(this);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.tvSignup:
                Intent signupIntent = new Intent(WelcomeActivity.this, VerifyMobileNumberActivity.class);
                AppUtils.hideKeyboard(this);
                startActivity(signupIntent);
                overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                break;

            case R.id.tvHelp:
                // The help text is resolved for the "welcome" screen name, which
                // WelcomeAddLaterActivity also uses.
                DialogHelper.showTypedDialog("DIALOG_TYPE_NEED_HELP", this, this, HelpTextResolver.getHelpText(this, screenName));
                break;

            case R.id.tvPrivacy:
                Intent privacyIntent = new Intent(WelcomeActivity.this, PrivacyPolicyActivity.class);
                // Privacy and terms open the same activity; only the id extra differs, "7" here
                // and "8" for terms.
                privacyIntent.putExtra("id", "7");
                AppUtils.hideKeyboard(this);
                startActivity(privacyIntent);
                overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                break;

            case R.id.tvTerms:
                Intent termsIntent = new Intent(WelcomeActivity.this, PrivacyPolicyActivity.class);
                termsIntent.putExtra("id", "8");
                AppUtils.hideKeyboard(this);
                startActivity(termsIntent);
                overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        initViews();
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        System.out.println("@@@@@@@@ On Item selected");
        // The first callback only arms the flag; every later callback, whether from a user pick or
        // a revert after the flag was reset, goes through this check.
        if (!languageSelectionReady) {
            languageSelectionReady = true;
            return;
        } else {
            confirmLanguageChange(position);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    public void onDismissed(boolean isDismissed) {

    }

    @Override
    public void onDismissedSource(boolean isDismissed, String dialogSource) {

    }

    @Override
    public void onDismissedSourceWithPreviousDialogSource(boolean isDismissed, String dialogSource, String source) {

    }
}

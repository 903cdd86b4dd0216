/*
 * Offers a choice to add now or later, and both paths save the add-later signup-flow value, so
 * SplashActivity validates the token and opens MainActivity on later launches. Each path then
 * opens MainActivity as the root of a fresh task; they differ only in the action string and the
 * DO_NOT_SHOW_POPUPS extra that the add-now path sets. On Android O and newer, onCreate also
 * registers a notification channel.
 */
package com.veldeno;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veldeno.listener.DialogDismissListener;
import com.veldeno.util.AppUtils;
import com.veldeno.util.DialogHelper;
import com.veldeno.util.HelpTextResolver;
import com.veldeno.util.PrefStore;

public class WelcomeAddLaterActivity extends BaseActivity implements View.OnClickListener, DialogDismissListener {

    private final String screenName = "welcome";
    private TextView helpView;
    private LinearLayout addButtonLayout, laterButtonLayout;

    private void initViews() {
        addButtonLayout = findViewById(R.id.llAdd);
        laterButtonLayout = findViewById(R.id.llLater);
        helpView = findViewById(R.id.tvHelp);

        addButtonLayout.setOnClickListener(this);
        laterButtonLayout.setOnClickListener(this);
        helpView.setOnClickListener(this);
    }

    private void setupNotificationChannel() {
        // The channel is built by AppUtils from the notification_channel string and registered
        // through the platform NotificationManager.
        NotificationChannel channel = AppUtils.createNotificationChannel(getString(R.string.notification_channel));
        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        notificationManager.createNotificationChannel(channel);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.llLater:
                // Saving this value is what lets SplashActivity skip the signup screens from now
                // on.
                PrefStore.putFlowSignupString(WelcomeAddLaterActivity.this, "SIGNUP_FLOW_KEY", "SIGNUP_FLOW_ADD_LATER_VALUE");
                AppUtils.hideKeyboard(this);
                Intent intent = new Intent(WelcomeAddLaterActivity.this, MainActivity.class);
                // The action string and the missing DO_NOT_SHOW_POPUPS extra are the only
                // differences from the add-now path.
                intent.setAction("fromLater");
                // NEW_TASK with CLEAR_TASK removes the welcome and signup screens from the back
                // stack, so pressing back in MainActivity does not return here.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                startActivity(intent);
                overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                break;

            case R.id.llAdd:
                PrefStore.putFlowSignupString(WelcomeAddLaterActivity.this, "SIGNUP_FLOW_KEY", "SIGNUP_FLOW_ADD_LATER_VALUE");
                AppUtils.hideKeyboard(this);
                intent = new Intent(WelcomeAddLaterActivity.this, MainActivity.class);
                intent.putExtra("DO_NOT_SHOW_POPUPS", true);
                intent.setAction("fromAddNow");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                startActivity(intent);
                overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                break;

            case R.id.tvHelp:
                DialogHelper.showTypedDialog("DIALOG_TYPE_NEED_HELP", this, this, HelpTextResolver.getHelpText(this, screenName));
                break;

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome_add_later);
        initViews();
        // NotificationChannel exists only from API 26, so older devices skip channel setup.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            setupNotificationChannel();
        }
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

/*
 * Turns each Firebase Cloud Messaging push into a system notification with custom collapsed and
 * expanded layouts, then updates the launcher badge. onMessageReceived reads title and body from
 * the notification payload, the data map's "title" and "body" keys, or both. It passes them to
 * showNotification, which builds a MainActivity intent and hands it to buildAndPostNotification.
 * The badge update is a broadcast that names this package's launcher class, found with
 * getLauncherActivityName. Every notification is posted with id 0, so each one replaces the one
 * shown before it.
 */
package com.veldeno.fcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.veldeno.MainActivity;
import com.veldeno.R;
import com.veldeno.util.AppUtils;

import java.util.List;
import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Queries every activity that answers MAIN plus LAUNCHER and returns the class name of the
     * first whose package equals this app's package, compared ignoring case. Returns null when
     * none matches.
     */
    public static String getLauncherActivityName(Context context){
        PackageManager pm = context.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> resolveInfos = pm.queryIntentActivities(intent, 0);
        for (ResolveInfo info : resolveInfos) {
            if (info.activityInfo.applicationInfo.packageName.equalsIgnoreCase(context.getPackageName()))
                return info.activityInfo.name;
        }
        return null;
    }

    /**
     * Wraps the intent in a PendingIntent, writes the same title and body into both custom
     * layouts, and posts the result. A blank title falls back to the app name; the body is passed
     * on unchanged.
     */
    private void buildAndPostNotification(Intent intent, String notificationBody, String notificationTitle) {
        // The activity is started from outside an activity context, which requires
        // FLAG_ACTIVITY_NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // With request code 0 and FLAG_UPDATE_CURRENT, every notification shares one
        // PendingIntent, and its extras are overwritten by the latest intent.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        String notificationChannelId = getString(R.string.notification_channel);
        if (!AppUtils.isNotBlank(notificationTitle)) {
            notificationTitle = getString(R.string.app_name);
        }

        RemoteViews notificationLayout = new RemoteViews(getPackageName(), R.layout.notification_layout);
        RemoteViews notificationLayoutExpanded = new RemoteViews(getPackageName(), R.layout.notification_layout_expanded);

        setNotificationTexts(notificationLayout, notificationTitle, notificationBody);
        setNotificationTexts(notificationLayoutExpanded, notificationTitle, notificationBody);

        // DecoratedCustomViewStyle keeps the system header and small icon around the two custom
        // views.
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, notificationChannelId)
                        .setSmallIcon(R.mipmap.ic_stat_app_icon_white)
                        .setStyle(new NotificationCompat.DecoratedCustomViewStyle())
                        .setCustomContentView(notificationLayout)  // Set collapsed layout
                        .setCustomBigContentView(notificationLayoutExpanded)  // Set expanded layout
                        .setAutoCancel(true)
                        .setContentIntent(contentIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Android Oreo+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From API 26 a notification is only shown on a registered channel, so the channel is
            // created before notify. Creating it again with the same id does not add a second
            // channel.
            NotificationChannel notificationChannel = AppUtils.createNotificationChannel(getString(R.string.notification_channel));

            notificationBuilder.setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL);

            // Build the notification
            Notification notification = notificationBuilder.build();

            // Dismiss the notification once it is clicked
            notification.flags = Notification.FLAG_AUTO_CANCEL;

            // Create the notification channel first
            notificationManager.createNotificationChannel(notificationChannel);

            // Post the notification
            notificationManager.notify(0, notification);

        }
        // Below Android Oreo
        else {
            // Build the notification
            Notification notification = notificationBuilder.build();

            // Dismiss the notification once it is clicked
            notification.flags = Notification.FLAG_AUTO_CANCEL;

            // Post the notification
            if (notificationManager != null) {
                // Id 0 is also used in the Oreo branch, so a new post replaces the previous
                // notification instead of stacking.
                notificationManager.notify(0, notification);
            }
        }
    }

    /**
     * Returns without broadcasting when no launcher activity is found. Otherwise it sends the
     * BADGE_COUNT_UPDATE action with the count, this package name and the launcher class name as
     * extras.
     */
    public static void updateBadgeCount(Context context, int count) {
        String launcherName = getLauncherActivityName(context);
        if(launcherName == null)
            return;
        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        intent.putExtra("badge_count", count);
        intent.putExtra("badge_count_package_name", context.getPackageName());
        intent.putExtra("badge_count_class_name", launcherName);
        context.sendBroadcast(intent);
    }

    /**
     * Both layouts must contain views with the ids titleTv and messageTv.
     */
    private static void setNotificationTexts(RemoteViews layout, String title, String message) {
        layout.setTextViewText(R.id.titleTv, title);
        layout.setTextViewText(R.id.messageTv, message);
    }

    /**
     * A notification payload with a null body is skipped. A message carrying both payloads posts
     * twice, and the data-map version replaces the first because both use id 0.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        // Get notification message body
        if (remoteMessage.getNotification() != null) {
            if (remoteMessage.getNotification().getBody() != null) {
                showNotification(remoteMessage.getNotification().getBody(), remoteMessage.getNotification().getTitle());
            }
        }

        // Get data message body
        if (!remoteMessage.getData().isEmpty()) {

            Map<String, String> params = remoteMessage.getData();
            // Keys missing from the data map leave these as empty strings.
            String title = "";
            String body = "";
            if (params.containsKey("title")) {
                title = params.get("title");
            }
            if (params.containsKey("body")) {
                body = params.get("body");
            }
            try {
                // Failures while posting from the data map are shown as a long toast rather than
                // rethrown. Messages arrive on a worker thread, so the toast is shown on the main one.
                showNotification(body, title);
            } catch (Exception e) {
                new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show());
            }
        }
        // Runs after both branches, so the badge is set to 1 even when nothing was posted. It is
        // not reached if showNotification throws in the notification-payload branch, which has no
        // catch.
        updateBadgeCount(this, 1);
    }

    /**
     * Create and show a simple notification containing the received FCM message.
     */
    public void showNotification(String messageBody, String title) {
        // The extra open_notification=true goes to MainActivity. CLEAR_TOP, combined with the
        // NEW_TASK flag added later, removes activities stacked above an existing MainActivity.
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("open_notification", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        buildAndPostNotification(intent, messageBody, title);
    }

}

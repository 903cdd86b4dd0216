// Stand-in for Siren 1.5.x (com.eggheadgames:android-siren), which no registry serves. checkVersion fetches the
// version document {"<package>": {"minVersionName": "x.y.z", "minVersionCode": n, "enable": bool, "force": bool}},
// compares it with the installed version and offers the update as the alert type for that update level says.
// With the JVM system property veldeno.api set, https://<host> of the URL is replaced by it.
package com.eggheadgames.siren;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class Siren {
    private static final String PREFS = "siren";
    private static final String PREF_LAST_CHECK = "last_check";
    private static final String PREF_SKIPPED = "skipped_version";
    private static Siren instance;

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private ISirenListener listener;
    private SirenAlertType majorType = SirenAlertType.OPTION;
    private SirenAlertType minorType = SirenAlertType.OPTION;
    private SirenAlertType patchType = SirenAlertType.OPTION;
    private SirenAlertType revisionType = SirenAlertType.OPTION;
    private SirenAlertType versionCodeType = SirenAlertType.OPTION;
    private AlertDialog shownDialog;

    private Siren(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized Siren getInstance(Context context) {
        if (instance == null) {
            instance = new Siren(context);
        }
        return instance;
    }

    public void setSirenListener(ISirenListener listener) {
        this.listener = listener;
    }

    public void setMajorUpdateAlertType(SirenAlertType type) {
        majorType = type;
    }

    public void setMinorUpdateAlertType(SirenAlertType type) {
        minorType = type;
    }

    public void setPatchUpdateAlertType(SirenAlertType type) {
        patchType = type;
    }

    public void setRevisionUpdateAlertType(SirenAlertType type) {
        revisionType = type;
    }

    public void setVersionCodeUpdateAlertType(SirenAlertType type) {
        versionCodeType = type;
    }

    public void checkVersion(final Activity activity, SirenVersionCheckType checkType, final String url) {
        final SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        long last = prefs.getLong(PREF_LAST_CHECK, 0);
        if (checkType.days > 0 && System.currentTimeMillis() - last < checkType.days * 86_400_000L) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final String body = fetch(resolveUrl(url));
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                handleDocument(activity, body);
                                prefs.edit().putLong(PREF_LAST_CHECK, System.currentTimeMillis()).apply();
                            } catch (Exception e) {
                                reportError(e);
                            }
                        }
                    });
                } catch (final Exception e) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            reportError(e);
                        }
                    });
                }
            }
        }, "siren-check").start();
    }

    private static String resolveUrl(String url) {
        String api = System.getProperty("veldeno.api");
        if (api == null || api.isEmpty()) {
            return url;
        }
        if (api.endsWith("/")) {
            api = api.substring(0, api.length() - 1);
        }
        return url.replaceFirst("^https://[^/]+", api);
    }

    private static String fetch(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            int code = connection.getResponseCode();
            if (code < 200 || code > 299) {
                throw new IOException("Version document request failed: HTTP " + code);
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    private void handleDocument(Activity activity, String body) throws Exception {
        String packageName = context.getPackageName();
        JSONObject entry = new JSONObject(body).optJSONObject(packageName);
        if (entry == null) {
            throw new IllegalStateException("Version document has no entry for " + packageName);
        }
        if (!entry.optBoolean("enable", true)) {
            return;
        }
        PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);

        SirenAlertType type = null;
        String minVersionName = entry.optString("minVersionName", "");
        if (!minVersionName.isEmpty() && info.versionName != null) {
            int level = updateLevel(info.versionName, minVersionName);
            if (level == 0) type = majorType;
            else if (level == 1) type = minorType;
            else if (level == 2) type = patchType;
            else if (level >= 3) type = revisionType;
        }
        String newVersion = minVersionName;
        if (type == null && entry.has("minVersionCode")) {
            long minCode = Long.parseLong(entry.getString("minVersionCode").trim());
            @SuppressWarnings("deprecation")
            long installedCode = info.versionCode;
            if (minCode > installedCode) {
                type = versionCodeType;
                if (newVersion.isEmpty()) newVersion = String.valueOf(minCode);
            }
        }
        if (type == null) {
            return;
        }
        if (entry.optBoolean("force", false)) {
            type = SirenAlertType.FORCE;
        }
        showUpdate(activity, type, newVersion);
    }

    /**
     * Index of the first version part (0 major, 1 minor, 2 patch, 3+ revision) in which the minimum is above
     * the installed version, or -1 when the installed version is not older.
     */
    private static int updateLevel(String installed, String minimum) {
        String[] have = installed.trim().split("\\.");
        String[] need = minimum.trim().split("\\.");
        for (int i = 0; i < need.length; i++) {
            long h = i < have.length ? leadingNumber(have[i]) : 0;
            long n = leadingNumber(need[i]);
            if (n > h) return i;
            if (n < h) return -1;
        }
        return -1;
    }

    private static long leadingNumber(String part) {
        int end = 0;
        while (end < part.length() && Character.isDigit(part.charAt(end))) end++;
        return end == 0 ? 0 : Long.parseLong(part.substring(0, end));
    }

    private void showUpdate(final Activity activity, SirenAlertType type, final String newVersion) {
        String appName = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        // The title, message and button texts are fixed English strings, unlike the library, which
        // takes them from its localized resources.
        String message = "A new version of " + appName + " is available. Please update to version "
                + newVersion + " now.";
        if (type == SirenAlertType.NONE) {
            if (listener != null) listener.onDetectNewVersionWithoutAlert(message);
            return;
        }
        final SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (type == SirenAlertType.SKIP && newVersion.equals(prefs.getString(PREF_SKIPPED, null))) {
            return;
        }
        if (activity.isFinishing() || (shownDialog != null && shownDialog.isShowing())) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle("Update available")
                .setMessage(message)
                .setCancelable(type != SirenAlertType.FORCE)
                .setPositiveButton("Update", (dialog, which) -> {
                    if (listener != null) listener.onLaunchGooglePlay();
                    openStore(activity);
                });
        if (type != SirenAlertType.FORCE) {
            builder.setNegativeButton("Next time", (dialog, which) -> {
                if (listener != null) listener.onCancel();
            });
            builder.setOnCancelListener(dialog -> {
                if (listener != null) listener.onCancel();
            });
        }
        if (type == SirenAlertType.SKIP) {
            builder.setNeutralButton("Skip this version", (dialog, which) -> {
                prefs.edit().putString(PREF_SKIPPED, newVersion).apply();
                if (listener != null) listener.onSkipVersion();
            });
        }
        shownDialog = builder.show();
        if (listener != null) listener.onShowUpdateDialog();
    }

    private void openStore(Activity activity) {
        String packageName = context.getPackageName();
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    private void reportError(Exception e) {
        if (listener != null) listener.onError(e);
    }
}

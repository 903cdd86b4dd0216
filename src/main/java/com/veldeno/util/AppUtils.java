/*
 * Static helpers shared across screens: dialogs and toasts, date and time text conversion, input
 * length checks, hashing, device and network queries, and resource lookups that return a fallback
 * instead of throwing. Many methods catch exceptions, print them and return an empty string, null
 * or false, so callers must handle those values. The only mutable shared state is the static
 * progress dialog, which showProgressDialog and dismissProgressDialog manage together and which
 * stays tied to the screen that created it.
 */
package com.veldeno.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Build;
import android.provider.Settings;
import android.provider.Telephony;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.veldeno.R;
import com.veldeno.cache.AccountServiceDao;
import com.veldeno.listener.DialogDismissListener;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Pattern;

public class AppUtils {

    /**
     * The lookaheads require at least one digit and one uppercase letter, and with matches() the
     * whole text must be 6 to 20 characters, so Abcde1 passes and abcde1 fails. isValidPassword
     * checks only trimmed length, not this pattern.
     */
    public static final Pattern passwordPattern = Pattern.compile("(?=.*\\d)(?=.*[A-Z]).{6,20}$");

    /**
     * One shared dialog for the whole app. It is reset to null in dismissProgressDialog, and
     * replaced when another screen shows progress.
     */
    public static ProgressDialog progressDialog;

    public static boolean isLoading = false;


    /**
     * Preferences are cleared and deleteAll runs before any UI work, so the data is gone even if
     * the dialog never appears. A missing resource gives an empty string or a null drawable
     * instead of an exception.
     */
    public static void showSuccessDialog(final Context context, final DialogDismissListener listener, String source) {
        PrefStore.clearLttPrefs(context);
        PrefStore.clearFlowSignupPrefs(context);
        new AccountServiceDao().deleteAll();

        final Drawable drawable = getDrawableCompat(context, R.drawable.success_operationcompleted_logo);

        final String title = getStringSafe(context, R.string.dialog_success_title);
        final String message = getStringSafe(context, R.string.operation_completed);
        final String okText = getStringSafe(context, R.string.ok_capital);

        DialogHelper.showTwoButtonDialog(context, drawable, title, listener, message, false, true, okText, null, source);
    }

    /**
     * Each signing certificate is hashed with the "SHA" digest (SHA-1) and Base64-encoded with
     * flag 0, the default mode, which ends the text with a newline. With several signatures only
     * the last hash is kept, and on any exception the value computed so far, or null, is returned.
     */
    public static String getAppSignature(Context context) {

        String signatureString = null;
        try {
            Signature[] sig = context.getPackageManager()
                    .getPackageInfo(context.getApplicationContext().getPackageName(),
                            PackageManager.GET_SIGNATURES).signatures;

            for (Signature signature : sig) {
                MessageDigest digest = MessageDigest.getInstance("SHA");
                digest.update(signature.toByteArray());
                signatureString = new String(Base64.encode(digest.digest(), 0));
            }
            return signatureString;
        } catch (Exception e) {
        }
        return signatureString;
    }

    /**
     * Both paths read the recipient from the stored sms_number value. From KitKat on, the intent
     * is pinned to the default SMS app when one is set.
     */
    public static void shareViaSms(Context context, String shareMessage) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // At least KitKat
            String defaultSmsPackageName = Telephony.Sms.getDefaultSmsPackage(context);

            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
            sendIntent.putExtra("address", PrefStore.getLttString(context, "sms_number"));

            if (defaultSmsPackageName != null)// Can be null in case that there is no default, then the user would be able to choose
            // any app that support this intent.
            {
                sendIntent.setPackage(defaultSmsPackageName);
            }
            context.startActivity(sendIntent);

        } else {// For early versions, do what worked for you before.
            Intent smsIntent = new Intent(android.content.Intent.ACTION_VIEW);
            smsIntent.setType("vnd.android-dir/mms-sms");
            smsIntent.putExtra("address", PrefStore.getLttString(context, "sms_number"));
            smsIntent.putExtra("sms_body", shareMessage);
            context.startActivity(smsIntent);
        }
    }

    /**
     * A null url throws from trim() inside the try and is only printed, leaving the view
     * unchanged.
     */
    public static void loadImage(final Context context, String urlString, final ImageView imageView) {
        try {
            Glide.with(context).load(urlString.trim()).apply(new RequestOptions().fitCenter()).into(imageView);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * The dialog is not cancelable, so its OK button is the only way to close it; that button
     * calls the listener with true when one is given. The shown dialog is returned so the caller
     * can dismiss it.
     */
    public static AlertDialog showAlertDialog(String title,
                                              String alertMessage, final Context context,
                                              final DialogDismissListener listener) {
        AlertDialog.Builder alertBox = new AlertDialog.Builder(context);
        alertBox.setTitle(title);
        alertBox.setCancelable(false);
        alertBox.setMessage(alertMessage);
        alertBox.setPositiveButton(context.getResources().getString(R.string.ok_capital),
                (dialog, which) -> {
                    if (null != listener)
                        listener.onDismissed(true);
                });


        AlertDialog ad = alertBox.create();
        ad.show();

        return ad;
    }

    /**
     * Reuses the shared dialog of the same screen and only swaps its message. Another screen gets a
     * dialog of its own; the old one, if it still shows on a live screen, is closed first.
     */
    public static void showProgressDialog(final Context activity, String message) {
        // The dialog's context wraps the screen it was made for.
        Context owner = progressDialog==null ? activity : ((ContextWrapper) progressDialog.getContext()).getBaseContext();
        // Closing is skipped when the old screen is destroyed, since its window is gone; either
        // way the reference is dropped, so a new dialog is built for the current screen.
        if(owner!=activity) {
            if(progressDialog.isShowing() && !(owner instanceof Activity && ((Activity) owner).isDestroyed())) progressDialog.dismiss();
            progressDialog=null;
        }
        if(progressDialog==null) {
            progressDialog = new ProgressDialog(activity);
            progressDialog.setMessage(message);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setCancelable(false);
        }else
        {
            progressDialog.setMessage(message);
        }
        progressDialog.show();
    }

    public static void printLog(String message) {
        // Concatenating with an empty string prints null for a null message instead of throwing.
        System.out.println("" + message);
    }

    /**
     * Unlike showAlertDialog, this dialog stays cancelable and its button only closes it.
     */
    public static void showSorryDialog(String message, Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        AlertDialog dialog;
        builder.setTitle(context.getResources().getString(R.string.sorry));
        builder.setMessage(message);
        builder.setPositiveButton(context.getResources().getString(R.string.ok_capital), (dialog1, which) -> {
        });
        // Create the AlertDialog
        dialog = builder.create();
        dialog.show();

    }

    /**
     * For example, 09:30:00 gives 9:30 AM in an English default locale; the marker follows the
     * default locale while the hour part uses US. Null or unparsable input gives an empty string.
     */
    public static String formatTime(String dateToFormat) {
        try {
            final SimpleDateFormat serverFormat = new SimpleDateFormat("hh:mm:ss");
            final SimpleDateFormat toFormat = new SimpleDateFormat("h:mm", Locale.US);
            final SimpleDateFormat ampm = new SimpleDateFormat("a");
            final Date date = serverFormat.parse(dateToFormat);
            return toFormat.format(date) + " " + ampm.format(date);
        } catch (ParseException e) {
            e.printStackTrace();
            return "";
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }

    }


    /**
     * A blank value means 30 days, 2,592,000 seconds, so the result is now plus 2,592,000,000 ms.
     * Non-numeric text throws NumberFormatException, which is not caught.
     */
    public static long expiryTimeMillis(String expiryInSeconds) {
        if (!isNotBlank(expiryInSeconds)) {
            expiryInSeconds = 30 * 24 * 3600 + "";
        }
        return Long.parseLong(expiryInSeconds) * 1000 + System.currentTimeMillis();
    }

    /**
     * An unknown id throws here, unlike the drawable and string helpers.
     */
    public static final int getColorCompat(Context context, int colorResId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return ContextCompat.getColor(context, colorResId);
        } else {
            return context.getResources().getColor(colorResId);
        }
    }

    /**
     * Parses with the default locale and formats with the US locale. On failure the input comes
     * back unchanged, so a failed conversion looks like a passthrough.
     */
    public static String reformatDate(String inputFormat, String outputFormat, String inputDate) {
        try {
            SimpleDateFormat inFormatter = new SimpleDateFormat(inputFormat);
            Date date = inFormatter.parse(inputDate);
            SimpleDateFormat outFormatter = new SimpleDateFormat(outputFormat, Locale.US);
            outFormatter.setTimeZone(TimeZone.getDefault());
            inputDate = outFormatter.format(date);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return inputDate;

    }


    /**
     * Same as reformatDate, but the output uses the default locale, and a failure returns an empty
     * string.
     */
    public static String reformatDateLocal(String inputFormat, String outputFormat, String inputDate) {
        String date = "";
        try {
            SimpleDateFormat inFormatter = new SimpleDateFormat(inputFormat);
            Date outDate = inFormatter.parse(inputDate);
            SimpleDateFormat outFormatter = new SimpleDateFormat(outputFormat);
            outFormatter.setTimeZone(TimeZone.getDefault());
            date = outFormatter.format(outDate);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return date;

    }


    /**
     * Below Android 10, a device with a phone radio gives the IMEI from Oreo on, or the older
     * device id before that. Otherwise the secure ANDROID_ID is returned. Any exception, such as a
     * missing permission, gives an empty string.
     */
    @SuppressLint({"HardwareIds", "MissingPermission"})
    public static String getDeviceId(Context context) {
        try {
            String id = "";
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    id = tm.getImei();
                } else {
                    id = tm.getDeviceId();
                }
            } else {
                id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            }
            return id;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * A missing resource returns null, which callers such as showSuccessDialog pass on.
     */
    public static Drawable getDrawableCompat(Context context, int resId) {
        try {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                return context.getResources().getDrawable(resId, null);

            } else {
                return context.getResources().getDrawable(resId);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Only builds the channel; the caller must register it with NotificationManager. The class
     * exists only from Android 8.0, so callers must check the version first.
     */
    public static NotificationChannel createNotificationChannel(String id) {
        NotificationChannel channel = new NotificationChannel(id, "Notifications", NotificationManager.IMPORTANCE_DEFAULT);
        return channel;
    }

    public static String getStringSafe(Context context, int stringResId) {
        try {
            return context.getResources().getString(stringResId);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Returns 128 lowercase hex characters. Adding 0x100 forces three hex digits, and substring(1)
     * keeps the last two, so byte 0x0a gives 266, then "10a", then "0a", which keeps the leading
     * zero. A missing algorithm returns null.
     */
    public static String sha512Hex(String str) {
        String hashtext = null;
        try {
            MessageDigest m = MessageDigest.getInstance("SHA-512");

            // digest() method is called
            // to calculate message digest of the input string
            // returned as array of byte
            byte[] messageDigest = m.digest(str.getBytes());

            // Convert message digest into hex value
            StringBuilder buffer = new StringBuilder();
            for (byte b : messageDigest) {
                buffer.append(Integer.toString((b & 0xff) + 0x100, 16)
                        .substring(1));
            }
            hashtext = buffer.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return hashtext;
    }


    /**
     * Nothing happens when no view has focus, because the window token is taken from the focused
     * view.
     */
    public static void hideKeyboard(Activity activity) {
        try {
            View view = activity.getCurrentFocus();
            if (view != null) {
                view.clearFocus();
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The reference is cleared only when the dialog is showing. A created but hidden dialog stays
     * and is reused by showProgressDialog on the same screen.
     */
    public static void dismissProgressDialog() {
        if(progressDialog!=null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog=null;
        }
    }


    public static boolean hasInternet(Context con) {
        return checkNetworkConnection(con, "");
    }


    public static boolean isOnline(Context con) {
        return checkNetworkConnection(con, "");

    }

    /**
     * Returns true only when an active network exists and reports itself both available and
     * connected; a NullPointerException here returns false.
     */
    public static boolean checkNetworkConnection(Context context, String accountType) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            return cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isAvailable()
                    && cm.getActiveNetworkInfo().isConnected();

        } catch (NullPointerException npe) {
            npe.printStackTrace();
            return false;
        }
    }

    public static final boolean isValidEmail(CharSequence target) {
        return (!TextUtils.isEmpty(target)) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    /**
     * Length is counted after trimming, so "  abc12 " counts as 5 and fails.
     */
    public static boolean isValidPassword(final String text) {
        return isNotBlank(text) && (text.trim().length() >= 6);
    }


    public static boolean isMinTenChars(final String text) {
        return isNotBlank(text) && (text.trim().length() >= 10);
    }


    public static boolean isMinNineChars(final String text) {
        return isNotBlank(text) && (text.trim().length() >= 9);
    }


    public static boolean isMinFourChars(final String text) {
        return isNotBlank(text) && (text.trim().length() >= 4);
    }


    /**
     * Returns false for null, empty or whitespace-only text.
     */
    public static boolean isNotBlank(String str) {
        try {
            if (str == null || TextUtils.isEmpty(str) || str.trim().length() <= 0)
                return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }


    public static String getStringText(Context context, int stringResId) { return getStringSafe(context, stringResId); }

    public static String getString(Context context, int stringResId) { return getStringSafe(context, stringResId); }

    public static Drawable getDrawable(Context context, int resId) { return getDrawableCompat(context, resId); }

    public static void showAlert(String message, Context context) { showSorryDialog(message, context); }

    public static boolean isNotEmpty(String str) { return isNotBlank(str); }

    public static boolean isNotNullAndEmpty(String str) { return isNotBlank(str); }

    /**
     * logout also clears preferences and account records, because it is showSuccessDialog.
     */
    public static void logout(Context context, DialogDismissListener listener, String source) { showSuccessDialog(context, listener, source); }

    /**
     * Requires exactly 13 characters after trimming, unlike the minimum checks above.
     */
    public static boolean isThirteenChars(String text) {
        return isNotBlank(text) && (text.trim().length() == 13);

    }


    public static void showToast(String message, Context context) {
        try {
            // Any failure to show is printed and ignored.
            Toast.makeText(context, "" + message, Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

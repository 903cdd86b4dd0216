/*
 * Static helpers over two private SharedPreferences files, prefIdLTT and prefIdFlowSignup. Reads
 * return an empty string when the key is absent or an exception occurs, and writes store null as
 * an empty string. Failures are printed and swallowed, not thrown. LTT writes use commit(), which
 * blocks until written, while signup writes use apply(). getPref, getString, setPref and putString
 * only delegate to the LTT methods.
 */
package com.veldeno.util;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefStore {
    /**
     * Removes every key from the LTT file synchronously; the signup file is left as it is.
     */
    public static void clearLttPrefs(Context context) {
        try {
            SharedPreferences.Editor editor = getLttPreferences(context).edit();
            editor.clear();
            editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as clearLttPrefs, but for the signup file.
     */
    public static void clearFlowSignupPrefs(Context context) {
        try {
            SharedPreferences.Editor editor = context.getSharedPreferences("prefIdFlowSignup", Context.MODE_PRIVATE).edit();
            editor.clear();
            editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static SharedPreferences getLttPreferences(Context context) {
        return context.getSharedPreferences("prefIdLTT", Context.MODE_PRIVATE);
    }

    public static String getLttString(Context context, String key) {
        try {
            SharedPreferences prefs = getLttPreferences(context);
            // Absent keys read as "", so a stored empty string and a missing key look the same to
            // callers.
            return prefs.getString(key, "");
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public static String getFlowSignupString(Context context, String key) {
        try {
            SharedPreferences prefs = context.getSharedPreferences("prefIdFlowSignup", Context.MODE_PRIVATE);
            return prefs.getString(key, "");
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public static void putLttString(Context context, String key, String value) {
        try {
            SharedPreferences prefs = getLttPreferences(context);
            SharedPreferences.Editor editor = prefs.edit();
            if (value != null) {
                // Within one editor the later putString supersedes this pending remove, so the net
                // result is a plain write of the value.
                editor.remove(key);
                editor.putString(key, value);
            } else {
                editor.remove(key);
                // A null value is stored as "", so it reads back the same as an explicit empty
                // string.
                editor.putString(key, "");
            }
            // commit() writes synchronously on the calling thread before returning.
            editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String getPref(Context context, String key) { return getLttString(context, key); }

    public static String getString(Context context, String key) { return getLttString(context, key); }

    public static void setPref(Context context, String key, String value) { putLttString(context, key, value); }

    public static void putString(Context context, String key, String value) { putLttString(context, key, value); }

    public static void putFlowSignupString(Context context, String key, String value) {
        try {
            SharedPreferences prefs = context.getSharedPreferences("prefIdFlowSignup", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            if (value != null) {
                editor.remove(key);
                editor.putString(key, value);
            } else {
                editor.remove(key);
                editor.putString(key, "");
            }
            // Unlike putLttString, signup values are written with apply(), which is asynchronous,
            // so a later disk failure is not reported here.
            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}

/*
 * Writes debug messages to logcat under tag APPXX; logJson logs unchanged.
 */
package com.veldeno.util;

import android.util.Log;

public class LogUtils {

    public static void log(String value) {
        Log.d("APPXX", value);
    }

    public static void logJson(String value) { log(value); }
}

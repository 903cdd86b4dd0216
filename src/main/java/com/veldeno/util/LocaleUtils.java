package com.veldeno.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import java.util.Locale;

/**
 * Centralized utility for managing app locale/language.
 */
public class LocaleUtils {

    /**
     * Gets the raw currently saved language code.
     * 
     * @return the saved language code, or the device language if none is saved
     */
    public static String getSavedLanguage(Context context) {
        android.content.SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        // The device language is only a fallback while nothing is stored, and it is never written
        // back.
        return settings.getString("language_key", Locale.getDefault().getLanguage());
    }

    /**
     * Gets the currently saved language index (0 for Arabic, 1 for English/other).
     * 
     * @return "0" for Arabic, otherwise "1"
     */
    public static String getLanguageIndex(Context context) {
        // Only "ar", in any letter case, maps to "0". Every other saved code maps to "1".
        return getSavedLanguage(context).equalsIgnoreCase("ar") ? "0" : "1";
    }

    /**
     * Saves the language preference.
     */
    @SuppressLint("ApplySharedPref")
    private static void saveLanguage(Context context, String lang) {
        android.content.SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        // commit() writes synchronously, so the value is stored before setLanguage builds the new
        // context.
        settings.edit().putString("language_key", lang).commit();
    }

    /**
     * Creates a localized context based on the saved language.
     */
    public static Context getLocalizedContext(Context context) {
        return createLocalizedContext(context, getSavedLanguage(context));
    }

    /**
     * Updates the saved language and returns a localized context.
     */
    public static Context setLanguage(Context context, String lang) {
        saveLanguage(context, lang);
        return createLocalizedContext(context, lang);
    }

    private static Context createLocalizedContext(Context context, String lang) {
        Locale locale = new Locale(lang);
        // This also changes the process-wide default locale, which is what getSavedLanguage falls
        // back to.
        Locale.setDefault(locale);
        Resources res = context.getResources();
        // The current configuration is copied so only the locale differs and the original
        // Resources stay unchanged.
        Configuration config = new Configuration(res.getConfiguration());
        config.setLocale(locale);
        return context.createConfigurationContext(config);
    }
}

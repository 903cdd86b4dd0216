/*
 * Reads a JSON object stored as a string under NEED_HELP_PREF_KEY in the LTT preferences. It
 * parses the value at the given key as a second JSON object and returns its "ar" string when the
 * language index is "0", otherwise its "en" string.
 */
package com.veldeno.util;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Resolves localized help texts stored in preferences.
 */
public class HelpTextResolver {

    public static String getHelpText(Context context, String key) {
        String helpContentJsonString = PrefStore.getLttString(context, "NEED_HELP_PREF_KEY");
        if (AppUtils.isNotBlank(helpContentJsonString)) {
            JSONObject helpContentJSONObject;
            try {
                helpContentJSONObject = new JSONObject(helpContentJsonString);
                JSONObject helpTextJSONObject = new JSONObject(helpContentJSONObject.getString(key));
                return LocaleUtils.getLanguageIndex(context).equalsIgnoreCase("0")
                        ? helpTextJSONObject.getString("ar")
                        : helpTextJSONObject.getString("en");

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // A missing preference, a missing key, a missing language entry or malformed JSON all end
        // here with an empty string.
        return "";
    }
}

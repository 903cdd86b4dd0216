/*
 * Holds a string key used to put and read an intent extra.
 */
package com.veldeno.cache;

public class IntentExtras {

    public static String IS_FROM_PIN_KEY = "isFromPin";


}

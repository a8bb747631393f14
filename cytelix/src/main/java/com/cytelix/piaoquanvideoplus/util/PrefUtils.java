/*
 * Keeps booleans and strings in one private preferences file; getApplicationContext() lets any
 * passed context, such as an activity, reach the same store.
 */
package com.cytelix.piaoquanvideoplus.util;

import android.content.Context;
import android.content.SharedPreferences;

/** The app's preferences (one file). */
public class PrefUtils {
    private static final String NAME = "piaoquan_prefs";

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        return prefs(context).getBoolean(key, defValue);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        // apply() changes the in-memory values at once and writes to disk in the background, so a
        // get right after it already sees the new value.
        prefs(context).edit().putBoolean(key, value).apply();
    }

    public static String getString(Context context, String key, String defValue) {
        return prefs(context).getString(key, defValue);
    }

    public static void putString(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }
}

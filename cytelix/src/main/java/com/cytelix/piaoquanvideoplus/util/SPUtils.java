/*
 * Each getInstance call builds a new object around the named private file, opened through
 * App.get(); values are read with the caller's default and written with apply(), which returns
 * before the disk write.
 */
package com.cytelix.piaoquanvideoplus.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.cytelix.piaoquanvideoplus.App;

/** A named preferences file (the app's package name by default). */
public class SPUtils {
    /**
     * The platform caches preferences by name, so wrappers made for the same name share one store.
     */
    private final SharedPreferences prefs;

    private SPUtils(String name) {
        prefs = App.get().getSharedPreferences(name == null ? App.get().getPackageName() : name, Context.MODE_PRIVATE);
    }

    public static SPUtils getInstance(String name) {
        return new SPUtils(name);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return prefs.getBoolean(key, defValue);
    }

    public int getInt(String key, int defValue) {
        return prefs.getInt(key, defValue);
    }

    public void put(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    public void put(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }
}

package com.melrevo.qingquvideo.util;

import android.content.Context;
import android.provider.Settings;

/**
 * The device's id (machineCode): the Android id, else a random one kept in the app's settings.
 */
public class MidUtils {
    public static String getUniqueID(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (id == null || id.isEmpty()) {
            id = com.melrevo.base.util.PrefUtils.getString(context, "MACHINE_CODE", "");
            if (id.isEmpty()) {
                id = java.util.UUID.randomUUID().toString().replace("-", "");
                com.melrevo.base.util.PrefUtils.putString(context, "MACHINE_CODE", id);
            }
        }
        return id;
    }
}

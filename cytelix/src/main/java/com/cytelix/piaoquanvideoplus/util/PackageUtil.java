/*
 * Reads this app's own version code and name from the package manager; if the lookup throws, the
 * getters fall back to 0 and an empty string.
 */
package com.cytelix.piaoquanvideoplus.util;

import android.content.Context;
import android.content.pm.PackageInfo;

public class PackageUtil {
    private static PackageInfo packageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (Exception e) {
            return null;
        }
    }

    public static int getVersionCode(Context context) {
        PackageInfo info = packageInfo(context);
        return info == null ? 0 : info.versionCode;
    }

    public static String getVersionName(Context context) {
        PackageInfo info = packageInfo(context);
        // A package without a version name also yields an empty string, never null.
        return info == null || info.versionName == null ? "" : info.versionName;
    }
}

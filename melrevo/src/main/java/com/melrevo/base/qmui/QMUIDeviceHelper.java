package com.melrevo.base.qmui;

import android.os.Build;

/**
 * Which system the device runs.
 */
public class QMUIDeviceHelper {
    public static boolean isMIUI() {
        return "Xiaomi".equalsIgnoreCase(Build.MANUFACTURER);
    }
}

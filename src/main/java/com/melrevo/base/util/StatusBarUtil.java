package com.melrevo.base.util;

import android.os.Build;
import android.view.View;
import android.view.Window;

public class StatusBarUtil {
    /**
     * Dark icons and text on a light status bar.
     */
    public static void setStatusBarLightMode(Window window) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            View decor = window.getDecorView();
            decor.setSystemUiVisibility(decor.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }
}

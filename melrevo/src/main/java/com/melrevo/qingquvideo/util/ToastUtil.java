package com.melrevo.qingquvideo.util;

import android.widget.Toast;

import com.melrevo.qingquvideo.base.App;

/**
 * Toast 工具: one shared toast, so a new message replaces the one on screen.
 */
public class ToastUtil {
    private static Toast toast;

    public static void showToast(String tip) {
        if (toast == null) {
            toast = Toast.makeText(App.get(), tip, Toast.LENGTH_SHORT);
        } else {
            toast.setText(tip);
        }
        toast.show();
    }
}

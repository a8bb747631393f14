/*
 * Shows short messages through Android Toast, mostly by reusing one shared static Toast, so a new
 * message replaces the text of the one on screen. Every overload builds its toast from App.get()
 * and not from the Context passed in. The plain and resource-id overloads create the shared toast
 * on first use and after that only change its text and duration. The colored overloads build a new
 * toast on each call and leave the shared one alone.
 */
package com.cytelix.piaoquanvideoplus.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.cytelix.piaoquanvideoplus.App;

/**
 * Toast 工具
 */

public class ToastUtil {

    /**
     * Shared by the plain, resource-id and XM overloads; it is null until first use and again
     * after cancleToast.
     */
    private static Toast toast;

    public static void showToast(Context context, String tip, int duration) {
        if (toast == null) {
            toast = Toast.makeText(App.get(), tip, duration);
        } else {
            toast.setText(tip);
            toast.setDuration(duration);
        }
        toast.show();
    }

    //有背景的
    public static void showToast(Context context, String tip, int color, int textColor) {
        Toast toast =Toast.makeText(App.get(), tip, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        TextView textView = (TextView) toast.getView().findViewById(Resources.getSystem().getIdentifier("message", "id", "android"));
        if (textView != null) {
            textView.setGravity(Gravity.CENTER);
        }
        if(textView != null && textColor!=0){
            textView.setTextColor(textColor);
        }
        toast.setText(tip);
        toast.setDuration(Toast.LENGTH_SHORT);
        if(color!=0){
            toast.getView().setBackgroundColor(color);
        }
        toast.show();
    }

    /**
     * Centers the toast only when it creates the shared one; a toast made first by another
     * overload keeps its own gravity.
     */
    public static void showToast(Context context, String string) {
        if (toast == null) {
            toast = Toast.makeText(App.get(), string, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            TextView textView = (TextView) toast.getView().findViewById(Resources.getSystem().getIdentifier("message", "id", "android"));
            if (textView != null) {
                textView.setGravity(Gravity.CENTER);
            }
        } else {
            toast.setText(string);
            toast.setDuration(Toast.LENGTH_SHORT);
        }
        toast.show();
    }

    /**
     * cancleToast always nulls the shared toast first, so the branch below runs on every call and
     * builds a new centered Toast around a throwaway makeText view.
     */
    public static void showXMToast(String tip) {
        cancleToast();
        if (toast == null) {
            View toastView = Toast.makeText(App.get(), "", Toast.LENGTH_SHORT).getView();
            toast = new Toast(App.get());
            toast.setView(toastView);
            toast.setGravity(Gravity.CENTER, 0, 0);
        }
        toast.setText(tip);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.show();
    }

    public static void showToast(Context context, int resourceId, int duration) {
        if (toast == null) {
            toast = Toast.makeText(App.get(), resourceId, duration);
        } else {
            toast.setText(resourceId);
            toast.setDuration(duration);
        }
        toast.show();
    }

    public static void showToast(Context context, int resourceId) {
        if (toast == null) {
            toast = Toast.makeText(App.get(), resourceId, Toast.LENGTH_SHORT);
        } else {
            toast.setText(resourceId);
            toast.setDuration(Toast.LENGTH_SHORT);
        }
        toast.show();
    }

    public static void showToast(String tip) {
        showToast(App.get(), tip);
    }


    //有背景的
    public static void showToast(String tip, int color, int textColor) {
        showToast(App.get(), tip, color,textColor);
    }

    public static void cancleToast() {
        if (toast != null) {
            toast.cancel();
            toast = null;
        }
    }

    /**
     * Gives the colored overload a fixed ARGB background and white text.
     */
    public static void showDefBgToast(String tip){
        showToast(App.get(), tip, Color.parseColor("#A6000000"),Color.WHITE);
    }

}

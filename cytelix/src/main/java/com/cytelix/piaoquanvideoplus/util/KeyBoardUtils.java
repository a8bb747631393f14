package com.cytelix.piaoquanvideoplus.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.widget.EditText;
import android.view.inputmethod.InputMethodManager;

public class KeyBoardUtils {
    /** Hides the soft keyboard that view's window shows. */
    public static void closeKeybord(View view, Context context) {
        ((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /** Whether the soft keyboard covers the lower part of the activity's window. */
    public static boolean isSysKeyboardVisible(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        Rect visible = new Rect();
        decor.getWindowVisibleDisplayFrame(visible);
        int height = decor.getRootView().getHeight();
        return height > 0 && height - visible.bottom > height / 4;
    }

    /** Hides the soft keyboard of the activity's window (nothing without an activity). */
    public static void hideIme(Activity activity) {
        if (activity == null) return;
        View focus = activity.getCurrentFocus();
        closeKeybord(focus != null ? focus : activity.getWindow().getDecorView(), activity);
    }

    /** Focuses the field and shows the soft keyboard for it. */
    public static void openKeybord(EditText editText, Context context) {
        editText.requestFocus();
        ((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }
}

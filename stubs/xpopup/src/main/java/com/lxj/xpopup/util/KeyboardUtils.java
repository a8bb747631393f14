// Stand-in for XPopup's KeyboardUtils: opens the soft keyboard through InputMethodManager, and tells a listener the
// keyboard's height whenever the visible part of the window changes (a global-layout listener per popup).
package com.lxj.xpopup.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;

import com.lxj.xpopup.core.BasePopupView;

import java.util.HashMap;
import java.util.Map;

/**
 * Opens the soft keyboard for a view, and for a popup hangs a global-layout listener on the
 * activity's decor view that reports the keyboard's height (decor bottom minus visible frame
 * bottom, at least 0) whenever it changes; removing by popup detaches it.
 */
public final class KeyboardUtils {

    public interface OnSoftInputChangedListener {
        void onSoftInputChanged(int height);
    }

    private static final Map<BasePopupView, ViewTreeObserver.OnGlobalLayoutListener> listeners = new HashMap<>();

    private KeyboardUtils() {
    }

    public static void showSoftInput(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    private static int keyboardHeight(View decorView) {
        Rect visible = new Rect();
        decorView.getWindowVisibleDisplayFrame(visible);
        return Math.max(0, decorView.getBottom() - visible.bottom);
    }

    /** The listener hears each change of the keyboard's height (0 when it is hidden). */
    public static void registerSoftInputChangedListener(Activity activity, BasePopupView popup, final OnSoftInputChangedListener listener) {
        final View decorView = activity.getWindow().getDecorView();
        final int[] last = {keyboardHeight(decorView)};
        ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int height = keyboardHeight(decorView);
                if (height != last[0]) {
                    last[0] = height;
                    listener.onSoftInputChanged(height);
                }
            }
        };
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        listeners.put(popup, layoutListener);
    }

    public static void removeLayoutChangeListener(View decorView, BasePopupView popup) {
        ViewTreeObserver.OnGlobalLayoutListener layoutListener = listeners.remove(popup);
        if (layoutListener != null && decorView != null) {
            decorView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        }
    }
}

// Stand-in for XPopup's PopupInfo: the options a popup was built with, and the decor view it is shown in.
package com.lxj.xpopup.core;

import android.view.ViewGroup;

import com.lxj.xpopup.interfaces.XPopupCallback;

public class PopupInfo {
    public boolean hasShadowBg = true;
    public boolean isDismissOnTouchOutside = true;
    public boolean isDismissOnBackPressed = true;
    public boolean autoOpenSoftInput = false;
    public boolean isMoveUpToKeyboard = true;
    public boolean enableDrag = true;
    public boolean isDarkTheme;
    public XPopupCallback xPopupCallback;
    public ViewGroup decorView;
}

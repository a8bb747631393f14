// Stand-in for XPopup's PopupAnimation: the kind of built-in animation a PopupAnimator is asked for.
package com.lxj.xpopup.enums;

public enum PopupAnimation {
    ScaleAlphaFromCenter
}

// Stand-in for XPopup's XPopupCallback: told when a popup is created, shown and dismissed, and asked first about Back.
package com.lxj.xpopup.interfaces;

public interface XPopupCallback {
    void onCreated();

    void onShow();

    void onDismiss();

    /** true: the callback handled Back and the popup stays. */
    boolean onBackPressed();
}

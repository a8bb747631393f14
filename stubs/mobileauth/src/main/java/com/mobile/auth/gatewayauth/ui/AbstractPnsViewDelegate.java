// Stand-in for the phone-number auth SDK's AbstractPnsViewDelegate: binds the app's views on the sign-in page; the
// stand-in never shows that page, so onViewCreated is not called and there are no views to find.
package com.mobile.auth.gatewayauth.ui;

import android.view.View;

public abstract class AbstractPnsViewDelegate {
    public abstract void onViewCreated(View view);

    public View findViewById(int id) {
        return null;
    }
}

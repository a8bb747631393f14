// Stand-in for the phone-number auth SDK's AbstractPnsViewDelegate: binds the app's views on the authorisation page;
// the stand-in's page inflates the registered layout and hands it to onViewCreated, whose views findViewById finds.
package com.mobile.auth.gatewayauth.ui;

import android.view.View;

public abstract class AbstractPnsViewDelegate {
    /** The inflated layout, set by the page before onViewCreated. */
    public View view;

    public abstract void onViewCreated(View view);

    public View findViewById(int id) {
        return view == null ? null : view.findViewById(id);
    }
}

// Stand-in for GSYVideoPlayer's NetInfoModule: tells its listener the connection type whenever Android broadcasts a connectivity change.
package com.shuyu.gsyvideoplayer.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetInfoModule {

    public interface NetChangeListener {
        void changed(String state);
    }

    private final Context mContext;
    private final NetChangeListener mListener;
    private String mConnectionType = "UNKNOWN";
    private boolean mRegistered;

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String type = getCurrentConnectionType();
            if (!type.equals(mConnectionType)) {
                mConnectionType = type;
                if (mListener != null) mListener.changed(type);
            }
        }
    };

    public NetInfoModule(Context context, NetChangeListener listener) {
        mContext = context;
        mListener = listener;
    }

    /** "NONE", "WIFI", "MOBILE", "ETHERNET" or "UNKNOWN". */
    public String getCurrentConnectionType() {
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) return "NONE";
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI: return "WIFI";
            case ConnectivityManager.TYPE_MOBILE: return "MOBILE";
            case ConnectivityManager.TYPE_ETHERNET: return "ETHERNET";
            default: return "UNKNOWN";
        }
    }

    /**
     * Registers only once, and nothing here unregisters the receiver; the library's module also
     * has onHostPause, which does.
     */
    public void onHostResume() {
        if (!mRegistered) {
            mConnectionType = getCurrentConnectionType();
            mContext.registerReceiver(mReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            mRegistered = true;
        }
    }
}

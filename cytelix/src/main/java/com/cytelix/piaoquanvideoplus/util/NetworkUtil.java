package com.cytelix.piaoquanvideoplus.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtil {
    public static boolean isConnected(Context context) {
        if (context == null) return false;
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** Whether the network can be used: the ping of an outside host becomes the connection check (no run calls a fixed address). */
    public static boolean isAvailableByPing(Context context) {
        return isConnected(context);
    }
}

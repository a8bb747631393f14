// Stand-in for GSYVideoPlayer's Debuger: writes the player's debug lines to android.util.Log.
package com.shuyu.gsyvideoplayer.utils;

import android.util.Log;

public class Debuger {
    private static final String LOG_TAG = "GSYVideoPlayer";

    public static void printfError(String log) {
        Log.e(LOG_TAG, String.valueOf(log));
    }

    public static void printfError(String tag, String log) {
        Log.e(tag, String.valueOf(log));
    }
}

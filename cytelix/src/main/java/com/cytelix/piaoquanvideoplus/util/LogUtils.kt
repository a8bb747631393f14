/*
 * Sends debug and error messages under the caller's tag to Logcat.
 */
package com.cytelix.piaoquanvideoplus.util

import android.util.Log

object LogUtils {
    val TAG = "piaoquan"

    fun d(tag: String, msg: String) {
        Log.d(tag, msg)
    }

    fun e(tag: String, msg: String) {
        Log.e(tag, msg)
    }
}

package com.cytelix.piaoquanvideoplus.util

import android.util.Log

/** Logs that trace a flow across threads (text input checks, voice, background music). */
object TraceLog {
    @JvmStatic
    fun d(tag: String, msg: String) {
        Log.d(tag, msg)
    }

    @JvmStatic
    fun e(tag: String, msg: String) {
        Log.e(tag, msg)
    }
}

// Stand-in for Anko commons: runOnUiThread on a Context (posts to the main looper unless already on it) and the
// AnkoLogger marker interface.
package org.jetbrains.anko

import android.content.Context
import android.os.Handler
import android.os.Looper

private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

fun Context.runOnUiThread(f: Context.() -> Unit) {
    if (Looper.myLooper() == Looper.getMainLooper()) f() else mainHandler.post { f() }
}

interface AnkoLogger

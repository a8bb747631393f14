/*
 * Reads the clipboard's first item as text into a private string that the getters share; each
 * getter pulls a piece from it, stores that on App and hands it to its callback.
 * safeGetClipboardContent must run first, and a failed or empty read leaves an empty string and
 * skips block.
 */
package com.cytelix.piaoquanvideoplus.common

import android.content.ClipboardManager
import android.content.Context
import com.cytelix.piaoquanvideoplus.App

/**
 * What a share put on the clipboard: the recommend feed sends it along (App.cutBoard,
 * App.cutBoardInfo, App.h5MsgVid) so that the shared video comes first.
 */
private var clipboardContent: String = ""

fun safeGetClipboardContent(context: Context, block: () -> Unit) {
    clipboardContent = try {
        (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip?.getItemAt(0)?.coerceToText(context)?.toString() ?: ""
    } catch (e: Exception) {
        ""
    }
    if (clipboardContent.isNotEmpty()) block()
}

fun getClipboardReportData(context: Context, callback: (String) -> Unit) {
    App.get().cutBoard = clipboardContent
    callback(clipboardContent)
}

fun getClipboardVideoBean(context: Context, callback: (Int) -> Unit) {
    // For "a?vid=123&b=1" this gives 123; no match, or a number too large for Int, gives 0.
    val vid = Regex("vid=(\\d+)").find(clipboardContent)?.groupValues?.get(1)?.toIntOrNull() ?: 0
    App.get().h5MsgVid = vid
    callback(vid)
}

fun getClipboardCutBoardInfo(context: Context, callback: (String) -> Unit) {
    val info = Regex("\\{.*\\}").find(clipboardContent)?.value ?: ""
    App.get().cutBoardInfo = info
    callback(info)
}

package com.cytelix.piaoquanvideoplus.album.matisse.internal.utils

import android.content.Context
import android.net.Uri
import android.provider.MediaStore

object PathUtils {
    /** The file path of a content or file uri, or null. */
    @JvmStatic
    fun getPath(context: Context, uri: Uri?): String? {
        uri ?: return null
        if ("file".equals(uri.scheme, true)) return uri.path
        return try {
            context.contentResolver.query(uri, arrayOf(MediaStore.MediaColumns.DATA), null, null, null)?.use {
                if (it.moveToFirst()) it.getString(0) else null
            }
        } catch (e: Exception) {
            null
        }
    }
}

package com.cytelix.piaoquanvideoplus.videocreate.util

import android.content.ContentValues
import android.provider.MediaStore
import com.cytelix.piaoquanvideoplus.App
import com.cytelix.piaoquanvideoplus.videocreate.CreatePart
import java.io.File

object CreateUtil {
    /** A part's translated sentences as one plain text. */
    @JvmStatic
    fun translateText2PlainText(part: CreatePart): String = part.sentenceTexts.joinToString("") { it.text }

    /** Copies the video into the device's video collection, then calls back on the calling thread. */
    @JvmStatic
    fun saveVideoToAlbum(videoPath: String, callback: () -> Unit) {
        val file = File(videoPath)
        val resolver = App.get().contentResolver
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, file.name)
            put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4")
        }
        resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values)?.let { uri ->
            resolver.openOutputStream(uri)?.use { out -> file.inputStream().use { it.copyTo(out) } }
        }
        callback()
    }
}

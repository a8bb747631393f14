package com.cytelix.piaoquanvideoplus.album.matisse.internal.utils

import android.media.ExifInterface
import android.media.MediaMetadataRetriever
import android.util.Log

/** Orientation of images (EXIF) and videos (metadata), and a video's size. */
object ExifInterfaceCompat {
    private const val TAG = "ExifInterfaceCompat"

    /** Clockwise degrees the image's EXIF orientation asks for; 0 when there is none. */
    @JvmStatic
    fun getExifOrientation(path: String): Int {
        val orientation = try {
            ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
        } catch (e: Exception) {
            Log.e(TAG, "exif of $path: $e")
            ExifInterface.ORIENTATION_NORMAL
        }
        return when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90
            ExifInterface.ORIENTATION_ROTATE_180 -> 180
            ExifInterface.ORIENTATION_ROTATE_270 -> 270
            else -> 0
        }
    }

    private fun metadata(path: String, vararg keys: Int): List<Int> {
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(path)
            keys.map { retriever.extractMetadata(it)?.toIntOrNull() ?: 0 }
        } catch (e: Exception) {
            Log.e(TAG, "metadata of $path: $e")
            keys.map { 0 }
        } finally {
            retriever.release()
        }
    }

    /** The video's rotation in degrees. */
    @JvmStatic
    fun getMediaMetadataOrientation(path: String): Int = metadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION)[0]

    /** [width, height] of the video as stored. */
    @JvmStatic
    fun getMediaMetadataWidthHeight(path: String): IntArray =
            metadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT).toIntArray()
}

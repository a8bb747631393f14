package com.cytelix.piaoquanvideoplus.util

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever

/** Durations, sizes and frames of media files, read with MediaMetadataRetriever. */
object VideoUitls {
    /** Size (in pixels, as the metadata gives them), rotation (degrees) and duration (ms) of a video. */
    class VideoInfo(val videoWidth: String, val videoHeight: String, val rotation: String, val duration: String)

    private fun <T> retrieve(path: String?, read: (MediaMetadataRetriever) -> T): T? {
        if (path.isNullOrEmpty()) return null
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(path)
            read(retriever)
        } catch (e: Exception) {
            LogUtils.e("VideoUitls", "$path: $e")
            null
        } finally {
            retriever.release()
        }
    }

    /** Duration in µs; 0 when it can't be read. */
    @JvmStatic
    fun getDuration(path: String?): Long =
            (retrieve(path) { it.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION) }?.toLongOrNull() ?: 0L) * 1000

    @JvmStatic
    fun getVideoInfo(path: String): VideoInfo {
        val info = retrieve(path) {
            VideoInfo(it.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH) ?: "0",
                    it.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT) ?: "0",
                    it.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION) ?: "0",
                    it.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION) ?: "0")
        }
        return info ?: VideoInfo("0", "0", "0", "0")
    }

    /** The frame nearest timeUs. */
    @JvmStatic
    fun getVideoThumbnail(path: String?, timeUs: Long): Bitmap? = retrieve(path) { it.getFrameAtTime(timeUs) }
}

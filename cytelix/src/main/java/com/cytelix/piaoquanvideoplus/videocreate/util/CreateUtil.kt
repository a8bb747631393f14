package com.cytelix.piaoquanvideoplus.videocreate.util

import android.content.ContentValues
import android.provider.MediaStore
import com.cytelix.piaoquanvideoplus.App
import com.cytelix.piaoquanvideoplus.videocreate.CreatePart
import com.cytelix.piaoquanvideoplus.videocreate.SentenceText
import com.cytelix.piaoquanvideoplus.videocreate.bean.MediaItemEntity
import java.io.File
import java.util.Locale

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

    /** A part's text whose voice is not made yet (or failed to be made) has no duration yet. */
    private fun isVoiceReady(part: CreatePart): Boolean =
        part.voiceSource != 0 || part.originalText.isBlank() || (part.sentenceTexts.isNotEmpty() && part.sentenceVoiceCompleted)

    /** The voice of a part in ms (0 without text or recording). */
    private fun voiceDuration(part: CreatePart): Long =
        if (part.voiceSource == 0 && part.originalText.isBlank()) 0L else part.textVoiceDuration.toLong()

    /**
     * A part lasts as long as its voice, its media are fitted into it; without a voice it lasts as
     * long as its media. -1 while the voice of its text is not made yet.
     */
    @JvmStatic
    fun calculatePartDuration(part: CreatePart): Long {
        if (!isVoiceReady(part)) return -1L
        val voice = voiceDuration(part)
        return if (voice > 0) voice else part.getMediaTotalDuration().toLong()
    }

    /** Like [calculatePartDuration], but a text still waiting for its voice counts with the sentences known so far
     *  (or 2 s); with [atLeastOneSecond] a part with content lasts at least 1 s. */
    @JvmStatic
    @JvmOverloads
    fun estimatePartDuration(part: CreatePart, atLeastOneSecond: Boolean = false): Long {
        var duration = calculatePartDuration(part)
        if (duration < 0) {
            val text = part.sentenceTexts.sumOf { it.voiceDuration }.toLong().takeIf { it > 0 } ?: 2000L
            duration = maxOf(text, part.getMediaTotalDuration().toLong())
        }
        return if (atLeastOneSecond && !part.isEmpty()) duration.coerceAtLeast(1000L) else duration
    }

    @JvmStatic
    fun calculatePartsDuration(parts: List<CreatePart>, atLeastOneSecond: Boolean): Long =
        parts.sumOf { estimatePartDuration(it, atLeastOneSecond) }

    /**
     * The time (ms) a media item gets in its part. Without a voice each item keeps its own length.
     * With a voice the items share the voice's time: "end" (3) keeps their lengths, cut at the end
     * of the part, the last one stretched to it; the others get shares in proportion to their lengths.
     */
    @JvmStatic
    fun getMediaRealDuration(part: CreatePart, media: MediaItemEntity): Int {
        val own = media.getMediaDuration()
        val voice = if (isVoiceReady(part)) voiceDuration(part) else 0L
        val items = part.mediaItemEntities
        val index = items.indexOf(media)
        if (voice <= 0 || index < 0) return own
        val lengths = items.map { it.getMediaDuration().toLong() }
        val start: Long
        val end: Long
        if (media.fitType == MediaItemEntity.FIT_TYPE_END) {
            start = minOf(lengths.take(index).sum(), voice)
            end = if (index == items.size - 1) voice else minOf(start + own, voice)
        } else {
            val total = lengths.sum().takeIf { it > 0 } ?: return (voice / items.size).toInt()
            start = voice * lengths.take(index).sum() / total
            end = if (index == items.size - 1) voice else voice * lengths.take(index + 1).sum() / total
        }
        return (end - start).toInt()
    }

    /** A sentence lasts as long as its voice. */
    @JvmStatic
    fun getSentenceRealDuration(part: CreatePart, sentenceText: SentenceText): Int = sentenceText.voiceDuration

    /** "mm:ss" of a time in ms. */
    @JvmStatic
    fun stringForTime(timeMs: Int): String {
        val seconds = timeMs.coerceAtLeast(0) / 1000
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60)
    }

    /** Blank when every part can be composed; otherwise the reason, naming the part. */
    @JvmStatic
    fun checkAllMediasAvailable(parts: List<CreatePart>): String {
        parts.forEachIndexed { i, part ->
            if (part.isEmpty()) return "第${i + 1}个片段没有内容，请添加文字或素材"
            part.mediaItemEntities.firstOrNull { it.path.isBlank() }?.let {
                return "第${i + 1}个片段的${it.getTypeDesc()}还未下载完成"
            }
        }
        return ""
    }
}

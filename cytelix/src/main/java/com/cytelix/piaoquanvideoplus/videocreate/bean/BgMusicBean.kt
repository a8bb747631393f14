package com.cytelix.piaoquanvideoplus.videocreate.bean

import android.os.Parcelable
import com.cytelix.piaoquanvideoplus.App
import kotlinx.android.parcel.Parcelize
import java.io.File
import java.net.URL
import kotlin.concurrent.thread

/**
 * The background music of a video: its file or URL (`path`), the cut `startTime`/`endTime` in µs
 * (0 = the whole track), the gain `volume` (0.3 by default) and what the backend knows it by.
 * Handed between screens as a Parcelable and kept in the draft as JSON.
 */
@Parcelize
data class BgMusicBean(
    var path: String = "",
    var startTime: Long = 0L,
    var endTime: Long = 0L,
    var volume: Float = 0.3f,
    var musicName: String? = null,
    var mediaId: String? = null,
    var originType: Int? = null,
    var isAccompaniment: Boolean? = null,
    var selectVoiceType: Int = 1,
    var coverUrl: String? = null
) : Parcelable {

    /** The draft's names: the music path, its cut (trimIn/trimOut, µs) and the backend's music id. */
    constructor(musicPath: String, trimIn: Long, trimOut: Long, volume: Float, musicName: String?, musicId: String?,
                originType: Int?, hasSplitAccompaniment: Boolean, selectVoiceType: Int) :
            this(musicPath, trimIn, trimOut, volume, musicName, musicId, originType, hasSplitAccompaniment, selectVoiceType, null)

    /** Downloads the music of [bean] once (on a worker thread); its path then points at the local copy. */
    fun downloadbgm(bean: BgMusicBean) {
        val url = bean.path
        if (!url.startsWith("http")) return
        thread {
            runCatching {
                val dir = File(App.get().cacheDir, "bgm").apply { mkdirs() }
                val file = File(dir, url.hashCode().toUInt().toString() + "." + url.substringBefore('?').substringAfterLast('/').substringAfterLast('.', "mp3"))
                if (!file.exists()) {
                    val tmp = File(dir, file.name + ".tmp")
                    URL(url).openStream().use { input -> tmp.outputStream().use { input.copyTo(it) } }
                    tmp.renameTo(file)
                }
                if (bean.path == url) bean.path = file.absolutePath
            }.onFailure { it.printStackTrace() }
        }
    }
}

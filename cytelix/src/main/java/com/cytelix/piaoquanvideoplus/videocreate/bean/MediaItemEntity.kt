/*
 * Base model for a media item in video creation, listed through a multi-item adapter. Subclasses
 * supply the type predicates, the local path and the cover path. From these the base derives
 * labels, a duration in milliseconds and the measured pixel size. getMediaDuration and getSize
 * read the file at path, so they give real results only once path points at a local file.
 */
package com.cytelix.piaoquanvideoplus.videocreate.bean

import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.util.Log
import com.chad.library.adapter.base.entity.MultiItemEntity
import com.cytelix.piaoquanvideoplus.util.Utils
import com.cytelix.piaoquanvideoplus.videocreate.OssMaterial
import com.cytelix.piaoquanvideoplus.videocreate.util.DrawUtils
import java.io.Serializable
import kotlin.math.max

abstract class MediaItemEntity : MultiItemEntity, Serializable {
    /**
     * video-------------------------
     */
    var duration: Long = 0L //视频原始时长
    /**
     * An endTime of 0 or below means the clip runs to its full duration, as getMediaDuration
     * applies.
     */
    var startTime: Long = 0L//视频裁剪开始时间
    var endTime: Long = 0L//视频裁剪结束时间
    var converUri: String? = null//封面地址
    var mAfterTranscodingPath: String? = null


    abstract val isGif: Boolean

    abstract val isImage: Boolean

    abstract val isVideo: Boolean

    /**
     * 补屏方式
     */
    var scaleType: DrawUtils.ScaleType = DrawUtils.ScaleType.CENTER_INSIDE
    /**
     * Holds one of the FIT_TYPE constants from the companion.
     */
    var fitType: Int = FIT_TYPE_RECYCLER

    var mMaterialInfo: OssMaterial? = null


    /**
     * Set by getMediaDuration when a GIF's own duration is under 200 ms; that method never resets
     * it to false.
     */
    var isShortestGif = false

    var volume = 100

    var width: Int = 0

    var height: Int = 0

    fun setAfterTranscodingPath(path: String?) {
        this.mAfterTranscodingPath = path
    }


    abstract val path: String
    abstract val coverPath: String

    /**
     * Checks image before GIF before video, so the first true predicate decides the label.
     */
    fun getTypeDesc() = when {
        isImage -> "图片"
        isGif -> "GIF"
        isVideo -> "视频"
        else -> "素材"
    }

    fun getReportDesc() = when {
        isImage -> "image"
        isGif -> "gif"
        isVideo -> "video"
        else -> "other"
    }


    /**
     * A blank path returns 0 before any type check. Images count 2000 ms, and GIFs at least 200.
     * For cropped video, a non-positive endTime falls back to duration: duration 10000, start
     * 2000, end 0 gives 8000, while end 6000 gives 4000. Passing false returns the raw duration.
     */
    fun getMediaDuration(videoIsCropDuration: Boolean = true): Int {
        return when {
            path.isBlank() -> {
                return 0
            }
            isImage -> {
                2000//2s
            }
            isGif -> {
                val duration = Utils.getGifDuration(path)
                if (duration < 200) {
                    isShortestGif = true
                }
                max(duration, 200).toInt()
            }
            isVideo -> {
                if (videoIsCropDuration) {
                    (if (endTime <= 0) {
                        duration
                    } else {
                        endTime
                    }) - startTime
                } else {
                    /*原始*/
                    duration
                }.toInt()
            }
            else -> 0
        }
    }

    override fun toString(): String {
        return "MediaItemEntity(width=$width, height=$height, duration=$duration, startTime=$startTime, endTime=$endTime, scaleType=$scaleType, fitType=$fitType, volume=$volume, isShortestGif=$isShortestGif)"
    }


    /**
     * Measures the real pixel size of the file at path, starting from 100x100. Any exception,
     * including missing metadata hitting !!, discards the array and returns a fresh 100x100. Items
     * of none of the three types keep 100x100.
     */
    fun getSize(): IntArray {
        return runCatching {
            IntArray(2) { 100 }.apply {
                if (isVideo) {
                    val retriever = MediaMetadataRetriever()
                    try {
                        retriever.setDataSource(path)
                        val trueWidth = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)!!.toInt()
                        val trueHeight = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)!!.toInt()
                        this[0] = trueWidth
                        this[1] = trueHeight
                    } finally {
                        // Placed in finally so the retriever is released even when reading
                        // metadata throws.
                        retriever.release()
                    }
                } else if (isImage || isGif) {
                    val options = BitmapFactory.Options()
                    // Decodes only the bounds into options, without allocating pixels.
                    options.inJustDecodeBounds = true
                    BitmapFactory.decodeFile(path, options)
                    this[0] = options.outWidth
                    this[1] = options.outHeight
                }
            }.also {
                Log.e("getSize", "type = ${getTypeDesc()} , saved width = $width , height = $height , real width = ${it[0]} , height = ${it[1]} , localPath = $path")
            }
        }.getOrElse {
            IntArray(2) { 100 }
        }
    }

    abstract fun copy(): MediaItemEntity

    companion object {
        const val FIT_TYPE_AUTO = 1
        const val FIT_TYPE_RECYCLER = 2
        const val FIT_TYPE_END = 3
    }

}

package com.cytelix.piaoquanvideoplus.videocreate.codec.decode

import android.media.MediaFormat

/** A media track decoder that runs on a thread of its own. */
interface IDecoder : Runnable {
    fun pause()
    fun goOn()
    fun seekTo(pos: Long): Long
    fun seekAndPlay(pos: Long): Long
    fun stop()
    fun isDecoding(): Boolean
    fun isSeeking(): Boolean
    fun isStop(): Boolean
    fun getWidth(): Int
    fun getHeight(): Int
    fun getDuration(): Long
    fun getCurTimeStamp(): Long
    fun getMediaFormat(): MediaFormat?
    fun getTrack(): Int
    fun getFilePath(): String
    fun getRotationAngle(): Int
    /** Decodes as fast as it can instead of following the frames' timestamps. */
    fun withoutSync(): IDecoder
}

/*
 * Declares what a media sample source offers: its MediaFormat, sample reads into a ByteBuffer,
 * timestamps, flags, seeking and stopping.
 */
package com.cytelix.piaoquanvideoplus.videocreate.codec.extractor

import android.media.MediaFormat
import java.nio.ByteBuffer

interface IExtractor {

    fun getFormat(): MediaFormat?

    fun readBuffer(byteBuffer: ByteBuffer): Int

    fun getCurrentTimestamp(): Long

    fun setStartPos(pos: Long)

    fun getSampleFlag(): Int

    fun seek(pos: Long): Long

    fun seekTo(pos: Long, mode: Int)

    fun stop()
}

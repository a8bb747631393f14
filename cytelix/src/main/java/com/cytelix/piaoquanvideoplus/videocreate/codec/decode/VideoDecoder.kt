/*
 * Decodes a video track straight onto a surface. configCodec hands the codec the given Surface, or
 * else the SurfaceView's, so frames appear when their output buffers are released and render has
 * nothing to do.
 */
package com.cytelix.piaoquanvideoplus.videocreate.codec.decode

import android.media.MediaCodec
import android.media.MediaFormat
import android.view.Surface
import android.view.SurfaceView
import com.cytelix.piaoquanvideoplus.videocreate.codec.extractor.IExtractor
import com.cytelix.piaoquanvideoplus.videocreate.codec.extractor.TrackExtractor
import java.nio.ByteBuffer

/** Decodes a file's video track onto a surface (the given one, or the view's). */
class VideoDecoder(path: String, private val mSurfaceView: SurfaceView?, private val mSurface: Surface?) : BaseDecoder(path) {

    /**
     * With neither a surface nor a view there is nowhere to draw.
     */
    override fun check(): Boolean = mSurface != null || mSurfaceView != null

    override fun initExtractor(path: String): IExtractor = TrackExtractor(path, "video/")

    override fun initSpecParams(format: MediaFormat) {
        mVideoWidth = format.getInteger(MediaFormat.KEY_WIDTH)
        mVideoHeight = format.getInteger(MediaFormat.KEY_HEIGHT)
    }

    override fun configCodec(codec: MediaCodec, format: MediaFormat): Boolean {
        // mSurface wins when both are given; otherwise the view holder's surface is used.
        codec.configure(format, mSurface ?: mSurfaceView!!.holder.surface, null, 0)
        return true
    }

    override fun initRender(): Boolean = true

    /** Frames go to the surface when their buffer is released. */
    override fun render(outputBuffer: ByteBuffer?, bufferInfo: MediaCodec.BufferInfo) {}

    override fun doneDecode() {}
}

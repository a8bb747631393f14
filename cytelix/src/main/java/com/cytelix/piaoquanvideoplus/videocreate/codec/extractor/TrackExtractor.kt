package com.cytelix.piaoquanvideoplus.videocreate.codec.extractor

import android.media.MediaExtractor
import android.media.MediaFormat
import android.util.Log
import java.nio.ByteBuffer

/** Reads the samples of a file's first track whose MIME type starts with mimePrefix ("video/" or "audio/"). */
class TrackExtractor(path: String, mimePrefix: String) : IExtractor {
    private val mExtractor = MediaExtractor()
    private var mFormat: MediaFormat? = null
    private var mCurSampleTime = 0L
    private var mCurSampleFlag = 0
    private var mStartPos = 0L

    init {
        try {
            mExtractor.setDataSource(path)
            for (i in 0 until mExtractor.trackCount) {
                val format = mExtractor.getTrackFormat(i)
                if (format.getString(MediaFormat.KEY_MIME)?.startsWith(mimePrefix) == true) {
                    mExtractor.selectTrack(i)
                    mFormat = format
                    break
                }
            }
        } catch (e: Exception) {
            Log.e("TrackExtractor", "$path: $e")
        }
    }

    override fun getFormat(): MediaFormat? = mFormat

    /** The next sample's size, -1 at the end. */
    override fun readBuffer(byteBuffer: ByteBuffer): Int {
        byteBuffer.clear()
        val size = mExtractor.readSampleData(byteBuffer, 0)
        if (size < 0) return -1
        mCurSampleTime = mExtractor.sampleTime
        mCurSampleFlag = mExtractor.sampleFlags
        mExtractor.advance()
        return size
    }

    override fun getCurrentTimestamp(): Long = mCurSampleTime

    override fun setStartPos(pos: Long) {
        mStartPos = pos
    }

    override fun getSampleFlag(): Int = mCurSampleFlag

    /** Moves to the sync sample at or before pos (µs); returns where it stands. */
    override fun seek(pos: Long): Long {
        mExtractor.seekTo(pos, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
        return mExtractor.sampleTime
    }

    override fun seekTo(pos: Long, mode: Int) {
        mExtractor.seekTo(pos, mode)
    }

    override fun stop() {
        mExtractor.release()
    }
}

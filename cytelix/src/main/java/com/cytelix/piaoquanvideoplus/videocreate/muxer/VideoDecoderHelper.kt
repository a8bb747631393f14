/*
 * Decodes one video track synchronously onto a Surface, so frames reach the muxer without a CPU
 * copy. Set startTime, endTime and autoReplay before calling startDecode, which feeds samples from
 * the key frame at or before startTime and renders only frames inside the range. At end of stream
 * with autoReplay, it seeks back, flushes the decoder and keeps the reported times growing. The
 * decoder and extractor are released in finally, and errors are logged and rethrown.
 */
package com.cytelix.piaoquanvideoplus.videocreate.muxer

import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.util.Log
import android.view.Surface

/**
 * Decodes the video track of path onto surface for the muxer, from startTime to endTime (ms; 0 or
 * less = to the end), again from startTime while autoReplay is set.
 */
class VideoDecoderHelper(private val path: String, private val surface: Surface) {
    /**
     * In milliseconds; MediaExtractor works in microseconds, hence the * 1000 below.
     */
    var startTime: Long = 0L
    var endTime: Long = 0L
    var autoReplay: Boolean = false

    /**
     * Blocks until the range is decoded. onFrame gets each rendered frame's time (ms from
     * startTime, growing over replays) once it is on the surface, and returns true to stop.
     */
    fun startDecode(onFrame: (videoPts: Long) -> Boolean) {
        val extractor = MediaExtractor()
        var decoder: MediaCodec? = null
        try {
            extractor.setDataSource(path)
            // The first track whose mime type starts with video/ is used; with none, startDecode
            // returns without calling onFrame.
            val track = (0 until extractor.trackCount).firstOrNull {
                extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith("video/") == true
            } ?: return
            extractor.selectTrack(track)
            val format = extractor.getTrackFormat(track)
            decoder = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME)!!)
            decoder.configure(format, surface, null, 0)
            decoder.start()
            // Seeking to the previous sync frame lets decoding start at a key frame; frames before
            // startTime are decoded but not rendered.
            extractor.seekTo(startTime * 1000, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
            val info = MediaCodec.BufferInfo()
            var inputDone = false
            // Added to the frame times of each replay pass, so the times keep growing.
            var passOffset = 0L
            var lastPts = 0L
            // Counts the frames rendered in the current pass; a pass with none ends the replay.
            var framesThisPass = 0
            while (true) {
                if (!inputDone) {
                    val inIndex = decoder.dequeueInputBuffer(TIMEOUT_US)
                    if (inIndex >= 0) {
                        val size = extractor.readSampleData(decoder.getInputBuffer(inIndex)!!, 0)
                        val sampleTime = extractor.sampleTime
                        // A negative size means the file has no more samples. A sample past
                        // endTime also ends input; for example, with endTime 5000, a sample at
                        // 5_033_000 µs does.
                        if (size < 0 || (endTime > 0 && sampleTime > endTime * 1000)) {
                            // The end-of-stream flag makes the decoder drain the frames it still
                            // holds and then report the flag on output.
                            decoder.queueInputBuffer(inIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                            inputDone = true
                        } else {
                            decoder.queueInputBuffer(inIndex, 0, size, sampleTime, 0)
                            extractor.advance()
                        }
                    }
                }
                val outIndex = decoder.dequeueOutputBuffer(info, TIMEOUT_US)
                // A negative index (no output yet, or a format or buffer change) just loops, so
                // each idle turn waits up to TIMEOUT_US on input and on output.
                if (outIndex < 0) continue
                val pts = info.presentationTimeUs / 1000
                // For example, with startTime 2000 and the sync frame at 1500, the frames from
                // 1500 to 1999 are dropped.
                val render = info.size > 0 && pts >= startTime && (endTime <= 0 || pts <= endTime)
                // Every output buffer must be returned, rendered or not, or the decoder runs out
                // of buffers.
                decoder.releaseOutputBuffer(outIndex, render)
                if (render) {
                    framesThisPass++
                    lastPts = passOffset + pts - startTime
                    // Returning here still runs finally, which releases the decoder and extractor.
                    if (onFrame(lastPts)) return
                }
                if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
                    // Without autoReplay, or after a pass that rendered nothing, decoding stops,
                    // so an empty range cannot loop forever.
                    if (!autoReplay || framesThisPass == 0) return
                    passOffset = lastPts + 1
                    framesThisPass = 0
                    extractor.seekTo(startTime * 1000, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
                    // Flushing after the seek drops buffers still held from the last pass; feeding
                    // then starts again.
                    decoder.flush()
                    inputDone = false
                }
            }
        } catch (e: Exception) {
            Log.e("VideoDecoderHelper", "decode $path: ${e.message}")
            // Rethrown so the caller sees the failure after the log.
            throw e
        } finally {
            // Errors in stop or release are only logged, so the extractor is still released and
            // the first exception is not replaced.
            try {
                decoder?.stop()
                decoder?.release()
            } catch (e: Exception) {
                Log.e("VideoDecoderHelper", "release: ${e.message}")
            }
            extractor.release()
        }
    }

    companion object {
        /**
         * How long each dequeue call waits, in microseconds (10 ms).
         */
        private const val TIMEOUT_US = 10_000L
    }
}

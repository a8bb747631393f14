/*
 * Plays a file's audio track, with BaseDecoder driving the extractor and codec. This class reads
 * the track's sample rate, channel count and PCM encoding, and opens a streaming AudioTrack with
 * them. It copies each decoded buffer into that track and releases the track when decoding ends.
 * The volume (0..100) is kept so that a change made before the track exists still applies when it
 * is opened.
 */
package com.cytelix.piaoquanvideoplus.videocreate.codec.decode

import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.media.MediaCodec
import android.media.MediaFormat
import com.cytelix.piaoquanvideoplus.videocreate.codec.extractor.IExtractor
import com.cytelix.piaoquanvideoplus.videocreate.codec.extractor.TrackExtractor
import java.nio.ByteBuffer

/** Decodes a file's audio track and plays the PCM through an AudioTrack. */
class AudioDecoder(path: String) : BaseDecoder(path) {
    /**
     * These defaults hold until initSpecParams reads the track format.
     */
    private var mSampleRate = 44100
    private var mChannels = 2
    private var mPcmEncoding = AudioFormat.ENCODING_PCM_16BIT
    private var mAudioTrack: AudioTrack? = null
    private var mPcm = ByteArray(0)
    /** 0..100 */
    @Volatile
    private var mVolume = 100F

    override fun check(): Boolean = true

    override fun initExtractor(path: String): IExtractor = TrackExtractor(path, "audio/")

    override fun initSpecParams(format: MediaFormat) {
        mSampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
        mChannels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
        // When the format has no encoding key, the 16-bit default stays.
        if (format.containsKey(MediaFormat.KEY_PCM_ENCODING)) mPcmEncoding = format.getInteger(MediaFormat.KEY_PCM_ENCODING)
    }

    override fun configCodec(codec: MediaCodec, format: MediaFormat): Boolean {
        codec.configure(format, null, null, 0)
        return true
    }

    override fun initRender(): Boolean {
        // Any channel count other than 1 is played as stereo.
        val channelConfig = if (mChannels == 1) AudioFormat.CHANNEL_OUT_MONO else AudioFormat.CHANNEL_OUT_STEREO
        val minBufferSize = AudioTrack.getMinBufferSize(mSampleRate, channelConfig, mPcmEncoding)
        mAudioTrack = AudioTrack(AudioManager.STREAM_MUSIC, mSampleRate, channelConfig, mPcmEncoding,
                minBufferSize, AudioTrack.MODE_STREAM).apply {
            setVolume(mVolume / 100F)
            play()
        }
        return true
    }

    override fun render(outputBuffer: ByteBuffer?, bufferInfo: MediaCodec.BufferInfo) {
        if (outputBuffer == null || bufferInfo.size <= 0) return
        // The scratch array only grows, so a large buffer is reused for later, smaller ones.
        if (mPcm.size < bufferInfo.size) mPcm = ByteArray(bufferInfo.size)
        outputBuffer.position(bufferInfo.offset)
        outputBuffer.get(mPcm, 0, bufferInfo.size)
        // Resets position and limit before the buffer goes back to the codec.
        outputBuffer.clear()
        mAudioTrack?.write(mPcm, 0, bufferInfo.size)
    }

    override fun doneDecode() {
        mAudioTrack?.stop()
        mAudioTrack?.release()
        mAudioTrack = null
    }

    /** volume: 0..100 */
    fun changeVolume(volume: Float) {
        mVolume = volume
        // mAudioTrack is null before initRender and after doneDecode; the stored mVolume is
        // applied when the track is made.
        mAudioTrack?.setVolume(volume / 100F)
    }
}

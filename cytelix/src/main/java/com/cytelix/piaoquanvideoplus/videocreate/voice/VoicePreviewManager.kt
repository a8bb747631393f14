/*
 * Runs one text-to-speech preview at a time. start ends any running preview, takes a new
 * generation number, and on the token thread writes the synthesizer's mp3 bytes to a temp file;
 * when synthesis completes, the main thread plays that file through MediaPlayer. stop bumps the
 * generation, stops the synthesizer, releases the player, deletes the played file and calls
 * onRelease on the listener it takes. Callbacks compare their captured generation with the current
 * one, so output from a preview that was stopped or replaced is deleted, not played.
 */
package com.cytelix.piaoquanvideoplus.videocreate.voice

import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import com.alibaba.idst.util.NlsClient
import com.alibaba.idst.util.SpeechSynthesizer
import com.cytelix.piaoquanvideoplus.util.FileUtils
import java.io.File
import java.io.FileOutputStream

/**
 * Speaks a text once in a speaker's voice: synthesises it to an mp3 and plays it. One preview at a
 * time; a new start or stop ends the running one, whose listener then gets onRelease.
 */
class VoicePreviewManager {

    interface VoicePreviewListener {
        fun onLoading()
        fun onPlaying()
        fun onRelease()
    }

    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Marks which start call is current; each start and each stop increments it.
     */
    private var generation = 0
    private var synthesizer: SpeechSynthesizer? = null
    private var player: MediaPlayer? = null
    private var listener: VoicePreviewListener? = null
    private var file: File? = null

    fun start(text: String, voice: String, speechRate: Int, pitchRate: Int, listener: VoicePreviewListener) {
        stop()
        // The listener and the generation are set together under the lock, and current is the
        // number this call's callbacks check against.
        val current = synchronized(this) {
            this.listener = listener
            ++generation
        }
        listener.onLoading()
        Voice.getToken { token ->
            val out = File(FileUtils.getTempSpeechDir(), "preview_${System.currentTimeMillis()}.mp3")
            val stream = FileOutputStream(out)
            val request = NlsClient().createSynthesizerRequest(object : SpeechSynthesizerCallbackAdapter() {
                override fun onBinaryReceived(data: ByteArray?, code: Int) {
                    data?.let { stream.write(it) }
                }

                override fun onSynthesisCompleted(msg: String?, code: Int) {
                    stream.close()
                    // Plays only if no stop or new start has come since; otherwise the finished
                    // file is removed.
                    mainHandler.post { if (current == generation) play(out) else out.delete() }
                }

                override fun onTaskFailed(msg: String?, code: Int) {
                    stream.close()
                    out.delete()
                    mainHandler.post { if (current == generation) stop() }
                }
            })
            request.setToken(token)
            request.setText("<speak>$text</speak>")
            request.setAppkey("YOUR_APP_KEY")
            request.setFormat("mp3")
            request.setSampleRate("16000")
            request.setVoice(voice)
            request.setMethod(0)
            request.setSpeechRate(speechRate)
            request.setPitchRate(pitchRate)
            request.setVolume(100)
            // Checked again before the request is stored, because a stop during token or file
            // setup means this preview is already dropped and its synthesizer must not start.
            synchronized(this) {
                if (current != generation) {
                    stream.close()
                    out.delete()
                    return@getToken
                }
                synthesizer = request
            }
            // A negative return from start is treated as failure and ends the preview through
            // stop, which calls onRelease.
            if (request.start() < 0) {
                stream.close()
                mainHandler.post { if (current == generation) stop() }
            }
        }
    }

    private fun play(out: File) {
        file = out
        val mediaPlayer = MediaPlayer()
        player = mediaPlayer
        try {
            mediaPlayer.setDataSource(out.path)
            // When playback ends, it goes through stop, so the listener gets onRelease and the
            // file is deleted.
            mediaPlayer.setOnCompletionListener { stop() }
            mediaPlayer.prepare()
            mediaPlayer.start()
            listener?.onPlaying()
        } catch (e: Exception) {
            stop()
        }
    }

    fun stop() {
        val ended = synchronized(this) {
            generation++
            synthesizer?.stop()
            synthesizer = null
            // Takes the listener and clears the field in one step, so a repeated stop doesn't call
            // onRelease on the same listener again.
            listener.also { listener = null }
        }
        player?.release()
        player = null
        file?.delete()
        file = null
        ended?.onRelease()
    }

    fun release() {
        stop()
    }
}

package com.cytelix.piaoquanvideoplus.videocreate.voice

import kotlin.concurrent.thread

/** Helpers of the speech synthesis: its access token, the speed/pitch scale and how voice lengths show. */
object Voice {

    /** The speech service's token; the synthesis is made on this machine, which asks for none, so it is the app's own. */
    private const val TOKEN = "local"

    /** Hands the token to [cb] on a worker thread (the caller blocks in it while the sentences are made). */
    fun getToken(cb: (token: String) -> Unit) {
        thread(name = "voice-token") { cb(TOKEN) }
    }

    /** "mm:ss" of a length in ms. */
    fun formatVoiceDuration(duration: Int): String {
        val seconds = duration / 1000
        return String.format("%02d:%02d", seconds / 60, seconds % 60)
    }

    /** Seek bar 0..100 (50 = normal) to the synthesis' rate -500..500, as VoiceConfig maps it. */
    fun getRateBySeekBarProgress(progress: Int): Int {
        return progress * 10 - 500
    }
}

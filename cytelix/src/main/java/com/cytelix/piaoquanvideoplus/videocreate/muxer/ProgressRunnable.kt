package com.cytelix.piaoquanvideoplus.videocreate.muxer

/** Hands one progress report of the muxing to the screen's listener (posted to the main thread). */
class ProgressRunnable(
    private val listener: CreateVideoMuxer.MuxerListener,
    private val progressName: String?,
    private val progress: Int,
    private val any: Any
) : Runnable {
    override fun run() {
        listener.onProgress(progress, progressName ?: "", any)
    }
}

package com.cytelix.piaoquanvideoplus.videocreate.muxer.ffmpeg

import com.arthenica.mobileffmpeg.Config
import com.arthenica.mobileffmpeg.Level
import com.cytelix.piaoquanvideoplus.util.LogUtils

/** Sends every ffmpeg log line to the app's log, until closeFFmpegLog(). */
fun openFFmpegLog() {
    Config.enableLogCallback { message ->
        if (message.level == Level.AV_LOG_ERROR) LogUtils.e("FFmpeg", message.text) else LogUtils.d("FFmpeg", message.text)
    }
}

fun closeFFmpegLog() {
    Config.enableLogCallback(null)
}

package com.cytelix.piaoquanvideoplus.videocreate.muxer.ffmpeg

import com.arthenica.mobileffmpeg.Level

/**
 * Measures the loudest sample of the input's audio and writes no file. getVolume() gives how many
 * dB the audio can be raised before it clips (0 when it already peaks, -1 when unknown).
 */
class FFmpegVolumeDetect : FFmpegCmd() {
    private var maxVolume: Float? = null

    override fun progressName(): String = "检测音量中..."

    override fun cmd(inputPath: String, outputPath: String): String {
        return "-i $inputPath -vn -af volumedetect -f null -"
    }

    override fun onLogMessage(level: Level, message: String) {
        super.onLogMessage(level, message)
        val found = Regex("max_volume: (-?[0-9.]+) dB").find(message)
        if (found != null) maxVolume = found.groupValues[1].toFloatOrNull()
    }

    fun getVolume(): Float = maxVolume?.let { -it } ?: -1f

    override fun action(): String = ""
}

/*
 * Re-encodes the input with the frame rate, bitrate, codec and audio settings from Constants.
 */
package com.cytelix.piaoquanvideoplus.videocreate.muxer.ffmpeg

import com.cytelix.piaoquanvideoplus.Constants

class FFmpegChangeFps : FFmpegCmd() {
    override fun progressName(): String = "转码中..."
    override fun cmd(inpath: String, outputPath: String): String {
        return "-y -i $inpath ${Constants.CODEC_LIBX264} -r ${Constants.AVMUXER_FPS} -b:v ${Constants.AVMUXER_VIDEO_RATE}K " +
                " -ar ${Constants.AUDIO_SAMPLE_RATE} -ac ${Constants.AUDIO_CHANNLE_COUNT} $outputPath"
    }

    override fun action(): String {
        // doCmd matches this exact string to write into a fresh timestamped file instead of one
        // beside the input.
        return "changeFps"
    }
}

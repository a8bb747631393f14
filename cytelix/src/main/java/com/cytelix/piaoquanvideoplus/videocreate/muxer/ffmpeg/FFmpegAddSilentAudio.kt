package com.cytelix.piaoquanvideoplus.videocreate.muxer.ffmpeg

import com.cytelix.piaoquanvideoplus.Constants

/**
 * Gives the muxed video, which has no sound, a silent stereo track as long as the video, so that
 * the later steps find an audio stream [0:a] to mix into.
 */
class FFmpegAddSilentAudio : FFmpegCmd() {
    override fun progressName(): String = "添加音轨中..."

    override fun cmd(inputPath: String, outputPath: String): String {
        return "-y -i $inputPath -f lavfi -i anullsrc=channel_layout=stereo:sample_rate=${Constants.AUDIO_SAMPLE_RATE}" +
                " -map 0:v:0 -map 1:a:0 -shortest -c:v copy ${Constants.CODEC_AAC} $outputPath"
    }

    override fun action(): String = "_Silent"
}

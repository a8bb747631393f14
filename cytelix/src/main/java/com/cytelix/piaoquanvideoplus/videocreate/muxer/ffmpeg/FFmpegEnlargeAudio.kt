package com.cytelix.piaoquanvideoplus.videocreate.muxer.ffmpeg

/** Raises the input's audio by the given dB and copies the video. */
class FFmpegEnlargeAudio : FFmpegCmd() {
    private var enlargeDB = 0f

    fun setEnlargeDB(db: Float) {
        enlargeDB = db
    }

    override fun progressName(): String = "调整音量中..."

    override fun cmd(inputPath: String, outputPath: String): String {
        return "-y -i $inputPath -af volume=${enlargeDB}dB -c:v copy $outputPath"
    }

    override fun action(): String = "_Enlarge"
}

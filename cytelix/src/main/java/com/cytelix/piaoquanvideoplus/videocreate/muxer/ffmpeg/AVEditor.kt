package com.cytelix.piaoquanvideoplus.videocreate.muxer.ffmpeg

import com.arthenica.mobileffmpeg.FFmpeg
import com.cytelix.piaoquanvideoplus.bean.AVCmdList

/** Takes the sound out of a media file. */
object AVEditor {
    enum class Format(val codec: String) { MP3("libmp3lame") }

    /**
     * Writes the audio of src between startMs and endMs (to the end when endMs is 0 or less), at
     * the gain volume (1 = unchanged), to dst. Returns 0 on success and 1 on failure.
     */
    fun demuxer(src: String?, dst: String, format: Format, startMs: Int, endMs: Int, volume: Float): Int {
        if (src == null) return 1
        val cmd = AVCmdList().append("-y").append("-ss").append(startMs / 1000f)
        if (endMs > startMs) cmd.append("-t").append((endMs - startMs) / 1000f)
        cmd.append("-i").append(src).append("-vn").append("-af").append("volume=$volume")
                .append("-c:a").append(format.codec).append(dst)
        return if (FFmpeg.execute(cmd.toTypedArray()) == FFmpeg.RETURN_CODE_SUCCESS) 0 else 1
    }
}

/*
 * Builds the two-stage background-music job. cmds first cuts the music track to the requested
 * range with a direct FFmpeg run, writing an MP3 into the create-video MP3 directory. It then
 * returns an argument array that mixes that clip under the input's audio. The base class doCmd
 * sees hasCmds return true and runs that array to the target path. A null bean or a failed cut
 * makes cmds return null, which doCmd treats as leaving the input unchanged.
 */
package com.cytelix.piaoquanvideoplus.videocreate.muxer.ffmpeg

import com.arthenica.mobileffmpeg.FFmpeg
import com.cytelix.piaoquanvideoplus.bean.AVCmdList
import com.cytelix.piaoquanvideoplus.util.FileUtils
import com.cytelix.piaoquanvideoplus.util.LogUtils
import com.cytelix.piaoquanvideoplus.util.VideoUitls
import com.cytelix.piaoquanvideoplus.videocreate.bean.BgMusicBean

import java.io.File

class FFmpegAddBgMusicAudio constructor(private var bgMusicBean: BgMusicBean?) : FFmpegCmd() {
    override fun hasCmds(): Boolean {
        return true
    }

    override fun progressName(): String {
        return "添加 BGM 中..."
    }

    override fun cmd(inputPath: String, outputPath: String): String {
        return ""
    }

    override fun cmds(inputPath: String, outputPath: String): Array<String>? {
        if (null != bgMusicBean) {
            val pathInputVideoDuration = VideoUitls.getDuration(inputPath) / 1000000L
            // 裁剪
            val startTime = bgMusicBean!!.startTime / 1000000L
            // An end time of 0 means the full track length, and that value is written back into
            // the shared bean.
            if (bgMusicBean!!.endTime == 0L) {
                bgMusicBean!!.endTime = VideoUitls.getDuration(bgMusicBean!!.path)
            }
            val endTime = bgMusicBean!!.endTime / 1000000L
            var cutDuration = endTime - startTime
            if (cutDuration - startTime > pathInputVideoDuration) {
                cutDuration = startTime + pathInputVideoDuration
            }
            val cmds = AVCmdList()
            val pathBgMusicClip =
                    FileUtils.getCreateVideoMp3OutputDir() + File.separator + System.currentTimeMillis() + "_clip.mp3"
            cmds.append("-i")
                    .append(bgMusicBean!!.path) // ffmpeg -i $path
                    .append("-ss")
                    .append(startTime.toInt()) // -ss $startTime
                    .append("-t")
                    .append(cutDuration.toInt()) // -t $cutDuration
                    .append("-acodec")
                    .append("libmp3lame")
                    .append(pathBgMusicClip) // $pathBgMusicClip
            // A non-zero result means the cut failed, and returning null skips the mix.
            if (FFmpeg.execute(cmds.toTypedArray()) != 0) {
                return null
            }
            // The bean now points at the clip, so a second cmds call would cut the clip again.
            bgMusicBean!!.path = pathBgMusicClip
            // 裁剪完成
            LogUtils.d(TAG, "添加背景音：${bgMusicBean}")
            val targetPath = outputPath
            // The music gain is three times the bean's volume, which matches the fixed volume=3 on
            // the video's own audio.
            val volume = 3 * bgMusicBean?.volume!!
            val amix = AVCmdList()
            amix.append("-y")
                    .append("-i")
                    .append(inputPath)
                    .append("-stream_loop")
                    .append("-1")
                    .append("-i")
                    .append(bgMusicBean!!.path)
                    .append("-filter_complex")
                    .append("[0:a]aformat=sample_fmts=fltp:sample_rates=44100:channel_layouts=stereo,volume=3[a0];" + "[1:a]aformat=sample_fmts=fltp:sample_rates=44100:channel_layouts=stereo,volume=${volume}[a1];" + "[a0][a1]amix=inputs=2:duration=first[aout]")
                    .append("-map").append("[aout]")
                    .append("-ac").append("2")
                    .append("-c:v").append("copy")
                    .append("-map").append("0:v:0")
                    .append(targetPath)
            return amix.toTypedArray()
        }
        return null
    }

    override fun action(): String {
        return "_BgMusic"
    }
}

/*
 * Runs one FFmpeg step on a video file through mobile-ffmpeg and reports its progress. doCmd reads
 * the input's duration, derives the output path from action() and registers this object as the
 * global log callback. It then executes either the array from cmds, when hasCmds is true, or the
 * string from cmd. apply parses "time=" from FFmpeg's log lines against that duration and forwards
 * a percentage to mOnActionListener. Success returns the output path, while any failure, blank
 * command or exception returns the input path, so a chain of steps just passes the file on.
 */
package com.cytelix.piaoquanvideoplus.videocreate.muxer.ffmpeg

import android.media.MediaMetadataRetriever
import android.util.Log

import com.arthenica.mobileffmpeg.Config
import com.arthenica.mobileffmpeg.FFmpeg
import com.arthenica.mobileffmpeg.Level
import com.arthenica.mobileffmpeg.LogCallback
import com.arthenica.mobileffmpeg.LogMessage
import com.cytelix.piaoquanvideoplus.util.FileUtils
import com.cytelix.piaoquanvideoplus.util.LogUtils
import com.cytelix.piaoquanvideoplus.util.VideoUitls

import java.math.BigDecimal
import java.util.concurrent.ExecutionException

abstract class FFmpegCmd : LogCallback {
    val TAG = this.javaClass.simpleName
    var inputPath: String = ""
        @JvmName("assignInputPath") set
    /**
     * Input length in whole seconds, set by doCmd and read by apply, so it must be set before
     * FFmpeg logs any progress.
     */
    private var duration: Int = 0
    fun setInputPath(inputPath: String) {
        this.inputPath = inputPath;
    }

    interface OnActionListener {
        fun onProgress(progress: Int, progressName: String, hashCode: Any)
        fun onFailure(codeMessage: String?)
    }

    var mOnActionListener: OnActionListener? = null
    fun setOnActionListener(onActionListener: OnActionListener): FFmpegCmd {
        mOnActionListener = onActionListener
        return this
    }

    fun doCmd(): String {
        try {
            Log.e(TAG, "$this doCmd , inputPath = $inputPath")
            if (!inputPath.isBlank()) {
                var retriever = MediaMetadataRetriever()
                val rawVideoDuration = try {
                    retriever.setDataSource(inputPath)
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                } finally {
                    retriever.release()
                }
                // The metadata duration is in milliseconds, and integer division truncates it, so
                // "12345" becomes 12.
                duration = rawVideoDuration!!.toInt() / 1000
                // A blank action keeps the input path as the target, and changeFps gets a fresh
                // timestamped file. Otherwise the action is inserted after the name's stem, so
                // /a/clip.v1.mp4 with _BgMusic gives left "clip" and the path
                // /a/clip_BgMusic.v1.mp4.
                val targetPath = if (action().isBlank()) {
                    inputPath
                } else if (action() == "changeFps") {
                    (FileUtils.getCreateVideoMuxerOutputDir() + "/${System.currentTimeMillis()}_${action()}.mp4")
                            .also { targetPath ->
                                FileUtils.deleteOldFileAndCreateFile(targetPath)
                            }
                } else {
                    // 文件名中第一个 "." 之前的部分，没有 "." 时抛出异常
                    val left = inputPath.substring(inputPath.lastIndexOf("/") + 1,
                            inputPath.length).let { it.substring(0, it.indexOf('.')) }
                    inputPath.replaceRange(inputPath.lastIndexOf("/") + 1, inputPath.lastIndexOf("/") + 1 + left.length, "$left${action()}")
                }
                // The callback is library-wide, so the instance that ran doCmd last receives all
                // later log lines.
                Config.enableLogCallback(this)
                if (hasCmds()) {
                    var cmds = cmds(inputPath, targetPath)
                    // A null array means the subclass chose to skip this step.
                    if (cmds == null) {
                        return inputPath
                    } else {
                        if (printResultCode(FFmpeg.execute(cmds), cmds.toString())) {
                            return targetPath
                        }
                    }
                } else {
                    val cmd = cmd(inputPath, targetPath)
                    if (cmd.isBlank()) {
                        return inputPath
                    } else {
                        if (printResultCode(FFmpeg.execute(cmd), cmd)) {
                            return targetPath
                        }
                    }
                }
            } else {
                // This is caught below, so a blank input is returned as it is.
                throw IllegalStateException("input path is null")
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
            Log.e(TAG, "$this , ${ex.message}")
        }
        return inputPath
    }

    /**
     * Only 0 counts as success; 255 is logged as a cancel and anything else as a failure.
     */
    private fun printResultCode(resultCode: Int, cmd: String): Boolean {
        when (resultCode) {
            0 -> {
                Log.e(TAG, " Command execution completed successfully. \n $cmd");
                return true
            }
            255 -> {
                Log.e(TAG, " Command execution cancelled by user. \n $cmd");
            }
            else -> {
                Log.i(TAG, String.format(" Command execution failed with rc=%d and the output below. \n $cmd", resultCode));
            }
        }
        return false
    }

    abstract fun progressName(): String

    @Throws(InterruptedException::class, ExecutionException::class)
    abstract fun cmd(inputPath: String, outputPath: String): String

    open fun hasCmds(): Boolean {
        return false
    }

    open fun cmds(inputPath: String, outputPath: String): Array<String>? {
        return null
    }

    abstract fun action(): String
    /**
     * After this, neither callback reaches a listener, though this object stays registered with
     * the library.
     */
    fun release() {
        mOnActionListener = null
    }

    /**
     * For example, "time=00:01:30.50 bitrate=..." splits into hours 0, minutes 1 and seconds
     * 30.50, so 90.5 s against a 181 s duration gives 50. Values outside 0..100 are dropped, and
     * any parse error is swallowed.
     */
    override fun apply(logMessage: LogMessage?) {
        try {
            val message = logMessage?.text
            if (null != logMessage && null != message) {
                val level = logMessage.level
                onLogMessage(level, message)
                if (message.contains("time=")) {
                    val timeInfo = message.split("time=")[1]
                    val split = timeInfo.split(":")
                    val seconds = (split[2].split(" ")[0])
                    val progress = ((split[0].toInt() * 3600 + split[1].toInt() * 60 + seconds.toFloat()) / duration * 100).toInt()
                    Log.d("progress", "progress : $progress")
                    if (0 <= progress && 100 >= progress) {
                        mOnActionListener?.onProgress(progress, progressName(), this.hashCode())
                    }
                }
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    open fun onLogMessage(level: Level, message: String) {
        when (level) {
            Level.AV_LOG_ERROR -> {
                LogUtils.e(TAG, message)
            }
            else -> {
                LogUtils.d(TAG, message)
            }
        }
    }

    /**
     * 监听进度
     */
    fun enableStatisticsCallback(mp4Path: String) {
        // This callback is also library-wide. Its progress is not clamped to 0..100, and the total
        // length is re-read from mp4Path on every statistics update.
        Config.enableStatisticsCallback { statistics ->
            val time: Long = statistics.time.toLong()
            val duration: Long = VideoUitls.getDuration(mp4Path) / 1000
            var progress = -1
            if (time > 0 && duration > 0) {
                // For example, time 4500 and duration 9000 give 4500*100/9000 = 50, rounded half
                // up.
                progress = BigDecimal(time) //
                        .multiply(BigDecimal(100)) // 乘以 100，百分比
                        .divide(BigDecimal(duration), 0, BigDecimal.ROUND_HALF_UP) // 除以总时间，保留 0 位小数，四舍五入
                        .toInt()
            }
            if (progress != -1) {
                LogUtils.d("FFmpeg", "FFmpeg execution progress:$progress")
                if (null != mOnActionListener) {
                    mOnActionListener!!.onProgress(progress, progressName(), this.hashCode())
                }
            }
        }
    }
}

/*
 * Builds a video from create parts on its own thread, then runs a chain of FFmpeg commands over
 * the result to add audio. The constructor opens a MediaMuxer at a nanoTime-named mp4, wraps it in
 * a VideoMuxer, and posts onPrepare with the step count. run starts the VideoMuxer, and its onEnd
 * builds the chain: silent audio always, voice merge and background music when needed, with each
 * command's output path feeding the next. Progress, completion and VideoMuxer errors reach
 * MuxerListener through a main-thread handler, and the canceled flag is checked before, during and
 * after the chain.
 */
package com.cytelix.piaoquanvideoplus.videocreate.muxer

import android.media.MediaMuxer
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.cytelix.piaoquanvideoplus.util.FileUtils
import com.cytelix.piaoquanvideoplus.util.LogUtils
import com.cytelix.piaoquanvideoplus.videocreate.CreatePart
import com.cytelix.piaoquanvideoplus.videocreate.bean.BgMusicBean
import com.cytelix.piaoquanvideoplus.videocreate.bean.MediaItemEntity
import com.cytelix.piaoquanvideoplus.videocreate.muxer.ffmpeg.FFmpegAddBgMusicAudio
import com.cytelix.piaoquanvideoplus.videocreate.muxer.ffmpeg.FFmpegAddSilentAudio
import com.cytelix.piaoquanvideoplus.videocreate.muxer.ffmpeg.FFmpegCmd
import com.cytelix.piaoquanvideoplus.videocreate.muxer.ffmpeg.FFmpegEnlargeAudio
import com.cytelix.piaoquanvideoplus.videocreate.muxer.ffmpeg.FFmpegMergeAudio
import com.cytelix.piaoquanvideoplus.videocreate.muxer.ffmpeg.FFmpegVolumeDetect

class CreateVideoMuxer(
    internal val createParts: List<CreatePart>,
    internal val muxerListener: MuxerListener,
    internal var bgMusicBean: BgMusicBean? = null
) : Thread(), FFmpegCmd.OnActionListener {

    /**
     * Set by cancelMuxer and read in onEnd before the chain, between commands, and again in the
     * posted completion.
     */
    internal var canceled: Boolean = false
    private var isExecuteAsync = false

    internal val TAG = "CreateVideoMuxer"

    private val TEMP_SUFFIX = ".mp4"

    private val PROGRESS = 1
    private val COMPLETE = 2

    private val handler = Handler(Looper.getMainLooper())

    /**
     * This list is cleared and rebuilt in every onEnd, so it holds only the current chain.
     */
    internal var ffmpengCmdExecutors = mutableListOf<FFmpegCmd>()

    private var mCacheTempFiles = mutableListOf<String>()
    /**
     * These stay at -1 until onEnd reports the size of the built video.
     */
    internal var mVideoWidth = -1
    internal var mVideoHeight = -1

    private var fileName = System.nanoTime().toString()
    private var fileDir = FileUtils.getCreateVideoMuxerOutputDir()
    private val muxer: MediaMuxer
    private var videoMuxerTask: VideoMuxer

    init {
        val outPath = "$fileDir/$fileName$TEMP_SUFFIX"
        muxer = MediaMuxer(outPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
        val startTime = System.currentTimeMillis()
        videoMuxerTask = VideoMuxer(muxer, createParts)
        // 步骤数：生成视频，声音合并，背景音乐混音，+1保底
        var total = 1
        if (hasBgMusic()) total++
        if (hasVoiceMerge()) total++
        handler.post {
            muxerListener.onPrepare(total + 1, "")
        }
        videoMuxerTask.setMuxerEventListener(object : VideoMuxer.MuxerEventListener {

            override fun onProgress(progress: Int, progressName: String?, any: Any) {
                Log.e(TAG, "合成进度：$progress")
                Log.d("VideoMuxerTask", "合成进度：" + progress + " " + progressName)
                getHandler().post(ProgressRunnable(muxerListener, progressName, progress, any))
            }

            override fun onError(msg: String) {
                getHandler().post { muxerListener.onError(msg) }
            }

            override fun onEnd(_videoWidth: Int, _videoHeight: Int) {
                mVideoWidth = _videoWidth
                mVideoHeight = _videoHeight
                // Clearing first keeps commands from an earlier onEnd out of this chain.
                ffmpengCmdExecutors.clear()
                if (canceled) {
                    Log.e(TAG, "videoMuxerTask onEnd , canceled")
                    return
                }
                // realPath starts at the raw muxer output and is replaced by each command's
                // output.
                var realPath = outPath
                ffmpengCmdExecutors.add(FFmpegAddSilentAudio())
                // 声音合并
                Log.e(TAG, "hasVoiceMerge() = ${hasVoiceMerge()}")
                if (hasVoiceMerge()) {
                    ffmpengCmdExecutors.add(FFmpegMergeAudio(createParts))
                }
                // 背景音乐
                if (hasBgMusic()) {
                    ffmpengCmdExecutors.add(FFmpegAddBgMusicAudio(bgMusicBean))
                }
                // A FFmpegVolumeDetect in the chain stores its detected volume here, and a later
                // FFmpegEnlargeAudio receives it only when it is above 0.
                var audioDB = -1f // 大于0时用于调整声音大小
                for (ffmpegCmd in ffmpengCmdExecutors) {
                    if (canceled) {
                        break
                    }
                    ffmpegCmd.setOnActionListener(this@CreateVideoMuxer)
                    ffmpegCmd.setInputPath(realPath)
                    if (ffmpegCmd is FFmpegEnlargeAudio && audioDB > 0) {
                        ffmpegCmd.setEnlargeDB(audioDB)
                    }
                    // doCmd runs on the thread that calls onEnd, and the path it returns becomes
                    // the next command's input.
                    realPath = ffmpegCmd.doCmd()
                    if (ffmpegCmd is FFmpegVolumeDetect) {
                        audioDB = ffmpegCmd.getVolume()
                    }
                }
                Log.e(TAG, "合成完成(耗时 " + realPath + " ${(System.currentTimeMillis() - startTime) / 1000}秒)...")
                // The flag is checked again because a cancel can come while the chain runs or
                // before this post executes.
                getHandler().post {
                    if (canceled) {
                        return@post
                    }
                    muxerListener.onProgress(
                        100,
                        "合成完成(耗时" + (System.currentTimeMillis() - startTime) / 1000 + "秒)...",
                        hashCode()
                    )
                    muxerListener.onComplete(realPath, _videoWidth, _videoHeight)
                }
            }
        })
    }

    fun getHandler(): Handler {
        return handler
    }

    internal fun hasBgMusic(): Boolean {
        return bgMusicBean != null
    }

    /**
     * Voice merge is needed when any part has a non-zero voiceSource or contains any video item.
     */
    internal fun hasVoiceMerge(): Boolean {
        for (createPart in createParts) {
            if (createPart.voiceSource != 0) {
                return true
            }
            for (it in createPart.mediaItemEntities) {
                if (it.isVideo) return true
            }
        }
        return false
    }

    /**
     * FFmpeg command progress is forwarded to the listener on the main thread.
     */
    override fun onProgress(progress: Int, progressName: String, hashCode: Any) {
        handler.post {
            muxerListener.onProgress(progress, progressName, hashCode)
        }
    }

    /**
     * Command failures are only logged; no onError is sent.
     */
    override fun onFailure(codeMessage: String?) {
        codeMessage?.let {
            LogUtils.d(TAG, it)
        }
    }

    interface MuxerListener {

        fun onPrepare(size: Int, progressName: String)

        fun onProgress(progress: Int, desc: String, hashCode: Any)

        fun onError(msg: String)

        fun onComplete(path: String, outputWidth: Int, outputHeight: Int)
    }

    /**
     * The flag is set before VideoMuxer.cancel, so the flag holds even if that call throws, and
     * the exception is only logged.
     */
    fun cancelMuxer() {
        try {
            canceled = true
            videoMuxerTask.cancel()

        } catch (ex: Exception) {
            Log.e(TAG, "cancelMuxer ")
        }
    }

    override fun run() {
        super.run()
        try {
            videoMuxerTask.start()
        } catch (ex: Exception) {
            Log.e(TAG, "exception = ${ex.message}")
            // Unlike the other callbacks, this onError is called directly on the muxer thread, not
            // posted to the main thread.
            muxerListener.onError(ex.message ?: "no error message")
        }
    }
}

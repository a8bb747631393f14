/*
 * Plays one video file by running a VideoDecoder, which renders to a Surface built from the
 * drawer's SurfaceTexture, and an AudioDecoder on a shared two-thread pool. The video decoder is
 * submitted at construction, but the audio decoder is submitted only when the video decoder
 * reports it is prepared. Video decoder callbacks are passed on under mLock to an optional
 * PlayerListener, which may be swapped at any time. Time, replay and pause settings go to both
 * decoders so their ranges match. After stop the pool is shut down, so the instance cannot be
 * restarted.
 */
package com.cytelix.piaoquanvideoplus.videocreate.codec.player

import android.view.Surface
import com.cytelix.piaoquanvideoplus.util.LogUtils
import com.cytelix.piaoquanvideoplus.videocreate.codec.decode.AudioDecoder
import com.cytelix.piaoquanvideoplus.videocreate.codec.decode.BaseDecoder
import com.cytelix.piaoquanvideoplus.videocreate.codec.decode.VideoDecoder
import com.cytelix.piaoquanvideoplus.videocreate.opengl.drawer.VideoDrawer
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * @param videoPath 视频路径
 * @param videoDrawer 视图
 * @param volume 默认100
 */
class VideoCodecPlayer constructor(
        videoPath: String, videoDrawer: VideoDrawer, volume: Float? = 100F) {
    //视频解码器
    private var videoDecoder: VideoDecoder
    //音频解码器
    private var audioDecoder: AudioDecoder
    //解码视频的线程池
    private var decodeThreadPool: ExecutorService
    private var mVideoDrawer: VideoDrawer
    /**
     * Guards mPlayerListener, because callbacks arrive on decoder threads while setPlayerListener
     * runs on the caller's thread. A null listener means events are dropped.
     */
    private var mLock = Object()
    private var mPlayerListener: PlayerListener? = null

    init {
        //视频解码器
        videoDecoder = VideoDecoder(videoPath, null, Surface(videoDrawer.getSurfaceTexture()))
        //音频解码器
        audioDecoder = AudioDecoder(videoPath)
        //创建固定个数的线程池，每解码一个视频，将视频的解码线程放到该线程池执行
        decodeThreadPool = Executors.newFixedThreadPool(2)

        videoDecoder.setPlayListener(object : BaseDecoder.DecodeListener {
            override fun onProgress(progress: Int) {
                synchronized(mLock) {
                    mPlayerListener?.onProgress(progress)
                }
            }

            override fun onPrepared() {
                synchronized(mLock) {
                    mPlayerListener?.onPrepared()
                }
                // Audio starts only after the video is ready and runs on the pool's second thread.
                decodeThreadPool.execute(audioDecoder)
            }

            override fun onSeekStart() {
                // Pauses audio while the video seeks, since true means pause. This is skipped if
                // audio has not been prepared yet.
                if (audioDecoder.isPrepared()) {
                    audioDecoder.setRunStatus(true)
                }
            }

            // Resumes audio once the video seek has finished.
            override fun onSeekComplete() {
                if (audioDecoder.isPrepared()) {
                    audioDecoder.setRunStatus(false)
                }
            }

            override fun onError(e: Exception) {
                synchronized(mLock) {
                    mPlayerListener?.onError(e)
                }
            }

            override fun fixComplete(newPath: String) {
                LogUtils.d("TAG", "修复视频 $newPath  ${mPlayerListener.toString()}" +
                        "  ${toString()}")
                synchronized(mLock) {
                    mPlayerListener?.fixComplete(newPath)
                }
            }

            override fun startFix() {
                super.startFix()
                synchronized(mLock) {
                    mPlayerListener?.startFix()
                }
            }
        })

        // The video decoder takes the first pool thread right away. Its onPrepared callback later
        // submits the audio decoder.
        decodeThreadPool.execute(videoDecoder)

        // A null volume leaves the audio decoder's own default in place. Otherwise the default of
        // 100F is applied.
        volume?.let {
            changeVolume(it)
        }
        videoDecoder.goOn()
        mVideoDrawer = videoDrawer
    }

    /**
     * Each setter from here to setAutoPlay forwards the same value to both decoders, so audio and
     * video share one time window.
     */
    fun setStartTime(startTime: Long) {
        this.videoDecoder.setStartTime(startTime)
        this.audioDecoder.setStartTime(startTime)
    }

    fun setEndTime(endTime: Long) {
        this.videoDecoder.setEndTime(endTime)
        this.audioDecoder.setEndTime(endTime)
    }

    fun setCurrentTime(currentTime: Long) {
        this.videoDecoder.setCurrentTime(currentTime)
        this.audioDecoder.setCurrentTime(currentTime)
    }

    fun setAutoPlay(autoPlay: Boolean) {
        this.videoDecoder.setAutoReplay(autoPlay)
        this.audioDecoder.setAutoReplay(autoPlay)
    }

    fun changeScaleType() {
        mVideoDrawer.changeScaleType()
    }

    /**
     * true pauses both decoders and false resumes them, with audio handled before video.
     */
    fun setRunStatus(pause: Boolean) {
        this.audioDecoder?.setRunStatus(pause)
        this.videoDecoder.setRunStatus(pause)
    }

    fun setPlayerListener(playerListener: PlayerListener?) {
        LogUtils.d("TAG", "修复视频 ------------ ${toString()}")
        synchronized(mLock) {
            mPlayerListener = playerListener
        }
    }

    /**
     * shutdownNow interrupts the pool threads before each decoder is stopped. A stopped player
     * cannot be started again.
     */
    fun stop() {
        decodeThreadPool.shutdownNow()
        this.videoDecoder.stop()
        this.audioDecoder.stop()
    }

    fun changeVolume(volume: Float) {
        audioDecoder?.changeVolume(volume)
    }

    /**
     * This returns false as soon as either decoder reports it has stopped.
     */
    fun isPlaying(): Boolean = !(videoDecoder?.isStop() == true || audioDecoder.isStop())

    /**
     * Only onProgress and onPrepared must be implemented. The other callbacks default to doing
     * nothing.
     */
    interface PlayerListener {

        fun onProgress(progress: Int)

        fun onError(e: Exception) {}

        fun onPrepared()

        fun fixComplete(newPath: String) {}

        fun startFix() {}

    }
}

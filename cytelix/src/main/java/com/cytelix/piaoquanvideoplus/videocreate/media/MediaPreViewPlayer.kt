/*
 * Plays a preview of one CreatePart, or of a list of parts one after another, on an OpenGL
 * surface. It times playback with a millisecond counter that advances on a dedicated handler
 * thread. start turns a part into time-stamped frame and text entries and posts MSG_WHAT_RENDER.
 * handleMessage then runs doRender under mDrawerLock, which swaps image, GIF, video and text
 * drawers in as the counter reaches them and reschedules itself until the part ends. onDrawFrame,
 * on the GL thread, draws the current drawers under the same lock. A pause blocks the handler
 * thread on mPauseLock until notifyPlay or pauseHandle wakes it, and setState updates the overlay
 * views on the UI thread.
 */
package com.cytelix.piaoquanvideoplus.videocreate.media

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import android.opengl.GLES20
import android.opengl.GLSurfaceView
import android.os.Handler
import android.os.HandlerThread
import android.os.Message
import android.util.AttributeSet
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout

import com.arthenica.mobileffmpeg.FFmpeg
import com.cytelix.piaoquanvideoplus.Constants
import com.cytelix.piaoquanvideoplus.R
import com.cytelix.piaoquanvideoplus.album.matisse.internal.utils.ExifInterfaceCompat
import com.cytelix.piaoquanvideoplus.common.SelectedMediaUpdateEventV2
import com.cytelix.piaoquanvideoplus.util.LogUtils
import com.cytelix.piaoquanvideoplus.util.ThreadUtils
import com.cytelix.piaoquanvideoplus.util.TraceLog
import com.cytelix.piaoquanvideoplus.videocreate.CreatePart
import com.cytelix.piaoquanvideoplus.videocreate.bean.AlbumMediaItem
import com.cytelix.piaoquanvideoplus.videocreate.bean.BgMusicBean
import com.cytelix.piaoquanvideoplus.videocreate.bean.MaterialMediaItem
import com.cytelix.piaoquanvideoplus.videocreate.bean.MediaItemEntity
import com.cytelix.piaoquanvideoplus.videocreate.codec.player.VideoCodecPlayer
import com.cytelix.piaoquanvideoplus.videocreate.opengl.OpenGLTools
import com.cytelix.piaoquanvideoplus.videocreate.opengl.drawer.BitmapDrawer
import com.cytelix.piaoquanvideoplus.videocreate.opengl.drawer.GifBitmapDrawer
import com.cytelix.piaoquanvideoplus.videocreate.opengl.drawer.IDrawer
import com.cytelix.piaoquanvideoplus.videocreate.opengl.drawer.TextDrawer
import com.cytelix.piaoquanvideoplus.videocreate.opengl.drawer.VideoDrawer
import com.cytelix.piaoquanvideoplus.videocreate.util.CreateUtil
import com.cytelix.piaoquanvideoplus.videocreate.util.DrawUtils
import com.cytelix.piaoquanvideoplus.videocreate.util.Rotation
import com.cytelix.piaoquanvideoplus.videocreate.voice.AudioPlayer

import java.io.File
import java.util.HashMap
import java.util.concurrent.CopyOnWriteArrayList

import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10

import java.lang.Math.rint

import kotlinx.android.synthetic.main.layout_media_preview_player.view.*

import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.runOnUiThread

/**
 * The view is both the GLSurfaceView renderer and the callback of its own handler thread. GL
 * callbacks run on the GL thread while doRender runs on the handler thread, so every drawer swap
 * and entity-list rebuild is done while holding mDrawerLock.
 */
class MediaPreViewPlayer @JvmOverloads constructor(ctx: Context,
                                                   attrs: AttributeSet? = null,
                                                   defStyleAttr: Int = 0) : FrameLayout(ctx, attrs, defStyleAttr), GLSurfaceView.Renderer, Handler.Callback {
    /**
     * onPlayIconClicked fires when the play icon is tapped, and also when pauseHandle is used on a
     * part that has already finished.
     */
    interface MediaPreViewPlayerListener {
        fun onPlayIconClicked()
    }

    /**
     * onPartStartPlay is called from start for each part, but only while mIsPreviewAll is set.
     */
    interface MediaPreViewAllPlayerListener {
        fun onPartStartPlay(createPart: CreatePart)
    }

    companion object {
        /**
         * mState is assigned only inside setState, on the UI thread.
         */
        private const val STATE_IDLE = 0
        private const val STATE_WAITING = 1
        private const val STATE_PLAYING = 2

        /**
         * These message codes are handled by handleMessage on mRequestRendererHandlerThread.
         */
        const val MSG_WHAT_RENDER = 1
        const val MSG_WHAT_PREVIEW_COMPLETE = 2
        const val MSG_WHAT_PREVIEW_ALL_COMPLETE = 3
    }

    internal val TAG = MediaPreViewPlayer::class.java.simpleName

    /**
     * Holds the video player that is still preparing. onPrepared promotes it to mVideoCodecPlayer,
     * which is the one that pause, resume and stop act on.
     */
    var mPreviewVideoCodecPlayer: VideoCodecPlayer? = null
    internal var mVideoCodecPlayer: VideoCodecPlayer? = null
    /**
     * Written on the UI thread by setState and read from the render and GL threads, hence
     * volatile.
     */
    @Volatile
    var mState: Int = STATE_IDLE
    internal var mCurrentPart: CreatePart? = null
    /**
     * When set, timestamps run on one shared timeline taken from mPerPartTimeLineTimeLine.
     * Otherwise each part runs from 0 to mPartTotalDuration.
     */
    internal var mIsPreviewAll: Boolean = false
    private var mAllPartTotalDuration: Long = 0
    private var mBgMusicBean: BgMusicBean? = null
    private var mStartTime: Long = 0
    /**
     * This is the position in milliseconds on the active timeline. doRender advances it, and it
     * decides which text and frame entries are live.
     */
    private var mCurrentTimestamp: Long = 0
    private var mPartTotalDuration: Long = 0
    private var mSurfaceWidth: Int = 0
    private var mSurfaceHeight: Int = 0
    /**
     * Set while a player is repairing its file, so that releasePlayerListener cancels the running
     * FFmpeg job.
     */
    internal var mExitFFmpeg = false

    /**
     * Used both as the delay in ms between render messages and as the base step added to
     * mCurrentTimestamp on each tick.
     */
    private val fps = Constants.AVMUXER_FPS
    /**
     * Guards mFrameDrawer, mTextDrawer and the entity lists, which are shared by start, doRender
     * and onDrawFrame.
     */
    private val mDrawerLock = Any()
    internal var mFrameDrawer: IDrawer? = null
    private var mTextDrawer: IDrawer? = null
    internal var mGifBitmapDrawer: GifBitmapDrawer? = null

    /**
     * This is a var because release quits the thread and start builds a new one when isReleased is
     * set.
     */
    private var mRequestRendererHandlerThread = HandlerThread("requestRender")
    private lateinit var mRequestRendererHandler: Handler

    /**
     * Kept in start-time order because start appends the items end to end.
     */
    private val mFrameDrawEntities = mutableListOf<FrameDrawEntity>()
    private val mTextDrawEntities = mutableListOf<TextDrawEntity>()

    private var mMediaPreViewPlayerListener: MediaPreViewPlayerListener? = null
    private var mMediaPreViewAllPlayerListener: MediaPreViewAllPlayerListener? = null

    internal var mPreViewAllCreateParts: List<CreatePart> = mutableListOf()

    /**
     * Maps partId to that part's span on the shared preview-all timeline; startAll rebuilds it.
     */
    private val mPerPartTimeLineTimeLine = HashMap<Int, PartTimeLine>()

    private var mAudioPlayer: AudioPlayer? = null

    private val mPreBgMusicUrl = ""
    @Volatile
    private var mBgAudioPlayer: AudioPlayer? = null

    /**
     * Set by release. start checks it to recreate the handler thread, and handleMessage checks it
     * to skip rendering.
     */
    private var isReleased = false

    init {
        LayoutInflater.from(context).inflate(R.layout.layout_media_preview_player, this)

        // The tap wakes the render thread and then swaps clickability, so the next tap goes to
        // root_play_view, which pauses.
        preview_player_play_icon.setOnClickListener {
            notifyPlay()
            preview_player_play_icon.isClickable = false
            root_play_view.isClickable = true
            mMediaPreViewPlayerListener?.onPlayIconClicked()
        }

        // The surface uses GLES 2.0, and RENDERMODE_WHEN_DIRTY means a frame is drawn only when
        // requestRender is called by doRender, clearGLSurface or onPrepared.
        preview_player_gl_surface.setEGLContextClientVersion(2)
        preview_player_gl_surface.setRenderer(this)
        preview_player_gl_surface.renderMode = GLSurfaceView.RENDERMODE_WHEN_DIRTY

        // The thread must be started before its looper can be handed to the Handler.
        mRequestRendererHandlerThread.start()
        mRequestRendererHandler = Handler(mRequestRendererHandlerThread.looper, this)

        root_play_view.setOnClickListener {
            pauseHandle()
        }
    }

    /**
     * Toggles pause for a part that has content. The render thread notices isPause at the top of
     * its next MSG_WHAT_RENDER and blocks on mPauseLock, so video, audio and the overlay are
     * switched here to match.
     */
    fun pauseHandle() {
        if (mCurrentPart != null && (mCurrentPart?.isEmpty() == false)) {
            // 点击暂停按钮
            isPause = !isPause

            // 片段已经播放完,并且点击暂停,重新开始播放,而不是睡眠
            if (isCurPlayComplete()) {
                // Once the part has finished, the tap counts as play instead of pause, and the
                // listener is told so it can start again.
                isPause = false
                mMediaPreViewPlayerListener?.onPlayIconClicked()
            }

            // 唤醒
            if (!isPause) {
                // Releases the render thread if it is blocked in mPauseLock.wait inside
                // handleMessage.
                synchronized(mPauseLock) {
                    LogUtils.d(TAG, "睡眠咯~起床咯")
                    mPauseLock.notifyAll()
                }
            }
            mVideoCodecPlayer?.setRunStatus(isPause) // 设置视频线程状态
            if (isPause) {
                preview_player_play_icon.visibility = View.VISIBLE
                mAudioPlayer?.pause()
                mBgAudioPlayer?.pause()
            } else {
                preview_player_play_icon.visibility = View.GONE
                mAudioPlayer?.play()
                mBgAudioPlayer?.play()
            }
        }
    }

    private var isPause = false
    private val mPauseLock = Object()

    /**
     * created becomes true once a drawer is built for this item, so each item is set up once per
     * start.
     */
    internal class FrameDrawEntity(val startTimestamp: Long, val media: MediaItemEntity, var created: Boolean = false)

    /**
     * The window is inclusive at both ends. voicePath is played per sentence in doRender when
     * voiceSource is 1.
     */
    private class TextDrawEntity(val startTimestamp: Long, val endTimestamp: Long, val text: String, val gravity: DrawUtils.TextGravity, val voicePath: String = "", var created: Boolean = false)

    /**
     * A half-open span used for part completion: a part is done once the counter reaches
     * endTimestamp.
     */
    class PartTimeLine(val startTimestamp: Long, val endTimestamp: Long) {
        override fun toString(): String {
            return "PartTimeLine(startTimestamp=$startTimestamp, endTimestamp=$endTimestamp)"
        }
    }

    /**
     * Stops any previous background player before making a new one. Its handler seeks to startTime
     * / 1000 with integer division (2500 becomes 2) when that result is positive, and applies the
     * bean volume.
     */
    private fun initBgAudioPlayer() {
        mBgAudioPlayer?.stop()
        Log.e("mBgAudioPlayer", "init origin instance = $mBgAudioPlayer")
        mBgAudioPlayer = AudioPlayer(context, object : Handler() {
            override fun handleMessage(msg: Message?) {
                when (msg?.what) {
                    2, 0 -> {
                        mBgMusicBean?.let { bean ->
                            if (bean.startTime / 1000 > 0) {
                                mBgAudioPlayer?.seekTo(bean.startTime.toInt() / 1000)
                            }

                            mBgAudioPlayer?.changeVolume(bean.volume)
                        }
                    }
                }
            }
        })
        Log.e("mBgAudioPlayer", "init current instance = $mBgAudioPlayer")
    }


    /**
     * Media-overlay ordering is turned on only when the surface is put on top; passing false does
     * not turn it off.
     */
    fun setZOrderOnTop(onTop: Boolean) {
        preview_player_gl_surface.setZOrderOnTop(onTop)

        if (onTop) {
            preview_player_gl_surface.setZOrderMediaOverlay(true)
        }
    }


    fun setMediaPreViewPlayerListener(mediaPreViewPlayerListener: MediaPreViewPlayerListener) {
        mMediaPreViewPlayerListener = mediaPreViewPlayerListener
    }

    fun setMediaPreViewAllPlayerListener(mediaPreViewAllPlayerListener: MediaPreViewAllPlayerListener) {
        mMediaPreViewAllPlayerListener = mediaPreViewAllPlayerListener
    }

    /**
     * Pending render and completion messages are removed first. The drawers, repair listener and
     * video are then released, the part and background audio stop, and the state returns to idle.
     * Clickability is reset on the main thread so the play icon can start playback again.
     */
    fun stop(clearGLSurface: Boolean = true) {
        mRequestRendererHandler.removeCallbacksAndMessages(null)
        releaseRender()
        if (clearGLSurface) {
            this.clearGLSurface()
        }
        stopPartAudioPlayer()
        stopVideoPlayIfNecessary()
        setState(STATE_IDLE)
        stopBgPlayer()
        LogUtils.d(TAG, "背景音乐：$mBgMusicBean")
        ThreadUtils.runMainThread {
            preview_player_play_icon.isClickable = true
            root_play_view.isClickable = false
        }

        isPause = false
    }

    /**
     * Restarts a part that start left in STATE_WAITING during analysis or a remote merge. It acts
     * only if it is still the current part.
     */
    fun notifyStartIfNecessary(createPart: CreatePart) {
        if (createPart.partId == mCurrentPart?.partId && mState == STATE_WAITING) {
            start(createPart)
        }
    }

    /**
     * Drops the waiting state for the current part without clearing the surface.
     */
    fun cancelStartIfNecessary(createPart: CreatePart) {
        if (createPart.partId == mCurrentPart?.partId && mState == STATE_WAITING) {
            stop(false)
        }
    }

    /**
     * 点击全部预览
     */
    fun startAll(parts: List<CreatePart>, bgMusicBean: BgMusicBean? = null) {
        // Called from startAll, onRestart and fixComplete. It resets the shared timeline and plays
        // from the first non-empty part with background music.
        this.mBgMusicBean = bgMusicBean

        mIsPreviewAll = true
        mPreViewAllCreateParts = parts
        mAllPartTotalDuration = 0
        mCurrentTimestamp = 0
        // Discards messages left over from an earlier run before the timeline is rebuilt.
        mRequestRendererHandler.removeCallbacksAndMessages(null)
        mPerPartTimeLineTimeLine.clear()
        // 计算原始时间长度
        parts.forEach {
            val partOriginalDuration = CreateUtil.estimatePartDuration(it)
            mPerPartTimeLineTimeLine[it.partId] = PartTimeLine(mAllPartTotalDuration, mAllPartTotalDuration + partOriginalDuration)
            // Each part's span and the running total use the unrounded duration, so the parts
            // follow one another. For parts of 2400 and 3600 ms, the first spans 0–2400, the
            // second 2400–6000, and the total shown is 6000.
            mAllPartTotalDuration += partOriginalDuration
        }
        Log.e(TAG, "mAllPartTotalDuration = $mAllPartTotalDuration \n mPerPartTimeLineTimeLine = $mPerPartTimeLineTimeLine")

        // If every part is empty, mCurrentPart stays null and start returns at once.
        moveToFirstPart()
        start(mCurrentPart, true)
        LogUtils.d(TAG, "背景音乐：$mBgMusicBean")
    }

    /**
     *  开始片段预览
     */
    fun start(createPart: CreatePart?, isPlayBgm: Boolean = false) {
        // start is reached from the UI, from handleMessage for the next part, and from
        // fixComplete, so it runs on more than one thread.
        if (createPart == null) return // 避免崩溃
        // After release the old thread has quit, so a new thread and handler are made before any
        // message is posted.
        if (isReleased) {
            mRequestRendererHandlerThread = HandlerThread("requestRender")
            mRequestRendererHandlerThread.start()
            mRequestRendererHandler = Handler(mRequestRendererHandlerThread.looper, this)
            isReleased = false
        }
        Log.e(TAG, "start ... partId = ${createPart.partId}")
        // The whole setup holds mDrawerLock, so doRender and onDrawFrame never see half-built
        // entity lists.
        synchronized(mDrawerLock) {
            mCurrentPart = createPart
            if (mIsPreviewAll) {
                LogUtils.d(TAG, "onPartStartPlay")
                mMediaPreViewAllPlayerListener?.onPartStartPlay(createPart)
            }

            val mediaItems = createPart.mediaItemEntities
            val sentenceTexts = createPart.sentenceTexts

            // The previous part's pending messages, part audio and video are stopped before
            // anything new is built.
            mRequestRendererHandler.removeCallbacksAndMessages(null)

            stopPartAudioPlayer()

            mVideoCodecPlayer?.stop()

            // A missing file schedules RemoveMissingMediaAction on the main thread and leaves the
            // player idle; this call does not play the part.
            if (!checkPartFileExists(createPart)) {
                isPause = false
                setState(STATE_IDLE)
                releaseRender()
                clearGLSurface()
                ThreadUtils.runMainThread {
                    preview_player_play_icon.isClickable = true
                    root_play_view.isClickable = false
                }
                return
            }

            if (createPart.isEmpty()) {
                setState(STATE_IDLE)
                releaseRender()
                clearGLSurface()
                return
            }

            preview_player_play_icon.isClickable = false
            root_play_view.isClickable = true

            isPause = false

            // 正在解析原文，禁止预览
            val isAnalysis = !createPart.originalText.isNullOrBlank() && createPart.subtitleSource == 0 && !createPart.sentenceVoiceCompleted

            // 合并中，禁止预览
            val isRemoteMerging = createPart.mediaItemEntities.find { it is MaterialMediaItem && it.path.isBlank() } != null

            // The part waits with a loading view. notifyStartIfNecessary calls start again once it
            // can play.
            if (isAnalysis || isRemoteMerging) {
                setState(STATE_WAITING)
                releaseRender()
                clearGLSurface()
                return
            }

            // In preview-all the counter starts at the part's offset, so a part spanning 2400–6000
            // begins at 2400, and its entries are placed from there.
            mCurrentTimestamp = if (mIsPreviewAll) {
                mPerPartTimeLineTimeLine[createPart.partId]?.startTimestamp ?: 0L
            } else {
                0L
            }
            if (!mIsPreviewAll) {
                // A single part is timed by calculatePartDuration, while preview-all spans come
                // from estimatePartDuration.
                mPartTotalDuration = CreateUtil.calculatePartDuration(createPart)
            }
            setState(STATE_PLAYING)

            mTextDrawEntities.clear()

            var baseStartTime = mCurrentTimestamp
            // Subtitles are centred when the part has no media and placed at the bottom otherwise.
            val gravity = if (mediaItems.isEmpty()) {
                DrawUtils.TextGravity.CENTER
            } else {
                DrawUtils.TextGravity.BOTTOM
            }

            // When subtitleSource is 0, sentences are laid back to back. With a base of 0 and
            // durations of 1500 and 2000, they cover 0–1500 and 1500–3500.
            if (createPart.subtitleSource == 0) {
                sentenceTexts.forEach {
                    val st = baseStartTime
                    val duration = CreateUtil.getSentenceRealDuration(createPart, it)
                    val et = baseStartTime + duration
                    mTextDrawEntities.add(TextDrawEntity(st, et, it.text, gravity, it.voicePath))
                    baseStartTime = et
                }
            } else if (createPart.subtitleSource == 1) {
                // When subtitleSource is 1, each entry is placed at base + beginTime / 1000 to
                // base + endTime / 1000. For example, beginTime 2000000 at base 0 starts at 2000.
                // Blank texts are skipped.
                createPart.recordVoiceTranslateTexts.forEach {
                    if (!it.text.isNullOrBlank()) {
                        mTextDrawEntities.add(TextDrawEntity(
                                baseStartTime + it.beginTime / 1000,
                                baseStartTime + it.endTime / 1000,
                                it.text,
                                gravity))
                    }
                }
            }

            if (mTextDrawEntities.isEmpty()) {
                mTextDrawer = null
            }

            mFrameDrawEntities.clear()
            baseStartTime = mCurrentTimestamp
            // Media items are laid end to end from the same base, each lasting
            // getMediaRealDuration.
            mediaItems.forEach {
                val duration = CreateUtil.getMediaRealDuration(createPart, it)

                val st = baseStartTime
                baseStartTime += duration
                mFrameDrawEntities.add(FrameDrawEntity(st, it))
            }
            if (mediaItems.isEmpty()) {
                mFrameDrawer = null
            }

            // 开始计时
            mStartTime = System.currentTimeMillis()
            // 开始渲染
            notifyPlay()
            // notifyPlay removes queued MSG_WHAT_RENDER messages, so it must come before this
            // send. Later ticks are scheduled by doRender itself.
            mRequestRendererHandler.sendEmptyMessage(MSG_WHAT_RENDER)
            LogUtils.d(TAG, "MSG_WHAT_RENDER")
            // Background music starts only when asked for, which is from startAll, and when the
            // state is not idle.
            if (isPlayBgm && mState != STATE_IDLE) {
                mBgMusicBean?.let { bgMusicBean ->
                    startBgMusic(bgMusicBean)
                }
            }
            // When voiceSource is 2, one merged recording plays for the whole part. Per-sentence
            // voices for voiceSource 1 are started in doRender instead.
            if (createPart.voiceSource == 2) {
                createPart.recordMergedVoice?.let {
                    mAudioPlayer = AudioPlayer(context, Handler())
                    mAudioPlayer?.playUrl(it.path)
                }
            }
        }
    }

    /**
     * 检查片段素材文件是否存在，有文件被删除时在主线程移除缺失的素材
     */
    private fun checkPartFileExists(createPart: CreatePart): Boolean {
        // Returns false when any file is gone, and the removal runs later on the main thread.
        return if (isRemove(createPart.mediaItemEntities)) {
            ThreadUtils.runMainThread(RemoveMissingMediaAction(createPart))
            false
        } else {
            true
        }
    }

    /**
     * Items with an empty path are not counted as missing here.
     */
    private fun isRemove(mediaItemEntities: CopyOnWriteArrayList<MediaItemEntity>) =
            mediaItemEntities.find { it.path.isNotEmpty() && !File(it.path).exists() } != null



    /**
     * Drops queued render messages and wakes a thread paused on mPauseLock. The caller posts a
     * fresh render message afterwards.
     */
    fun notifyPlay() {
        synchronized(mPauseLock) {
            LogUtils.d(TAG, "睡眠咯~起床咯")
            mRequestRendererHandler.removeMessages(MSG_WHAT_RENDER)
            mPauseLock.notifyAll()
        }
    }

    /**
     * The GLES calls act on whatever GL context is current on the calling thread. requestRender
     * then schedules a redraw of the surface.
     */
    private fun clearGLSurface() {
        GLES20.glClearColor(0f, 0f, 0f, 0.0f)
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT or GLES20.GL_DEPTH_BUFFER_BIT)
        preview_player_gl_surface.requestRender()
    }

    /**
     * Runs on the handler thread while holding mDrawerLock, taken in handleMessage. Each call
     * makes one tick: it updates text, updates the frame, requests a draw, and then completes or
     * reschedules.
     */
    private fun doRender() {
        val startTime = System.currentTimeMillis()
        // 1、更新文字渲染
        val textDrawEntity = mTextDrawEntities.find { entity ->
            mCurrentTimestamp >= entity.startTimestamp && mCurrentTimestamp <= entity.endTimestamp
        }
        // The first entry whose window covers the counter is used. created makes sure its drawer
        // and voice are set up only once. When no entry covers the counter, the text drawer is
        // released.
        if (textDrawEntity != null) {
            if (!textDrawEntity.created) {
                textDrawEntity.created = true
                mTextDrawer?.release()
                val textDrawer = TextDrawer(textDrawEntity.text, textDrawEntity.gravity)
                LogUtils.d(TAG, "doRender onDrawFrame-------" + mSurfaceWidth + " " + mSurfaceHeight)
                // Before onSurfaceChanged the size is 0, so the view size is applied on the UI
                // thread instead. onDrawFrame also retries once the surface exists.
                if (mSurfaceWidth == 0 || mSurfaceHeight == 0) {
                    preview_player_gl_surface.post {
                        textDrawer.setWorldSize(preview_player_gl_surface.width, preview_player_gl_surface.height)
                    }
                } else {
                    textDrawer.setWorldSize(mSurfaceWidth, mSurfaceHeight)
                }
                textDrawer.setTextureID(DrawUtils.createTextureId())
                mTextDrawer = textDrawer

                // 使用的是全局配音方式，需要每句话自己播放声音
                if (mCurrentPart?.voiceSource == 1 && textDrawEntity.voicePath.isNotBlank()) {
                    // One AudioPlayer is reused across the sentences of a part until
                    // stopPartAudioPlayer clears it.
                    if (mAudioPlayer == null) {
                        mAudioPlayer = AudioPlayer(context, Handler())
                    }
                    mAudioPlayer?.playUrl(textDrawEntity.voicePath)

                }
            }
        } else {
            mTextDrawer?.release()
            mTextDrawer = null
        }
        // 2、更新画面渲染
        val frameDrawEntity = mFrameDrawEntities.find { entity ->
            entity.startTimestamp <= mCurrentTimestamp && !entity.created
        }
        // This takes the first entry whose start has been reached and is not yet created. If one
        // tick passes several starts, they are set up on successive ticks.
        if (frameDrawEntity != null) {
            frameDrawEntity.created = true

            val media = frameDrawEntity.media
            if (media.path.isNotBlank()) {
                if (media.isImage) {
                    // An image replaces the frame drawer at once, and any playing video is
                    // stopped.
                    val drawer = BitmapDrawer(BitmapFactory.decodeFile(media.path))
                    drawer.setViewSize(media.width, media.height)
                    drawer.setTextureID(DrawUtils.createTextureId())
                    drawer.setScaleType(media.scaleType)
                    drawer.setWorldSize(mSurfaceWidth, mSurfaceHeight)
                    drawer.rotation = Rotation.fromInt(ExifInterfaceCompat.getExifOrientation(media.path))
                    mFrameDrawer?.release()
                    mFrameDrawer = drawer
                    stopVideoPlayIfNecessary()
                } else if (media.isGif) {
                    // A GIF drawer is installed only in onReady, and the previous frame keeps
                    // drawing until then. mGifBitmapDrawer is kept so releaseRender can release a
                    // GIF that never became ready.
                    val bitmapDrawer = GifBitmapDrawer(media.path, media.fitType == 2)
                    bitmapDrawer.setWorldSize(mSurfaceWidth, mSurfaceHeight)
                    bitmapDrawer.setViewSize(media.width, media.height)
                    bitmapDrawer.setScaleType(media.scaleType)
                    bitmapDrawer.setTextureID(OpenGLTools.createTextureIds(1)[0])
                    bitmapDrawer.setOnDrawerListener(object : IDrawer.OnDrawerListener {
                        override fun onReady() {
                            mFrameDrawer?.release()
                            mFrameDrawer = bitmapDrawer
                            stopVideoPlayIfNecessary()
                        }
                    })
                    mGifBitmapDrawer = bitmapDrawer
                } else if (media.isVideo) {
                    // A video drawer is installed later, from onPrepared.
                    drawIsVideo(media)
                }
            }
        }
        // 3、通知渲染线程刷新画面
        preview_player_gl_surface.requestRender()
        // The progress text is a view, so it is updated on the UI thread.
        context.runOnUiThread {
            setCurrentProgressText()
        }
        // 4、检查是否播放完成，或者安排下次渲染
        val eat = System.currentTimeMillis() - startTime

        // On completion, the complete message goes to the same handler and is handled after this
        // call returns.
        if (isCurPlayComplete()) {
            if (mIsPreviewAll)
                mRequestRendererHandler.sendEmptyMessage(MSG_WHAT_PREVIEW_ALL_COMPLETE)
            else {
                Log.e(TAG, "part real duration = $mCurrentTimestamp")
                mRequestRendererHandler.sendEmptyMessage(MSG_WHAT_PREVIEW_COMPLETE)
            }
        } else {
            // The counter moves by fps plus the time this tick took. A tick that took 5 ms adds
            // fps + 5, so slow ticks do not make playback fall behind.
            mCurrentTimestamp += (fps + eat)
            mRequestRendererHandler.sendEmptyMessageDelayed(MSG_WHAT_RENDER, fps.toLong())
        }
    }

    /**
     * Builds a VideoDrawer sized and rotated from the file's metadata and wraps it in a
     * VideoCodecPlayer. The drawer takes over from the current frame drawer only when the player
     * reports onPrepared. This needs mCurrentPart to be non-null.
     */
    private fun drawIsVideo(mediaItemEntity: MediaItemEntity) {
        val videoDrawer = VideoDrawer()
        videoDrawer.setWorldSize(mSurfaceWidth, mSurfaceHeight)
        videoDrawer.setScaleType(mediaItemEntity.scaleType)
        videoDrawer.setTextureID(OpenGLTools.createTextureIds(1)[0])
        videoDrawer.rotation = Rotation.fromInt(ExifInterfaceCompat.getMediaMetadataOrientation(mediaItemEntity.path))
        val mediaMetadataWidthHeight = ExifInterfaceCompat.getMediaMetadataWidthHeight(mediaItemEntity.path)
        videoDrawer.setViewSize(mediaMetadataWidthHeight[0], mediaMetadataWidthHeight[1])
        val player = VideoCodecPlayer(mediaItemEntity.path, videoDrawer, mediaItemEntity.volume.toFloat())
        val videoDurationInPart = CreateUtil.getMediaRealDuration(mCurrentPart!!, mediaItemEntity)
        val videoCropDuration = mediaItemEntity.getMediaDuration()
        player.setStartTime(mediaItemEntity.startTime)
        // The player stops after the time the part needs. With startTime 1000, a need of 3000 and
        // a crop of 5000, it ends at 4000. Otherwise it ends at the item's endTime when that is
        // set.
        if (videoDurationInPart <= videoCropDuration) {
            player.setEndTime(mediaItemEntity.startTime + videoDurationInPart)
        } else if (mediaItemEntity.endTime > 0L) {
            player.setEndTime(mediaItemEntity.endTime)
        }
        Log.e(TAG, "fitType = ${mediaItemEntity.fitType} videoCropDuration = $videoCropDuration , videoDurationInPart =$videoDurationInPart")
        // 片段内时长比视频裁剪时长多出1秒以上时循环播放
        if (mediaItemEntity.fitType == 2 && videoDurationInPart - videoCropDuration > 1000) {
            player.setAutoPlay(true)
        }
        // The player stays as the preview player until it is prepared, so releasePlayerListener
        // can still reach it.
        mPreviewVideoCodecPlayer = player
        LogUtils.d(TAG, "releasePlayerListener ${toString()} init")
        mExitFFmpeg = false
        mPreviewVideoCodecPlayer?.setPlayerListener(object : VideoCodecPlayer.PlayerListener {
            override fun onProgress(progress: Int) {
                LogUtils.d(TAG, "videoCodecPlayer onProgress$progress")
            }

            // The new drawer is swapped in and the old video is stopped before the new player is
            // promoted. If the preview went idle while this player was preparing, it is stopped
            // straight away.
            override fun onPrepared() {
                mFrameDrawer?.release()
                mFrameDrawer = videoDrawer
                stopVideoPlayIfNecessary()
                mVideoCodecPlayer = mPreviewVideoCodecPlayer
                preview_player_gl_surface.requestRender()
                LogUtils.d(TAG, "videoCodecPlayer onPrepared ${mPreviewVideoCodecPlayer?.isPlaying()}")
                if (mState == STATE_IDLE) {
                    LogUtils.d(TAG, "videoCodecPlayer stop")
                    mPreviewVideoCodecPlayer?.stop()
                }
            }

            // The repaired path is written back to the item, as a uri for album items or a
            // downloadPath for material items, and announced. The same preview then restarts on
            // the main thread.
            override fun fixComplete(newPath: String) {
                super.fixComplete(newPath)
                mExitFFmpeg = false
                LogUtils.d(TAG, "修复视频 fixComplete $newPath")
                ThreadUtils.runMainThread {
                    loading_container.visibility = View.GONE
                }
                EventBus.getDefault().post(SelectedMediaUpdateEventV2(mediaItemEntity, newPath))
                if (mediaItemEntity is AlbumMediaItem) {
                    mediaItemEntity.uri = Uri.fromFile(File(newPath))
                }
                if (mediaItemEntity is MaterialMediaItem) {
                    mediaItemEntity.downloadPath = newPath
                }
                ThreadUtils.runMainThread {
                    if (mIsPreviewAll) {
                        startAll(mPreViewAllCreateParts, mBgMusicBean)
                    } else {
                        start(mCurrentPart)
                    }
                }
            }

            // The preview stops around the repairing player, which keeps its listener for
            // fixComplete. While the repair runs, mExitFFmpeg stays set, and releasePlayerListener
            // then cancels FFmpeg. fixComplete clears it.
            override fun startFix() {
                super.startFix()
                mPreviewVideoCodecPlayer = null
                LogUtils.d(TAG, "修复视频 startFix ")
                stop(false)
                mPreviewVideoCodecPlayer = player
                // This is set only after stop(false), so the releasePlayerListener inside stop
                // does not cancel the repair that is starting.
                mExitFFmpeg = true
                ThreadUtils.runMainThread {
                    preview_player_play_icon.visibility = View.GONE
                    loading_container.visibility = View.VISIBLE
                    loading_view.startLoading()
                }
            }

            override fun onError(e: Exception) {
                super.onError(e)
                LogUtils.d(TAG, "解码：$e")
            }
        })
    }

    /**
     * Cancels FFmpeg only while a repair is running. It then stops and detaches the preparing
     * player so its callbacks no longer reach this view.
     */
    fun releasePlayerListener() {
        LogUtils.d("TAG", "修复视频 releasePlayerListener------------ ${toString()} $mPreviewVideoCodecPlayer")
        if (mExitFFmpeg) {
            FFmpeg.cancel()
        }
        mPreviewVideoCodecPlayer?.stop()
        mPreviewVideoCodecPlayer?.setPlayerListener(null)
        mPreviewVideoCodecPlayer = null
    }

    /**
     * A single part shows its length rounded to whole seconds with rint, with a minimum of 1000.
     * For example, 2600 shows as 3000, 2500 as 2000, and 300 as 1000. Preview-all shows the exact
     * total.
     */
    private fun setCurrentProgressText() {
        val duration = if (mIsPreviewAll) {
            mAllPartTotalDuration.toInt()
        } else {
            // 片段总时长最少显示1秒，避免显示为0
            Math.max((rint(mPartTotalDuration.div(1000.0)).toLong() * 1000).toInt(), 1000)
        }
        val totalDuration = CreateUtil.stringForTime(duration)
        preview_player_progress_text.text = "${CreateUtil.stringForTime(mCurrentTimestamp.toInt())} /$totalDuration"
    }

    /**
     * 判断当前片段播放是否完毕
     */
    private fun isCurPlayComplete(): Boolean {
        // If the current part has no span, the end is 0 and the part counts as finished at once.
        return if (mIsPreviewAll) {
            val partEndTimestamp = mPerPartTimeLineTimeLine[mCurrentPart?.partId]?.endTimestamp ?: 0L
            mCurrentTimestamp >= partEndTimestamp
        } else {
            mCurrentTimestamp >= mPartTotalDuration
        }
    }

    /**
     * Only the promoted player is stopped. A player still preparing is left to
     * releasePlayerListener.
     */
    private fun stopVideoPlayIfNecessary() {
        mVideoCodecPlayer?.stop()
        mVideoCodecPlayer = null
    }

    /**
     * Called on the GL thread after requestRender. The frame is drawn first and the text on top of
     * it, both under mDrawerLock.
     */
    override fun onDrawFrame(gl: GL10) {
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT or GLES20.GL_DEPTH_BUFFER_BIT)
        synchronized(mDrawerLock) {
            //绘制图片
            mFrameDrawer?.draw()
            // A text drawer created before the surface had a size is given the surface size here,
            // once the surface exists.
            if (mTextDrawer?.mViewWidth == 0 || mTextDrawer?.mViewHeight == 0) {
                if (mSurfaceCreated) {
                    mTextDrawer?.setWorldSize(mSurfaceWidth, mSurfaceHeight)
                }
            }
            //绘制文字
            mTextDrawer?.draw()
        }
    }

    private var mSurfaceCreated = false

    /**
     * doRender reads these as the world size for new drawers. They stay 0 until the first call
     * here.
     */
    override fun onSurfaceChanged(gl: GL10, width: Int, height: Int) {
        Log.e(TAG, "onSurfaceChanged width = $width , height = $height")
        mSurfaceWidth = width
        mSurfaceHeight = height
    }

    /**
     * Alpha blending lets the text overlay's transparent pixels show the frame beneath.
     */
    override fun onSurfaceCreated(gl: GL10, config: EGLConfig) {
        Log.e(TAG, "onSurfaceCreated")
        mSurfaceCreated = true
        GLES20.glClearColor(0f, 0f, 0f, 0.0f)
        GLES20.glEnable(GLES20.GL_BLEND)
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA)
    }

    /**
     * mState changes only when the posted block runs on the UI thread. Code that reads mState
     * right after calling setState on another thread may still see the old value.
     */
    internal fun setState(state: Int) {
        context.runOnUiThread {
            mState = state
            when (mState) {
                STATE_IDLE -> {
                    preview_player_play_icon.visibility = View.VISIBLE
                    preview_player_progress_text.visibility = View.GONE
                    loading_container.visibility = View.GONE
                }
                STATE_WAITING -> {
                    preview_player_play_icon.visibility = View.GONE
                    preview_player_progress_text.visibility = View.GONE
                    loading_container.visibility = View.VISIBLE
                    loading_view.startLoading()
                }
                STATE_PLAYING -> {
                    preview_player_play_icon.visibility = View.GONE
                    preview_player_progress_text.visibility = View.VISIBLE
                    loading_container.visibility = View.GONE
                }
            }
        }
    }


    /**
     * Picks the first non-empty part, or null when there is none.
     */
    private fun moveToFirstPart() {
        mCurrentPart = mPreViewAllCreateParts.find { !it.isEmpty() }
        Log.e(TAG, "moveToFirstPart = ${mCurrentPart?.partId}")
    }

    /**
     * Picks the next non-empty part after the current one, or null at the end. If the current part
     * is not in the list, indexOf gives -1 and the search starts at index 0.
     */
    private fun moveToNextPart() {
        var currentPartIndex = mPreViewAllCreateParts.indexOf(mCurrentPart)
        mCurrentPart = null
        Log.e(TAG, "moveToNextPart currentPartIndex = $currentPartIndex")
        if (currentPartIndex < mPreViewAllCreateParts.lastIndex) {
            ++currentPartIndex
            val partCount = mPreViewAllCreateParts.size
            for (i in currentPartIndex until partCount) {
                val part = mPreViewAllCreateParts[i]
                if (!part.isEmpty()) {
                    Log.e(TAG, "moveToNextPart find next part = ${part.partId}")
                    mCurrentPart = part
                    break
                }
            }
        }
    }

    /**
     * Every message runs on mRequestRendererHandlerThread, so a paused render blocks the
     * completion messages queued behind it too.
     */
    override fun handleMessage(msg: Message): Boolean {
        when (msg.what) {
            MSG_WHAT_RENDER -> {

                // The thread sleeps here until notifyPlay, pauseHandle or release calls notifyAll.
                if (isPause) {
                    synchronized(mPauseLock) {
                        LogUtils.d(TAG, "睡眠咯~呜呜呜")
                        mPauseLock.wait()
                    }
                }


                if (!isReleased) synchronized(mDrawerLock) { doRender() }
            }
            // A single part finishing leaves the last frame on screen, because the surface is not
            // cleared.
            MSG_WHAT_PREVIEW_COMPLETE -> stop(false)
            // Preview-all goes on to the next non-empty part, or stops when none is left.
            MSG_WHAT_PREVIEW_ALL_COMPLETE -> {
                moveToNextPart()
                Log.e(TAG, "moveToNextPart = ${mCurrentPart?.partId}")
                mCurrentPart?.let {
                    start(it)
                } ?: stop(false)
            }
        }
        return true
    }

    /**
     * Releases the GIF, frame and text drawers, detaches the preparing player, and stops the
     * promoted video.
     */
    private fun releaseRender() {
        Log.e("onReady", "releaseRender , mFrameDrawer = $mFrameDrawer")
        mGifBitmapDrawer?.release()
        mGifBitmapDrawer = null
        mFrameDrawer?.release()
        mFrameDrawer = null
        mTextDrawer?.release()
        mTextDrawer = null
        releasePlayerListener()
        stopVideoPlayIfNecessary()
    }

    /**
     * notifyPlay wakes a paused render thread so that quitSafely can let it end. isReleased is set
     * first so that the woken message does not render.
     */
    fun release() {
        isReleased = true

        stopVideoPlayIfNecessary()
        stopPartAudioPlayer()
        mRequestRendererHandler.removeCallbacksAndMessages(null)
        mRequestRendererHandlerThread.quitSafely()
        notifyPlay()
        releaseRender()

        stopBgPlayer()
    }

    private fun stopPartAudioPlayer() {
        mAudioPlayer?.stop()
        mAudioPlayer = null
    }

    /**
     * With a blank path no player is made, and only the trace is logged.
     */
    private fun startBgMusic(bgMusicBean: BgMusicBean) {
        if (!bgMusicBean.path.isNullOrEmpty()) {
            initBgAudioPlayer()
            mBgAudioPlayer?.loopPlayUrl(bgMusicBean.path)
        }
        TraceLog.d(TAG, "背景音乐播放 ： 开始播放 :" + bgMusicBean.toString())
    }

    /**
     * The player is cleared even if stop reports failure, and the next startBgMusic makes a fresh
     * one.
     */
    private fun stopBgPlayer() {
        val isSuccess = mBgAudioPlayer?.stop()
        TraceLog.e("bgPlayer", "背景音乐播放 停止播放 $mBgAudioPlayer ret = $isSuccess")
        mBgAudioPlayer = null


    }

    /**
     * Replays the last preview-all list with the same background music.
     */
    fun onRestart() {
        startAll(mPreViewAllCreateParts, mBgMusicBean)
    }

    fun isStop(): Boolean {
        return mState == STATE_IDLE
    }

    /**
     * Stops without clearing the surface, so the current frame stays visible.
     */
    fun onPause() {
        stop(false)
    }

}

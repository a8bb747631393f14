/*
 * Renders a list of CreateParts frame by frame with OpenGL ES into the input surface of an H.264
 * encoder and writes the encoded stream as the single video track of the given MediaMuxer. The
 * constructor configures the encoder, stepping down to a smaller square size when configuration
 * fails. run() transcodes video items with FFmpeg, sums part durations for progress, draws each
 * part and then drains the encoder. All drawing shares one millisecond clock, mPts: text and media
 * entities carry start and end times on it, drawAndEncode stamps each frame with it and then
 * advances it, and encodeSurfaceData pulls encoded output after every frame. The listener must be
 * set before the thread starts, and it then gets either onEnd or onError unless the run was
 * canceled.
 */
package com.cytelix.piaoquanvideoplus.videocreate.muxer

import android.graphics.BitmapFactory
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaMuxer
import android.opengl.EGLExt
import android.opengl.GLES20
import android.os.Build
import android.util.Log
import android.view.Surface

import com.cytelix.piaoquanvideoplus.Constants
import com.cytelix.piaoquanvideoplus.album.matisse.internal.utils.ExifInterfaceCompat
import com.cytelix.piaoquanvideoplus.util.LogUtils
import com.cytelix.piaoquanvideoplus.videocreate.CreatePart
import com.cytelix.piaoquanvideoplus.videocreate.bean.MediaItemEntity
import com.cytelix.piaoquanvideoplus.videocreate.muxer.ffmpeg.FFmpegChangeFps
import com.cytelix.piaoquanvideoplus.videocreate.muxer.ffmpeg.FFmpegCmd
import com.cytelix.piaoquanvideoplus.videocreate.opengl.OpenGLTools
import com.cytelix.piaoquanvideoplus.videocreate.opengl.drawer.BitmapDrawer
import com.cytelix.piaoquanvideoplus.videocreate.opengl.drawer.GifBitmapDrawer
import com.cytelix.piaoquanvideoplus.videocreate.opengl.drawer.IDrawer
import com.cytelix.piaoquanvideoplus.videocreate.opengl.drawer.TextDrawer
import com.cytelix.piaoquanvideoplus.videocreate.opengl.drawer.VideoDrawer
import com.cytelix.piaoquanvideoplus.videocreate.opengl.egl.EGLSurfaceHolder
import com.cytelix.piaoquanvideoplus.videocreate.util.CreateUtil
import com.cytelix.piaoquanvideoplus.videocreate.util.DrawUtils
import com.cytelix.piaoquanvideoplus.videocreate.util.Rotation

import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.locks.ReentrantLock

import kotlin.jvm.internal.Ref

/**
 * Worker thread that owns the encoder and the muxer for one composition; both are stopped and
 * released when run() ends.
 */
class VideoMuxer(private val mMediaMuxer: MediaMuxer, private val mCreateParts: List<CreatePart>) : Thread("VideoMuxer") {

    /**
     * Callbacks from the muxing thread. Progress also arrives from FFmpeg transcoding during
     * changeFps.
     */
    interface MuxerEventListener {
        /**
         * Receives the size the encoder was actually configured with, which is smaller than 1280
         * when a fallback step was taken.
         */
        fun onEnd(mOutputWidth: Int, mOutputHeight: Int)

        /**
         * 进度回调
         */
        fun onProgress(progress: Int, progressName: String? = "视频合成中...", hashCode: Any)

        /** The run failed (not canceled): no onEnd follows. */
        fun onError(msg: String) {}
    }

    //处理取消
    private var canceled: Boolean = false
    //所有片段的总时间长
    private var mAllPartTotalDuration: Long = 0

    /**
     * Assigned in initMediaCodec; run() expects it to be configured but not yet started.
     */
    private lateinit var mEncodeCodec: MediaCodec
    private lateinit var mInputBuffers: Array<ByteBuffer>
    /**
     * Replaced whenever the encoder reports INFO_OUTPUT_BUFFERS_CHANGED, since output indices
     * refer to the current array.
     */
    private lateinit var mOutputBuffers: Array<ByteBuffer>
    private var mMuxerEventListener: MuxerEventListener? = null

    fun setMuxerEventListener(muxerEventListener: MuxerEventListener) {
        mMuxerEventListener = muxerEventListener
    }

    internal val TAG = "VideoMuxerTask"
    /**
     * 对于视频而言，pts是指当前帧需要显示的时间戳。（部分特殊编码的视频，pts和dts不一样，这时候需要注意）
     */
    internal var mPts = 0L

    /**
     * Clock step per output frame in milliseconds, using integer division: 25 fps gives 40, and 30
     * fps gives 33.
     */
    private val ptsDeltaTime = 1000L / Constants.AVMUXER_FPS

    /**
     * Stays -1 until the first output format change adds the track and starts the muxer; run()
     * calls stop() only when it is set.
     */
    private var mVideoTrackIndex = -1
    /**
     * Set once a buffer carrying END_OF_STREAM is dequeued; this ends the final drain loop in
     * run().
     */
    private var mEncoderEos = false
    //视频编码输出宽
    private var mOutputWidth = 1280
    //视频编码输出高
    private var mOutputHeight = 1280

    /**
     * Both lists are rebuilt at the start of each drawPart call, with timestamps on the shared
     * clock.
     */
    private var mFrameDrawEntities = mutableListOf<FrameDrawEntity>()
    private var mTextDrawEntities = mutableListOf<TextDrawEntity>()

    /**
     * Reused for every dequeue; it holds the size, offset, presentation time and flags of the last
     * output buffer.
     */
    private val bufferInfo: MediaCodec.BufferInfo = MediaCodec.BufferInfo()

    private var mWaitMuxerStartLock = Any()
    private var mWaitAudioMuxerEndLock = Any()
    private val mGifRenderLock = Any()
    private val mGifDecodeLock = Any()

    private val FPS = Constants.AVMUXER_FPS //  创建视频合成的帧率
    private val I_FRAME_INTERVAL = 1  //  关键帧间隔时间 单位s
    /**
     * KEY_BIT_RATE is in bits per second, so the constant is scaled by 1024.
     */
    private val BIT_RATE = Constants.AVMUXER_VIDEO_RATE * 1024

    private var mTextDrawer: TextDrawer? = null

    private var mPreRecordFps: Long = 0

    /**
     * Index into the resolution ladder of initMediaCodec, from 0 (320) to 4 (1280); it is
     * decremented on each configure failure.
     */
    private var mDefaultPxIndex = 4

    /**
     * Errors are only logged, so construction always returns even when no encoder could be
     * configured.
     */
    init {
        try {
            mDefaultPxIndex = 4
            val initResult = initMediaCodec(mDefaultPxIndex)
            if (!initResult){
                Log.e(TAG,"error:"+initResult)
            }
        } catch (e: Exception) {
            Log.e(TAG,"error:"+e.message)
        }
    }

    /**
     * Maps the index to a square output size, creates an AVC encoder and configures it for surface
     * input. If configure throws, the encoder is released and the next smaller size is tried by
     * recursion. The failing level returns false whatever the recursive call achieved: when 1280
     * fails and 1080 succeeds, the encoder is configured at 1080 but the caller sees false. An
     * index below 0 returns before any encoder is created.
     */
    private fun initMediaCodec(index: Int): Boolean {
        //分辨率顺序 从0-4
        when (index) {
            0 -> {
                mOutputWidth = 320
                mOutputHeight = 320
            }
            1 -> {
                mOutputWidth = 480
                mOutputHeight = 480
            }
            2 -> {
                mOutputWidth = 720
                mOutputHeight = 720
            }
            3 -> {
                mOutputWidth = 1080
                mOutputHeight = 1080
            }
            4 -> {
                mOutputWidth = 1280
                mOutputHeight = 1280
            }
        }
        if (mDefaultPxIndex < 0)
            return false
        if (Build.VERSION.SDK_INT >= 23) {
            mEncodeCodec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC)
        } else {
            mEncodeCodec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC)
        }
        //MIME_TYPE  H264
        val mediaFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, mOutputWidth, mOutputHeight)
        // Surface color format means frames arrive through createInputSurface instead of queued
        // byte buffers.
        mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface)
        mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE)
        mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, FPS)
        // Requests a key frame every second of output.
        mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, I_FRAME_INTERVAL)

        try {
            LogUtils.d(TAG, "KEY_BIT_RATE:$BIT_RATE KEY_FRAME_RATE:${FPS}")
            // Must come before createInputSurface and start in run(), which is the order
            // MediaCodec requires.
            mEncodeCodec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
        } catch (e: Exception) {
            //降低分辨率
            mEncodeCodec.release()
            mDefaultPxIndex--
            initMediaCodec(mDefaultPxIndex)
            return false
        }
        return true

    }

    fun cancel() {
        canceled = true
    }

    /**
     * Order matters: the input surface is created between configure and start, the EGL context is
     * made current on this thread before any GL or drawer call, and the muxer starts only from
     * inside encodeSurfaceData. Exceptions end the run, and the encoder and muxer are always
     * released in the finally block.
     */
    override fun run() {
        try {
            val inputSurface = mEncodeCodec.createInputSurface()
            mEncodeCodec.start()

            val eglHolder = EGLSurfaceHolder()
            // The recordable attribute lets the EGL surface be backed by the encoder's input
            // surface.
            eglHolder.init(null, EGLExt.EGL_RECORDABLE_ANDROID)
            eglHolder.createEGLSurface(inputSurface)
            // Binds the GL context to this thread, so every drawer and texture below must be
            // created and used here.
            eglHolder.makeCurrent()

            /****
             *
             * 合成过程--绘制
             */
            GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f)
            // Blending lets the text drawer, which draws after the media frame, overlay it with
            // transparency.
            GLES20.glEnable(GLES20.GL_BLEND)

            GLES20.glBlendFunc(770, 771)

            mInputBuffers = mEncodeCodec.inputBuffers
            mOutputBuffers = mEncodeCodec.outputBuffers

            // Sum used as the denominator in notifyProgress, which divides by it as a Long, so it
            // must be nonzero once any frame is drawn.
            for (part in mCreateParts) {
                val partDuration = CreateUtil.calculatePartDuration(part)
                mAllPartTotalDuration += partDuration
            }
            mEncodePts = 0

            // Runs synchronously, so every FFmpeg transcode finishes before the first frame is
            // drawn.
            changeFps()

            // A cancel stops the loop between parts; drawPart also checks the flag between frames.
            for (part in mCreateParts) {
                if (canceled){
                    break
                }else{
                    drawPart(part, eglHolder)
                }
            }

            // With surface input, end of stream is signaled on the codec itself rather than
            // through a queued input buffer.
            this.mEncodeCodec.signalEndOfInputStream()
            // The encoder hands out the frames it still holds, then END_OF_STREAM; after about a
            // second without it, the file is closed with what came.
            var drainTries = 0
            while (!mEncoderEos && drainTries++ < 1000) {
                // Each call dequeues output until no buffer is ready within 1000 microseconds or
                // end of stream is seen.
                encodeSurfaceData()
            }
            eglHolder.release()
            //视频合成完成
            Log.e(TAG, "===================== 视频合成完成====2====== pts = $mPts")
            // stop() is valid only on a started muxer, and start happens only when the video track
            // was added.
            if (mVideoTrackIndex >= 0) {
                mMediaMuxer.stop()
            }
            mMediaMuxer.release()

            // A canceled run reports neither onEnd nor onError.
            if (!canceled) {
                mMuxerEventListener?.onEnd(mOutputWidth, mOutputHeight)
            }
        } catch (e: Exception) {
            Log.e(TAG, "exception = ${e.message}")
            e.printStackTrace()
            if (!canceled) {
                mMuxerEventListener?.onError(e.message ?: "no error message")
            }
        } finally {
            // stop() can throw when the codec is already stopped or was never started, so failures
            // here are only logged.
            try {
                mEncodeCodec.stop()
                mEncodeCodec.release()
            } catch (e: Exception) {
                LogUtils.d(TAG, "encode/decode stop error:${e.message}")
            }
            try {
                mMediaMuxer.release()
            } catch (e: Exception) {
                LogUtils.d(TAG, "muxer release error:${e.message}")
            }
        }


    }

    /**
     * Runs FFmpegChangeFps on every video item and records each output path in
     * mAfterTranscodingPath, which drawPart then decodes instead of the source. doCmd returns the
     * path, so this blocks per video. A blank result returns from the whole method, so later
     * videos keep their original path. Failures from the listener are ignored, and progress is
     * forwarded to the muxer listener.
     */
    private fun changeFps() {
        for (part in mCreateParts) {
            val mediaItemEntities = part.mediaItemEntities
            if(mediaItemEntities==null){
                continue
            }
            for (mediaEntity in mediaItemEntities) {
                if (mediaEntity.isVideo) {

                    val fFmpegChangeFps = FFmpegChangeFps()
                    fFmpegChangeFps.setOnActionListener(object : FFmpegCmd.OnActionListener {
                        override fun onFailure(msg: String?) {

                        }
                        override fun onProgress(mCurrentProgress: Int, progressName: String, hashcode: Any) {
                            mMuxerEventListener?.onProgress(mCurrentProgress, progressName, hashcode)
                        }
                    })
                    fFmpegChangeFps.inputPath = mediaEntity.path
                    val outPath = fFmpegChangeFps.doCmd()

                    if (outPath.isBlank()) {
                        return
                    }
                    mediaEntity.mAfterTranscodingPath = outPath
                }
            }
        }
    }

    /**
     * 按时间戳逐帧绘制一个片段的媒体和字幕并编码
     */
    private fun drawPart(dialogPart: CreatePart, eglSurfaceHolder: EGLSurfaceHolder) {
        /****
         * 文字绘制--TextDrawer  （单独绘制）
         */
        mTextDrawEntities.clear()
        // Sentences are laid end to end from the clock value at the start of the part.
        var textStartPts = mPts
        // Text-only parts center their subtitles; parts with media put them at the bottom.
        var gravity = if (dialogPart.mediaItemEntities.isEmpty()){
            DrawUtils.TextGravity.CENTER
        }else {
            DrawUtils.TextGravity.BOTTOM
        }

        // Example with source 0: mPts 5000 and sentence durations 1200 and 800 give the windows
        // [5000, 6200] and [6200, 7000].
        if (dialogPart.subtitleSource == 0) {
            for (sentenceText in dialogPart.sentenceTexts) {
                val sentenceDuration = CreateUtil.getSentenceRealDuration(dialogPart, sentenceText)
                mTextDrawEntities.add(TextDrawEntity(startTimestamp = textStartPts, endTimestamp = (textStartPts + sentenceDuration), text = sentenceText.text, gravity = gravity))
                textStartPts += sentenceDuration
            }

        } else if (dialogPart.subtitleSource == 1) {    //字幕为用户原声
            // With source 1, beginTime and endTime are divided by 1000 and offset by the part
            // start, and blank texts get no window. Example: mPts 5000 and beginTime 1500000 start
            // the text at 6500.
            for (recordVoiceTranslateText in dialogPart.recordVoiceTranslateTexts) {
                if (recordVoiceTranslateText.text.isNotBlank()) {
                    mTextDrawEntities.add(TextDrawEntity(startTimestamp = mPts + recordVoiceTranslateText.beginTime / 1000, endTimestamp = mPts + recordVoiceTranslateText.endTime / 1000, text = recordVoiceTranslateText.text, gravity = gravity))
                }
            }
        }

        // With no subtitles, the shared text drawer is set to null, so drawAndEncode overlays
        // nothing in this part.
        if (mTextDrawEntities.isEmpty()) {
            mTextDrawer = null
        }

        //媒体绘制--VideoDrawer BitmapDrawer
        //初始化drawers
        mFrameDrawEntities.clear()
        // Items are chained back to back. An item whose file is missing is skipped and takes no
        // time, so the items after it start earlier.
        var mediaStartPts = mPts
        for (media in dialogPart.mediaItemEntities) {
            if (File(media.path).exists()) {
                val mediaDuration = CreateUtil.getMediaRealDuration(dialogPart, media)
                mFrameDrawEntities.add(FrameDrawEntity(startTimestamp = mediaStartPts, endTimestamp = (mediaStartPts + mediaDuration), media = media))
                mediaStartPts += mediaDuration
            }
        }

        // Only the text-only branch uses this end; media parts end when their last entity has been
        // drawn.
        val partEndPts = mPts + CreateUtil.calculatePartDuration(dialogPart)
        /**
         * 相隔1/ fps pts 时间进来更新
         */
        while (!canceled) {
            // Text-only part: one frame per ptsDeltaTime step until the clock passes partEndPts.
            if (mFrameDrawEntities.isEmpty()) {
                // Both ends are inclusive and find returns the first match, so at a shared
                // boundary the earlier sentence wins.
                val sentenceTextO = mTextDrawEntities.find {
                    mPts >= it.startTimestamp && mPts <= it.endTimestamp
                }
                // Between sentences a drawer with empty text replaces any drawer still showing
                // text, so gaps render blank.
                if (sentenceTextO == null) {
                    if (mTextDrawer != null && mTextDrawer!!.getDrawText().isNotEmpty()) {
                        mTextDrawer!!.release()
                        mTextDrawer = TextDrawer("", gravity).apply {
                            setWorldSize(mOutputWidth, mOutputHeight)
                            setTextureID(DrawUtils.createTextureId())
                        }
                    } else if (mTextDrawer == null) {
                        mTextDrawer = TextDrawer("", gravity).apply {
                            setWorldSize(mOutputWidth, mOutputHeight)
                            setTextureID(DrawUtils.createTextureId())
                        }
                    }
                } else {
                    // The created flag makes each sentence build its drawer only once, even though
                    // it matches on many frames.
                    if (!sentenceTextO.created) {
                        sentenceTextO.created =true
                        if (mTextDrawer != null) {
                            mTextDrawer!!.release()
                        }
                        mTextDrawer = TextDrawer(sentenceTextO.text, sentenceTextO.gravity).apply {
                            setWorldSize(mOutputWidth, mOutputHeight)
                            setTextureID(DrawUtils.createTextureId())
                        }
                    }
                }
                Log.e("trans", "partEndPts = $partEndPts , pts = $mPts , mTextDrawerIns = $mTextDrawer , text = ${mTextDrawer?.getDrawText()}")
                // The check comes before drawing, so the frame exactly at partEndPts is still
                // drawn. Example: end 2000 with step 40 draws frames 0 to 2000 from a start of 0,
                // which is 51 frames.
                if (mPts > partEndPts) {
                    mTextDrawer?.let {
                        it.release()
                        mTextDrawer = null
                    }
                    break
                }

                if (mTextDrawer != null) {
                    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT or GLES20.GL_DEPTH_BUFFER_BIT)
                    notifyProgress()
                    mTextDrawer!!.draw()
                    eglSurfaceHolder.setTimestamp(mPts * 1000)
                    eglSurfaceHolder.swapBuffers()
                    encodeSurfaceData()
                }
                // The clock advances every iteration, so the loop always reaches partEndPts.
                mPts += ptsDeltaTime

            } else {
                // Picks the first undrawn entity whose start has been reached. Each media branch
                // drives the clock to that entity's end, so the next entity qualifies on the next
                // pass. When none is left, the loop breaks below.
                val drawers = mFrameDrawEntities.find {
                    (it.startTimestamp <= mPts) && !it.created
                }

                drawers?.let {
                    it.created = true
                    val media = it.media

                    // A blank path marks the entity as done without drawing, and the clock is not
                    // moved.
                    if (media.path.isBlank()) {
                        return@let
                    }

                    when {
                        // Decodes into the drawer's SurfaceTexture and emits one output frame per
                        // decoded frame. The source timestamps are only logged.
                        media.isVideo -> {
                            var videoPath = media.path
                            if (media.mAfterTranscodingPath != null) {
                                videoPath = media.mAfterTranscodingPath!!
                            }
                            val videoDrawer = VideoDrawer().apply {
                                setWorldSize(mOutputWidth, mOutputHeight)
                                setScaleType(media.scaleType)
                                setTextureID(OpenGLTools.createTextureIds(1)[0])

                                // Rotation and view size come from the file's metadata, so frames
                                // are drawn upright with their own aspect ratio.
                                setRotation(
                                        Rotation.fromInt(ExifInterfaceCompat.getMediaMetadataOrientation (videoPath))
                                )
                                val mediaMetadataWidthHeight = ExifInterfaceCompat.getMediaMetadataWidthHeight(videoPath)
                                setViewSize(mediaMetadataWidthHeight[0], mediaMetadataWidthHeight[1])
                            }
                            val videoDecoderHelper = VideoDecoderHelper(
                                    videoPath, Surface(videoDrawer.surfaceTexture))
                            videoDecoderHelper.startTime = media.startTime
                            // A non-positive endTime leaves the decoder's own end value in place.
                            if (media.endTime > 0L) {
                                videoDecoderHelper.endTime = media.endTime
                            }

                            val videoCropDuration = media.getMediaDuration()
                            val videoDurationInPart = it.endTimestamp - it.startTimestamp
                            Log.e(TAG, "videoCropDuration = $videoCropDuration , videoDurationInPart =$videoDurationInPart")
                            // Example: a 3000 ms clip in a 5000 ms slot differs by 2000, so it
                            // replays. In a 3800 ms slot it does not, and the loop below repeats
                            // the last frame instead.
                            if (media.fitType == 2 && videoDurationInPart - videoCropDuration > 1000) {//实际裁剪时长和截取的时长相差大于1秒才进行
                                videoDecoderHelper.autoReplay = true
                            }

                            // The step equals ptsDeltaTime, because the output rate drives it and
                            // not the source's rate.
                            val realFps = FPS

                            val ptsDelta = 1000L / realFps

                            LogUtils.d(TAG, "videoFrameRate = $realFps ,  ptsDelta = $ptsDelta videoFrameRate = $realFps")
                            // Example: with step 40 and mPts 3040 after the previous item, the
                            // first video frame is stamped 3000.
                            mPts = Math.max(0L, mPts - ptsDeltaTime)
                            // 每解码一帧回调一次，返回 true 时停止解码
                            videoDecoderHelper.startDecode { videoPts ->
                                Log.e(TAG, "mPts = $mPts , endTimestamp = ${it.endTimestamp} , videoPts = $videoPts , ptsDelta = $ptsDelta  ,thread =${Thread.currentThread().id}")

                                // Returning true stops decoding once the clock passes the entity's
                                // end; until then each decoded frame advances the clock one step.
                                if (mPts <= it.endTimestamp) {
                                    drawAndEncode(ptsDelta, videoDrawer, eglSurfaceHolder)
                                    false
                                } else {
                                    true
                                }
                            }
                            Log.e(TAG, "videoDecoderHelper end deocde , pts = ${mPts} , end = ${it.endTimestamp}")
                            // If decoding ended early, the last decoded frame is repeated until
                            // the clock reaches the end.
                            while (mPts < (it.endTimestamp)) {
                                drawAndEncode(ptsDelta, videoDrawer, eglSurfaceHolder)
                            }

                            videoDrawer.release()
                        }
                        media.isImage -> {
                            // Decodes the whole file once. The same bitmap is drawn on every frame
                            // of the item, with EXIF rotation applied.
                            val sourceBitmap = BitmapFactory.decodeFile(media.path)
                            val bitmapDrawer = BitmapDrawer(sourceBitmap).apply {
                                setViewSize(media.width, media.height)
                                setTextureID(DrawUtils.createTextureId())
                                setScaleType(media.scaleType)
                                setWorldSize(mOutputWidth, mOutputHeight)

                                setRotation(
                                        Rotation.fromInt(ExifInterfaceCompat.getExifOrientation(
                                                media.path)
                                        )
                                )
                            }
                            val drawCount = it.endTimestamp - it.startTimestamp
                            // Used only in the log. Example: 3000 ms at 40 ms per frame gives 75.
                            val total = kotlin.math.ceil(drawCount.toDouble() / ptsDeltaTime).toInt()
                            Log.e(TAG, "imageDuration = $drawCount , drawCount = $total")
                            // Inclusive end: start 0, end 3000 and step 40 draw 76 frames and
                            // leave mPts at 3040.
                            while (mPts <= it.endTimestamp) {
                                drawAndEncode(ptsDeltaTime, bitmapDrawer, eglSurfaceHolder)
                            }
                            bitmapDrawer.release()

                        }
                        // GIF frames are produced in segments by the drawer's decoding side. A
                        // lock with two conditions makes the decoder wait while each decoded
                        // segment is rendered here. The handshake needs the listener to run on a
                        // thread other than this loop.
                        media.isGif -> {
                            Log.e(TAG, "gif ... startTime = ${it.startTimestamp}")
                            val gifBitmapDrawer = GifBitmapDrawer(media.path, (media.fitType == 2) || media.isShortestGif, true).apply {
                                setWorldSize(mOutputWidth, mOutputHeight)
                                setViewSize(media.width, media.height)
                                setScaleType(media.scaleType)
                                setTextureID(DrawUtils.createTextureId())
                            }

                                // Clock step per GIF frame. It starts at 10 and the listener sets
                                // it to segmentEndIndex times 10, so an index of 4 gives 40.
                                val delay = Ref.IntRef().apply { element = 10 }
                                // Length of time to render the current segment, capped at the
                                // entity's length.
                                val nextSegmentStartTime = Ref.LongRef().apply { element = 0 }
                                // Local flag, separate from the thread's cancel field; it is set
                                // when the listener reports no further segment to render.
                                val canceled = Ref.BooleanRef().apply { element = false }
                                val lock = ReentrantLock()
                                val decodeCondition = lock.newCondition()
                                val renderCondition = lock.newCondition()
                                gifBitmapDrawer.setGifFrameListener { segmentStartTime, segmentEndTime, segmentEndIndex ->
                                    delay.element = segmentEndIndex * 10
                                    nextSegmentStartTime.element = Math.min(it.endTimestamp - it.startTimestamp, segmentEndTime)
                                    // A segment that ends within the entity wakes the renderer and
                                    // blocks the decoder until the renderer signals. Otherwise
                                    // rendering is marked finished and the renderer is woken.
                                    if ((segmentEndIndex != -1 && nextSegmentStartTime.element >= segmentEndTime)) {
                                        lock.lock()
                                        try {
                                            decodeCondition.signal()
                                            //停止自动解码
                                            renderCondition.await()
                                        } finally {
                                            lock.unlock()
                                        }
                                    } else {
                                        lock.lock()
                                        try {
                                            canceled.element = true
                                            decodeCondition.signal()
                                        } finally {
                                            lock.unlock()
                                        }
                                    }
                                }

                                // Under the lock, each pass draws frames for nextSegmentStartTime
                                // milliseconds from the current clock, then wakes the decoder and
                                // waits. Before the first callback the value is 0 and the step is
                                // 10, so one frame is drawn.
                                while (mPts <= it.endTimestamp) {
                                    try {
                                        lock.lock()
                                        if (canceled.element) {
                                            break
                                        }
                                        // 显示当前已解码完成的 segment
                                        val nextSegmentEndTime = mPts + nextSegmentStartTime.element
                                        while (mPts <= nextSegmentEndTime) {
                                            drawAndEncode(delay.element.toLong(), gifBitmapDrawer, eglSurfaceHolder)
                                        }

                                        //继续自动解码
                                        renderCondition.signal()
                                        // await releases the lock while waiting, which lets the
                                        // listener take it and signal.
                                        decodeCondition.await()
                                    } finally {
                                        lock.unlock()
                                    }
                                }
                                // Fills the rest of the entity's window with the last GIF frame at
                                // the normal step.
                                while (mPts < it.endTimestamp) {
                                    drawAndEncode(ptsDeltaTime, gifBitmapDrawer, eglSurfaceHolder)
                                }
                                Log.e(TAG, "gifBitmapDrawer.release() mPts = $mPts")
                                gifBitmapDrawer.release()



                        }
                    }//end when
                }//end let
                // No entity is left to draw in this part, so control returns to run().
                if (drawers == null) {
                    break
                }
            }
        }
    }

    /**
     * Integer percent of the total duration; mPts 4500 of 9000 gives 50. The value is not clamped,
     * so overshooting frames can report more than 100.
     */
    private fun notifyProgress() {
        val progress = (mPts * 100 / mAllPartTotalDuration)
        mMuxerEventListener?.onProgress(progress = progress.toInt(), hashCode = this@VideoMuxer.hashCode())
    }

    /**
     * Used on media frames: it swaps in a drawer when a new sentence window opens, and drops the
     * drawer once the last sentence's end has passed. In gaps between sentences the previous text
     * stays visible.
     */
    private fun findCurrentSentenceTextDrawer() {
        val sentenceTextO = mTextDrawEntities.find {
            (mPts >= it.startTimestamp && mPts <= it.endTimestamp && !it.created)
        }
        if (sentenceTextO != null) {
            sentenceTextO.created = true
            mTextDrawer?.release()
            mTextDrawer = TextDrawer(sentenceTextO.text, sentenceTextO.gravity).apply {
                setWorldSize(mOutputWidth, mOutputHeight)
                setTextureID(DrawUtils.createTextureId())
            }
        }

        //最后一句文字显示完成后清除
        if (mTextDrawEntities.isNotEmpty() && sentenceTextO == null && mPts >= mTextDrawEntities[mTextDrawEntities.lastIndex].endTimestamp) {
            mTextDrawer?.run {
                release()
            }
            mTextDrawer = null
        }
    }

    /**
     * 绘制当前帧和字幕，送入编码器后推进 pts
     */
    internal fun drawAndEncode(ptsDelta: Long, frameDrawer: IDrawer, eglHolder: EGLSurfaceHolder) {
        // The order is: clear, update the subtitle, draw the media frame, overlay text, stamp with
        // the current clock, submit, drain, and only then advance. Each frame is therefore stamped
        // with its own start time.
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT or GLES20.GL_DEPTH_BUFFER_BIT)
        findCurrentSentenceTextDrawer()
        notifyProgress()
        frameDrawer.draw()
        mTextDrawer?.draw()
        eglHolder.setTimestamp(mPts * 1000)
        eglHolder.swapBuffers()
        encodeSurfaceData()

        mPts += ptsDelta
        LogUtils.d(TAG, "drawAndEncode pts:$mPts")
    }


    /**
     * Locks on the VideoMuxer instance, so calls from different threads cannot interleave dequeue
     * and release.
     */
    @Synchronized
    private fun encodeSurfaceData() {
        while (true) {

            when (val outIndex = mEncodeCodec.dequeueOutputBuffer(bufferInfo, 1000)) {
                // Nothing is ready within 1000 microseconds, so control returns to drawing.
                MediaCodec.INFO_TRY_AGAIN_LATER -> {
                    break
                }
                // The first format change adds the single track and starts the muxer. Samples can
                // be written only after that.
                MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                    //set format and start muxer!!!!!!!!!!!!!
                    if (mVideoTrackIndex < 0) {
                        val newFormat = mEncodeCodec.outputFormat
                        mVideoTrackIndex = mMediaMuxer.addTrack(newFormat)
                        mMediaMuxer.start()
                        Log.e(TAG, "--------------video track add!!!")
                    }
                }
                MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED -> {
                    mOutputBuffers = mEncodeCodec.outputBuffers
                }
                else -> {
                    if (outIndex >= 0) {
                        Log.e(TAG, "encodeSurfaceData bufferInfo.size = ${bufferInfo.size} bufferInfo.offset = ${bufferInfo.offset} , pts = ${bufferInfo.presentationTimeUs / 1000000} , pts = ${bufferInfo.presentationTimeUs} , flags = ${bufferInfo.flags}")
                        val dataLength = bufferInfo.size
                        // Restricts the buffer to the valid window given by offset and size before
                        // it is handed to the muxer.
                        var outputBuffer = mOutputBuffers[outIndex]

                        outputBuffer.position(bufferInfo.offset)
                        outputBuffer.limit(bufferInfo.offset + dataLength)
                        outputBuffer.position(bufferInfo.offset)
                        // Reads absolute index 4, not one relative to the offset.
                        printH264Info(outputBuffer)
                        // Empty buffers, such as a flag-only end of stream, are not written but
                        // are still released.
                        if (dataLength > 0) {
                            mMediaMuxer.writeSampleData(mVideoTrackIndex, outputBuffer, bufferInfo)
                        }
                        mEncodeCodec.releaseOutputBuffer(outIndex, false)
                        if ((bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                            mEncoderEos = true
                            break
                        }
                    }
                }
            }
        }
    }

    /**
     * Advances mEncodePts by one frame in milliseconds and returns it multiplied by 1000.
     */
    private fun getCustomPts(): Long {
        mEncodePts += (1000 / FPS)//基于上一次pts的差值
        return mEncodePts * 1000
    }

    private var mEncodePts: Long = 0

    private fun printH264Info(outputBuffer: ByteBuffer) {
        // Treats byte 4 as the NAL header after a four-byte start code. Low five bits equal to 5
        // mark an H.264 IDR slice, which is logged as a key frame.
        if ((outputBuffer[4].toInt() and 0x1F) == 5) {
            LogUtils.d(TAG, "H264 关键帧")
        }
    }

    /**
     * One subtitle window on the shared clock, inclusive at both ends; created records that a
     * drawer was built for it.
     */
    private data class TextDrawEntity(val startTimestamp: Long,
                              val endTimestamp: Long,
                              val text: String,
                              val gravity: DrawUtils.TextGravity,
                              var created: Boolean = false) {
        override fun toString(): String {
            return "TextDrawEntity(startTimestamp=$startTimestamp, endTimestamp=$endTimestamp, text='$text', gravity=$gravity, created=$created)"
        }
    }

    /**
     * One media item's window on the shared clock; created marks it as taken by drawPart's media
     * loop.
     */
    internal data class FrameDrawEntity(val startTimestamp: Long,
                                        val endTimestamp: Long,
                                        val media: MediaItemEntity,
                                        var created: Boolean = false)
}

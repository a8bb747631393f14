/*
 * Runs a single MediaCodec decode loop on a worker thread. run() sets up the source, the subclass
 * parameters, the renderer and the codec in that order, then on each pass feeds compressed samples
 * in and pulls decoded frames out. Subclasses supply the extractor, format-specific setup, codec
 * configuration and the render step. The base class handles seeking, pacing frames to wall-clock
 * time, the start/end play range and teardown. Other threads steer the loop by setting shared
 * flags (replay, mSeeking, mIsPause, mIsRunning, mState), which it reads on every pass, and by
 * notifying the monitors mLock and mPauseLock.
 */
package com.cytelix.piaoquanvideoplus.videocreate.codec.decode

import android.media.MediaCodec
import android.media.MediaFormat
import android.util.Log
import com.cytelix.piaoquanvideoplus.util.FileUtils
import com.cytelix.piaoquanvideoplus.util.LogUtils
import com.cytelix.piaoquanvideoplus.util.VideoUitls
import com.cytelix.piaoquanvideoplus.videocreate.codec.extractor.IExtractor
import com.cytelix.piaoquanvideoplus.videocreate.draft.core.startFixVideo
import java.io.File
import java.nio.ByteBuffer

abstract class BaseDecoder(private var mFilePath: String) : IDecoder {
    private val TAG = "BaseDecoder"
    /**
     * The decode loop keeps going while this is true; stop() clears it.
     */
    private var mIsRunning = true
    private val mLock = Object()
    private val mPauseLock = Object()
    protected var mVideoWidth = 0
    protected var mVideoHeight = 0
    private var mStartPos = 0L
    /**
     * Set to the media duration in initParams when it is still 0.
     */
    private var mEndPos = 0L
    private var mExtractor: IExtractor? = null
    private var mReadyForDecode = false
    private var mIsEOS = false
    private var mOutFormat: MediaFormat? = null
    private var mBufferInfo = MediaCodec.BufferInfo()
    /**
     * The loop's phase. START shows one frame and then becomes PAUSE. Any state other than START,
     * DECODING or SEEKING makes the next pass re-seek and continue in DECODING.
     */
    private var mState = DecodeState.STOP
    private var mIsPause = false
    private var mPausedStartTimeMills = 0L
    /**
     * The wall-clock ms at which presentation time 0 would have been shown. -1 means no frame has
     * been anchored since the start or the last seek.
     */
    private var mStartTimeForSync = -1L
    /**
     * When false (set by withoutSync), frames are released without calling render or pacing.
     */
    private var mSyncRender = true
    private var mDuration = 0L
    private var mSeeking = false
    /**
     * Seek target in ms. It replaces startTime in seeks and frame dropping while mSeeking is true.
     */
    private var mSeekTime = 0L
    /**
     * Counts successful file repairs. Once it is above 0, a further codec start failure goes
     * straight to onError.
     */
    private var mReInit = 0
    private var mCodec: MediaCodec? = null
    /**
     * Set by the range and seek setters; it makes the next loop pass call seekAndPlay.
     */
    private var replay = false
    private var prepared = false
    private var startTime = 0L
    /**
     * End of the play range in ms. A value of 0 disables the limit, because the check in run()
     * uses the range 1..current.
     */
    private var endTime = 0L
    private var autoReplay = false

    /**
     * Wall-clock mark used only in the duration-cost log lines.
     */
    private var mStartTime = System.currentTimeMillis()

    private var mOutputBuffers: Array<ByteBuffer>? = null
    /**
     * Codec buffer arrays, indexed by the buffer index that dequeueInputBuffer/dequeueOutputBuffer
     * return.
     */
    private var mInputBuffers: Array<ByteBuffer>? = null

    private var mDecodeListener: DecodeListener? = null

    /**
     * 检查子类参数是否配置好
     */
    abstract fun check(): Boolean

    /**
     * 实例化内容提取器
     */
    abstract fun initExtractor(path: String): IExtractor

    /**
     * 初始化相关参数
     */
    abstract fun initSpecParams(format: MediaFormat)

    /**
     * 配置解码器
     */
    abstract fun configCodec(codec: MediaCodec, format: MediaFormat): Boolean

    /**
     * 初始化渲染器
     */
    abstract fun initRender(): Boolean

    /**
     * 渲染
     */
    abstract fun render(outputBuffer: ByteBuffer?, bufferInfo: MediaCodec.BufferInfo)

    /**
     * 解码结束
     */
    abstract fun doneDecode()

    /**
     * 在线程中运行
     */
    override fun run() {
        // Only a fresh decoder moves from STOP to START, so its first frame is shown as a preview.
        if (mState == DecodeState.STOP) {
            mState = DecodeState.START
        }

        // 解码器初始化
        if (!init()) {
            release()
            return
        }

        try {
            while (mIsRunning) {
                // The thread blocks here until setRunStatus(false) or stop() notifies mPauseLock.
                if (mIsPause) {
                    synchronized(mPauseLock) {
                        while (mIsPause && mIsRunning) {
                            mPauseLock.wait()
                        }
                    }
                }

                // PAUSE (after the preview frame) and FINISH (after the end when autoReplay is on)
                // both land here. They seek back to the target and resume in DECODING, which is
                // how auto-replay loops.
                if (mState != DecodeState.START &&
                    mState != DecodeState.DECODING &&
                    mState != DecodeState.SEEKING
                ) {
                    Log.i(TAG, "进入等待：$mState")
                    seekAndPlay()
                }
                if (replay) {
                    seekAndPlay()
                }
                // Returning inside try still runs the finally block, so doneDecode and release
                // always follow.
                if (!mIsRunning || mState == DecodeState.STOP) {
                    mIsRunning = false
                    return
                }

                // 将资源传递给解码器
                if (!mIsEOS) {
                    mIsEOS = pushBufferToDecoder()
                }

                // 将解码数据传递给渲染器
                val index = pullBufferFromDecoder()
                if (index >= 0) {
                    // Frames before the target time are decoded but released without rendering.
                    // Playback therefore starts at the target rather than wherever the extractor
                    // seek landed.
                    if (getCurTimeStamp() >= (if (mSeeking) mSeekTime else startTime)) {
                        if (mStartTimeForSync == -1L) {
                            // Anchors the clock to the first shown frame. For example, a frame at
                            // 2000 ms shown at wall time 10000 gives an anchor of 8000.
                            mStartTimeForSync = System.currentTimeMillis() - getCurTimeStamp()
                            mDecodeListener?.onSeekComplete()
                        }
                        if (!prepared) {
                            prepared = true
                            mDecodeListener?.onPrepared()
                            Log.e(
                                TAG,
                                "decoder onPrepared... current = ${getCurTimeStamp()} , startTime = ${startTime}"
                            )
                        }
                        // 同步渲染时按时间戳等待
                        if (mSyncRender && mState == DecodeState.DECODING) {
                            sleepRender()
                        }
                        if (mSyncRender) {
                            render(mOutputBuffers!![index], mBufferInfo)
                        }
                        mCodec!!.releaseOutputBuffer(index, true)
                        // After the preview frame the state becomes PAUSE. The next pass then
                        // seeks back and starts continuous decoding.
                        if (mState == DecodeState.START) {
                            mState = DecodeState.PAUSE
                        }
                    } else {
                        Log.e(
                            TAG,
                            "seek moving current time = ${getCurTimeStamp()} , startTime = ${startTime}"
                        )
                        // 未到目标时间的帧直接丢弃
                        mCodec!!.releaseOutputBuffer(index, false)
                        mStartTime = System.currentTimeMillis()
                    }

                    // True only when endTime > 0 and the frame has reached it. For example, with
                    // endTime 5000 a frame at 5033 ends the range.
                    if (endTime in 1..getCurTimeStamp()) {
                        mState = DecodeState.FINISH
                        mSeeking = false
                        Log.i(TAG, "解码至指定位置结束$endTime")
                        Log.e(
                            TAG,
                            "duration cost = ${System.currentTimeMillis() - mStartTime} , real = ${endTime - startTime}"
                        )
                        // Without autoReplay the thread ends through finally. With it, the FINISH
                        // state makes the next pass replay from the target.
                        if (!autoReplay) {
                            return
                        }
                    } else if (mBufferInfo.flags == MediaCodec.BUFFER_FLAG_END_OF_STREAM) {
                        Log.i(TAG, "解码结束")
                        mState = DecodeState.FINISH
                        mSeeking = false
                        Log.e(
                            TAG,
                            "duration cost = ${System.currentTimeMillis() - mStartTime} , real = ${mDuration}"
                        )

                        if (!autoReplay) {
                            return
                        }
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            mDecodeListener?.apply {
                onError(e)
            }
        } finally {
            doneDecode()
            release()
        }
    }

    /**
     * Seeks the extractor to mSeekTime or startTime, converting ms to µs. flush() discards frames
     * queued from before the seek. Resetting the anchor to -1 makes the next shown frame re-anchor
     * the clock and fire onSeekComplete.
     */
    private fun seekAndPlay() {
        val seekResult =
            if (mSeeking) mExtractor!!.seek(mSeekTime * 1000) else mExtractor!!.seek(startTime * 1000)
        Log.e(
            TAG,
            "seekResult = ${seekResult / 1000} , targetStartTime = ${(if (mSeeking) mSeekTime else startTime)}"
        )
        mCodec?.flush()
        mStartTimeForSync = -1L
        mState = DecodeState.DECODING
        // A fresh BufferInfo makes getCurTimeStamp read 0 until the next frame arrives.
        mBufferInfo = MediaCodec.BufferInfo()
        replay = false
        mIsEOS = false
        mStartTime = System.currentTimeMillis()
        mDecodeListener?.onSeekStart()
    }

    /**
     * 初始化解码器
     */
    private fun init(): Boolean {
        // Each step below stops init at its first failure. Only after every step passes does the
        // extractor seek to startTime.
        if (mFilePath.isEmpty() || !File(mFilePath).exists()) {
            Log.w(TAG, "文件路径为空")
            return false
        }

        if (!check()) return false

        mExtractor = initExtractor(mFilePath)
        if (mExtractor == null || mExtractor?.getFormat() == null) {
            Log.w(TAG, "无法解析文件")
            return false
        }
        // 初始化参数
        if (!initParams()) return false


        // 初始化渲染器
        if (!initRender()) return false


        // 初始化解码器
        if (!initCodec()) return false


        // startTime is in ms; the extractor takes µs.
        val seekResult = mExtractor!!.seek(startTime * 1000)
        Log.e(TAG, "seekResult = ${seekResult}")

        return true
    }

    /**
     * 获取视频参数
     */
    private fun initParams(): Boolean {
        try {
            val format = mExtractor!!.getFormat()!!
            // KEY_DURATION is in µs. For example, 12,345,678 µs becomes 12345 ms. A missing key
            // throws, which is reported through onError and makes this return false.
            mDuration =
                format.getLong(MediaFormat.KEY_DURATION) / 1000 // us -> ms

            if (mEndPos == 0L) mEndPos = mDuration

            initSpecParams(mExtractor!!.getFormat()!!)
        } catch (e: Exception) {
            mDecodeListener?.apply {
                onError(e)
            }
            return false
        }
        return true
    }

    /**
     * 初始化解码器
     */
    private fun initCodec(): Boolean {
        try {
            val type = mExtractor!!.getFormat()!!.getString(MediaFormat.KEY_MIME)
            // 根据对应类型的媒体格式来创建解码器
            mCodec = MediaCodec.createDecoderByType(type)
            // 配置解码器
            if (!configCodec(mCodec!!, mExtractor!!.getFormat()!!)) {
                // Blocks the decode thread until goOn or stop calls notifyDecode. start() then
                // runs afterwards.
                waitDecode()
            }
            mCodec!!.start()
            mInputBuffers = mCodec?.getInputBuffers()
            mOutputBuffers = mCodec?.getOutputBuffers()
        } catch (e: Exception) {
            LogUtils.d(TAG, "修复视频 $e $mReInit")
            // On the first failure the file is repaired, and the callback runs synchronously
            // inside reInitCodec. On success, mFilePath is replaced and fixComplete is reported.
            // Every failure path returns false, so this run ends.
            if (mReInit > 0) {
                mDecodeListener?.apply {
                    onError(e)
                }
            } else {
                reInitCodec {
                    if (it.isEmpty() || !File(it).exists()) {
                        mDecodeListener?.apply {
                            onError(e)
                        }
                    } else {
                        mFilePath = it
                        LogUtils.d(
                            TAG,
                            "修复视频 reInitCodec $e $mReInit $it $mDecodeListener $this"
                        )
                        mDecodeListener?.fixComplete(it)
                        mReInit++
                    }
                }
            }
            return false
        }

        return true
    }

    /**
     * Releases the current codec, then rounds width and height up to multiples of 16 (1080 becomes
     * 1088; 720 stays 720). It passes the new path to function when startFixVideo returns 0, and
     * "" otherwise.
     */
    private fun reInitCodec(function: (String) -> Unit) {
        release()
        // If the file is missing, function is never called, so no listener callback follows.
        if (!File(mFilePath).exists()) {
            return
        }
        val videoInfo = VideoUitls.getVideoInfo(mFilePath)
        val width = Integer.parseInt(videoInfo.videoWidth)
        val alignWidth = if (width % 16 > 0) {
            ((width / 16) + 1) * 16
        } else width
        val height = Integer.parseInt(videoInfo.videoHeight)
        val alignHeight = if (height % 16 > 0) {
            ((height / 16) + 1) * 16
        } else height;

        // "clip.mp4" becomes "_fix_clip.mp4"; "clip.mov" becomes "clip.mov_fix_.mp4". Both are
        // placed in the repair folder.
        val newPath =
            FileUtils.getFixVideo() + "/" + ((if (File(mFilePath).name.endsWith(".mp4", true)) {
                "_fix_${File(mFilePath).name}"
            } else "${File(mFilePath).name}_fix_.mp4"))

        mDecodeListener?.startFix()

        if (startFixVideo(videoInfo, mFilePath, newPath, alignWidth, alignHeight) == 0) {
            function(newPath)
        } else {
            function("")
        }
    }


    /**
     * 判断播放的是不是视频流
     */
    private fun isVideo(): Boolean {
        // True for MIME types such as "video/avc". It only gates logging in sleepRender.
        val mime = mExtractor!!.getFormat()!!.getString(MediaFormat.KEY_MIME)
        return mime.contains("video")
    }

    /**
     * 将数据传递给解码器
     */
    private fun pushBufferToDecoder(): Boolean {
        // Waits up to 1000 µs for a free input buffer. When none is free, it returns false and the
        // loop tries again on the next pass.
        var inputBufferIndex = mCodec!!.dequeueInputBuffer(1000)
        var isEndOfStream = false
        if (inputBufferIndex >= 0) {
            val inputBuffer = mInputBuffers!![inputBufferIndex]
            val sampleSize = mExtractor!!.readBuffer(inputBuffer)
            // A negative size from readBuffer means no samples remain, so an empty buffer flagged
            // end-of-stream is queued.
            if (sampleSize < 0) {
                // buffer 中无资源了。向解码器发送结束信号
                mCodec!!.queueInputBuffer(
                    inputBufferIndex,
                    0,
                    0,
                    0,
                    MediaCodec.BUFFER_FLAG_END_OF_STREAM
                )
                // 文件已读完
                isEndOfStream = true
            } else {
                // The presentation time comes from the extractor in µs and ends up in mBufferInfo
                // for the matching output frame.
                mCodec!!.queueInputBuffer(
                    inputBufferIndex,
                    0,
                    sampleSize,
                    mExtractor!!.getCurrentTimestamp(),
                    0
                )
            }
        }
        return isEndOfStream
    }

    /**
     * 将解码好的数据从缓冲区拉取出来
     */
    private fun pullBufferFromDecoder(): Int {
        // Waits up to 1000 µs. A real buffer index is returned; every informational code maps to
        // -1, so the caller skips rendering that pass.
        val index = mCodec!!.dequeueOutputBuffer(mBufferInfo, 1000)
        when (index) {
            MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                // Stored for getOutMediaFormat.
                mOutFormat = mCodec?.outputFormat
                LogUtils.d(TAG, "$mOutFormat")
            }
            MediaCodec.INFO_TRY_AGAIN_LATER -> {
            }
            MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED -> {
                mOutputBuffers = mCodec!!.outputBuffers
            }
            else -> {
                return index
            }
        }
        return -1
    }


    /**
     * Works out the padded plane size [width, sliceHeight] of a 4:2:0 frame whose byte size is
     * stride × sliceHeight × 3 / 2. Cropped dimensions come from the codec's output format.
     * Decoders that are not VideoDecoder get [0, 0].
     */
    fun checkVideo(bufferSize: Int, byteBuffer: ByteBuffer): IntArray {
        if (this is VideoDecoder) {
            val outputFormat = mCodec?.outputFormat
            var width = outputFormat?.getInteger(MediaFormat.KEY_WIDTH);
            LogUtils.d("check-video", "原始 width:$width ")
            val format = outputFormat!!;
            // 裁剪宽度
            if (format.containsKey(MediaFormat.KEY_CROP_LEFT)
                && format.containsKey(MediaFormat.KEY_CROP_RIGHT)
            ) {
                // Crop bounds are inclusive. For example, left 0 and right 1919 give 1920.
                width = format.getInteger(MediaFormat.KEY_CROP_RIGHT) + 1 - format.getInteger(
                    MediaFormat.KEY_CROP_LEFT
                );

            }
            var height = format.getInteger(MediaFormat.KEY_HEIGHT);
            LogUtils.d("check-video", "原始 height:$height ")
            // 裁剪高度
            if (format.containsKey(MediaFormat.KEY_CROP_TOP)
                && format.containsKey(MediaFormat.KEY_CROP_BOTTOM)
            ) {
                height = format.getInteger(MediaFormat.KEY_CROP_BOTTOM) + 1 - format.getInteger(
                    MediaFormat.KEY_CROP_TOP
                )
            }
            var stride = format.getInteger("stride");
            var sliceHeight = format.getInteger("slice-height");
            var alignWidth = width!!
            // 处理字节对齐：未给出 slice-height 时按缓冲区大小推算
            if (sliceHeight == 0) {
                if (stride == 0) {
                    var i = 16
                    loop@ while (i <= 128) {
                        var j = 16
                        while (j <= i) {
                            stride = ((alignWidth - 1) / i + 1) * i
                            sliceHeight = ((height - 1) / j + 1) * j
                            if ((stride * sliceHeight * 3) / 2 == bufferSize) {
                                break@loop
                            }
                            j = j shl 1
                        }
                        i = i shl 1
                    }
                } else {
                    var i = 16
                    while (i <= 128) {
                        sliceHeight = ((height - 1) / i + 1) * i

                        if (((stride * sliceHeight * 3) / 2) == bufferSize) {
                            break
                        }
                        i = i shl 1
                    }
                }
                // If no alignment matched, the code falls back to the unpadded width and height.
                if (((stride * sliceHeight * 3) / 2) != bufferSize) {
                    stride = alignWidth
                    sliceHeight = height
                }
            }
            // If the unpadded size already fills the buffer, no row padding exists. Otherwise the
            // width is taken from the stride; for example, 1920×1080 in a 1920×1088 buffer keeps
            // width 1920 and uses slice height 1088.
            if (((alignWidth * height * 3) / 2) == bufferSize) {
                sliceHeight = height
            } else {
                alignWidth = stride
            }
            LogUtils.d(
                "check-video",
                "width:$mVideoWidth videoHeight:$mVideoHeight 字节对齐 alignWidth:$alignWidth 字节对齐 alignHeight:$sliceHeight"
            )
            return intArrayOf(alignWidth, sliceHeight)
        }
        return intArrayOf(0, 0);
    }

    /**
     * Copies min(h, sh) rows of sw bytes each. Source row i starts at i*w + y and goes to
     * destination row i*sw, trimming a plane w bytes wide down to sw.
     */
    private fun yuvCopy(const: ByteArray, y: Int, w: Int, h: Int, dst: ByteArray, sw: Int, sh: Int) {
        var t: Int
        for (i in 0 until h) {
            if (i < sh) {
                t = i * w
                System.arraycopy(const, t + y, dst, i * sw, sw)
            }
        }
    }

    /**
     * 同步渲染
     */
    private fun sleepRender() {
        // The sleep time is the frame's pts minus the wall time elapsed since the anchor. For
        // example, with 2500 ms elapsed and a frame at 2533 ms it sleeps 33 ms; late frames do not
        // sleep. A duration of 0 would make the progress division throw, which run() reports
        // through onError.
        val curTimePts = System.currentTimeMillis() - mStartTimeForSync
        val curTime = getCurTimeStamp()
        val sleepTime = (curTime - curTimePts)
        val progress = curTime * 100 / (getDuration())
        if (isVideo()) {
            Log.e(
                TAG,
                "curTimePts = ${curTimePts}  ,  curTime = ${curTime}  , sleepTime = ${sleepTime} , progress = ${progress}"
            )
        }
        mDecodeListener?.onProgress(progress.toInt())
        if (sleepTime > 0) {
            try {
                Thread.sleep(sleepTime)
            } catch (e: Exception) {
                // 该异常不需要处理
                Log.e(TAG, "sleep interrupted")
            }
        }
    }

    /**
     * 释放解码器
     */
    private fun release() {
        // Marks the state STOP and stops the extractor and codec. Any exception during teardown is
        // swallowed.
        try {
            Log.i(TAG, "解码停止，释放解码器")
            mState = DecodeState.STOP
            mIsEOS = false
            mExtractor?.stop()
            mCodec?.stop()
            mCodec?.release()
        } catch (e : Exception) {

        }
    }

    /**
     * 阻塞等待，直到被 notifyDecode 唤醒
     */
    private fun waitDecode() {
        // Holds mLock until notifyDecode wakes it.
        try {
            synchronized(mLock) {
                (mLock as java.lang.Object).wait()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * 通知解码线程继续运行
     */
    protected fun notifyDecode() {
        // Wakes a thread blocked in waitDecode.
        synchronized(mLock) {
            (mLock as java.lang.Object).notifyAll()
        }
    }

    /********************************实现IDecoder接口************************************/
    override fun pause() {
        mState = DecodeState.DECODING
    }

    /**
     * Releases a thread blocked in waitDecode during initCodec.
     */
    override fun goOn() {
        mState = DecodeState.DECODING
        notifyDecode()
    }

    override fun seekTo(pos: Long): Long {
        return 0
    }

    override fun seekAndPlay(pos: Long): Long {
        return 0
    }

    /**
     * Wakes both monitors, so a thread blocked in waitDecode or in the pause wait sees mIsRunning
     * false. The loop then returns at its running check.
     */
    override fun stop() {
        mState = DecodeState.STOP
        mIsRunning = false
        notifyDecode()
        synchronized(mPauseLock) {
            (mPauseLock as java.lang.Object).notifyAll()
        }
    }

    override fun isDecoding(): Boolean {
        return mState == DecodeState.DECODING
    }

    override fun isSeeking(): Boolean {
        return mState == DecodeState.SEEKING
    }

    override fun isStop(): Boolean {
        return mState == DecodeState.STOP
    }

    override fun getWidth(): Int {
        return mVideoWidth
    }

    override fun getHeight(): Int {
        return mVideoHeight
    }

    override fun getDuration(): Long {
        return mDuration
    }

    /**
     * Reads the shared mBufferInfo, so it reflects the last dequeued frame and reads 0 right after
     * a seek.
     */
    override fun getCurTimeStamp(): Long {
        return mBufferInfo.presentationTimeUs / 1000
    }

    override fun getMediaFormat(): MediaFormat? {
        return mExtractor?.getFormat()
    }

    override fun getTrack(): Int {
        return 0
    }

    override fun getFilePath(): String {
        return mFilePath
    }

    override fun getRotationAngle(): Int {
        return 0
    }


    /********************************对外方法区***************************************/
    override fun withoutSync(): IDecoder {
        mSyncRender = false
        return this
    }

    /**
     * Hook for subclasses, called before the play range changes.
     */
    open fun resetPlayRangeTime() {}

    /**
     * The value is in ms. Setting replay makes the loop seek to it on its next pass.
     */
    fun setStartTime(startTime: Long) {
        resetPlayRangeTime()
        replay = true
        this.startTime = startTime
    }

    /**
     * 0 disables the end limit. Setting replay re-seeks to the current target.
     */
    fun setEndTime(endTime: Long) {
        resetPlayRangeTime()
        replay = true
        this.endTime = endTime
    }


    fun setPlayListener(playListener: DecodeListener?) {
        mDecodeListener = playListener
    }

    fun setAutoReplay(autoReplay: Boolean) {
        this.autoReplay = autoReplay
    }

    /**
     * The value is in ms. It takes priority over startTime until reaching the end clears mSeeking.
     */
    fun setCurrentTime(currentTime: Long) {
        mSeekTime = currentTime
        mSeeking = true
        replay = true
    }

    fun getOutMediaFormat(): MediaFormat? {
        return mOutFormat
    }

    /**
     * Callbacks are invoked from the decode thread inside run() and its helpers. startFix has an
     * empty default body.
     */
    interface DecodeListener {
        fun startFix() {}

        fun fixComplete(newPath: String)

        fun onPrepared()

        fun onSeekStart()

        fun onSeekComplete()

        fun onProgress(progress: Int)

        fun onError(e: Exception)
    }

    /**
     * Pausing records the time, and the loop blocks at the top of its next pass. Resuming wakes it
     * and moves the anchor forward by the paused span so frames are not treated as late. For
     * example, a pause from 20000 to 23000 adds 3000 ms.
     */
    fun setRunStatus(pause: Boolean) {
        mIsPause = pause
        if (!mIsPause) {
            // 唤醒线程
            synchronized(mPauseLock) {
                (mPauseLock as java.lang.Object).notifyAll()
                // 修正音视频同步
                val now = System.currentTimeMillis()
                val pauseDuration = now - mPausedStartTimeMills
                if (mStartTimeForSync != -1L) {
                    mStartTimeForSync += pauseDuration
                }
            }
        } else {
            mPausedStartTimeMills = System.currentTimeMillis()
        }
    }

    /**
     * Becomes true once the first frame at or after the target time has been handled.
     */
    fun isPrepared(): Boolean {
        return prepared
    }
}

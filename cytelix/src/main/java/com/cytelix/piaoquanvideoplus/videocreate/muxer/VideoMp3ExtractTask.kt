/*
 * Extracts the audio of one media item into an AAC track inside an MPEG-4 container whose temp
 * file name ends in ".mp3", and returns that path paired with the part's start timestamp. call()
 * decodes the selected audio track with MediaCodec, trims it to the item's start/end window,
 * repeats it for fitType 2, restamps each PCM frame onto the part's timeline and passes it to
 * encodeAudio, which drains the AAC encoder into the muxer. If decoding stalls or throws, both
 * codecs are released and fixAudio rebuilds the audio with FFmpeg commands: clipAudio, then
 * generateVideo, then generateAudio. Every createTempMp3File call overwrites outputPath, so the
 * steps share that field. An empty result path means no audio was produced.
 */
package com.cytelix.piaoquanvideoplus.videocreate.muxer

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import android.text.TextUtils
import android.util.Log

import com.arthenica.mobileffmpeg.FFmpeg
import com.cytelix.piaoquanvideoplus.bean.AVCmdList
import com.cytelix.piaoquanvideoplus.util.AudioUtils
import com.cytelix.piaoquanvideoplus.util.FileUtils
import com.cytelix.piaoquanvideoplus.util.LogUtils
import com.cytelix.piaoquanvideoplus.util.Utils
import com.cytelix.piaoquanvideoplus.util.VideoUitls
import com.cytelix.piaoquanvideoplus.videocreate.CreatePart
import com.cytelix.piaoquanvideoplus.videocreate.bean.MediaItemEntity
import com.cytelix.piaoquanvideoplus.videocreate.media.MediaCodecSupport
import com.cytelix.piaoquanvideoplus.videocreate.muxer.ffmpeg.openFFmpegLog
import com.cytelix.piaoquanvideoplus.videocreate.muxer.ffmpeg.closeFFmpegLog
import com.cytelix.piaoquanvideoplus.videocreate.util.CreateUtil

import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.util.Arrays
import java.util.concurrent.Callable

class VideoMp3ExtractTask(private val createPart: CreatePart, private val mediaItemEntity: MediaItemEntity, private val partStartTimestamp: Long) : Callable<VideoMp3ExtractTask.VideoMp3Result> {

    private val TAG = "VideoMp3"
    /**
     * Holds the newest temp path; the muxer writes to the first value, and each fallback step
     * replaces it.
     */
    private var outputPath = ""
    /**
     * Stays -1 until the encoder first reports its output format, so the muxer track is added and
     * started only once.
     */
    private var audioTrackIndex = -1
    private lateinit var mDecodeCodec: MediaCodec
    private lateinit var mDecodeInputBuffer: Array<ByteBuffer>
    private lateinit var mDecodeOutputBuffer: Array<ByteBuffer>
    private lateinit var mEncodeCodec: MediaCodec
    private lateinit var mEncodeInputBuffer: Array<ByteBuffer>
    private lateinit var mEncodeOutputBuffer: Array<ByteBuffer>
    /**
     * Counter used by getCustomPts; call() resets it to zero at the start of every run.
     */
    private var mEncodePts: Long = 0
    /**
     * When true, call() stops after setting up both codecs and returns the FFmpeg result from
     * fixAudio.
     */
    private var isFFmpegCmd = false
    private val muxer: MediaMuxer
    /**
     * Starts true so the first loop pass seeks to the trim start before any sample is read.
     */
    private var isReplay = true
    /**
     * Bitrate of 65536 bps used when the source format has no KEY_BIT_RATE.
     */
    private val mDefaultMaxBps = 64 * 1024
    /**
     * Timeout in microseconds (1 ms) for the dequeue calls on both codecs.
     */
    internal val TIMEOUT_USEC = 1000L

    init {
        // The muxer opens a fresh temp path at construction, before call() runs, so the output
        // file exists even when call() later returns an empty path.
        muxer = MediaMuxer(createTempMp3File(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
    }

    /**
     * Builds "<mp3 output dir>/<System.nanoTime()>.<format>", for example ".../5000.mp4" for
     * format "mp4", and stores it in outputPath before returning it.
     */
    private fun createTempMp3File(format: String = "mp3"): String {
        outputPath = FileUtils.getCreateVideoMp3OutputDir() +
                File.separator + System.nanoTime().toString() + "." + format
        return outputPath
    }

    /**
     * Ordering by startTimestamp lets a sorted collection of results follow the part timeline;
     * equal timestamps compare as 0.
     */
    data class VideoMp3Result(val startTimestamp: Long, val path: String) : Comparable<VideoMp3Result> {
        init {
            LogUtils.d(LogUtils.TAG, "输出的音频：" + toString())
        }

        override fun compareTo(v2: VideoMp3Result): Int {
            if (startTimestamp < v2.startTimestamp) {
                return -1
            } else if (startTimestamp > v2.startTimestamp) {
                return 1
            }
            return 0
        }
    }

    @Throws(IOException::class)
    override fun call(): VideoMp3Result {
        mEncodePts = 0L
        var videoPath = mediaItemEntity.path
        val videoExtractor = MediaExtractor()
        val tempVideoPath = mediaItemEntity.mAfterTranscodingPath
        // A transcoded copy, when present, is read instead of the original file.
        if (tempVideoPath != null) { videoPath = tempVideoPath }
        videoExtractor.setDataSource(videoPath)
        var audioFormat: MediaFormat? = null
        // Selects every audio track, but only the format of the last audio track is kept for
        // decoder and encoder setup.
        for (i in 0 until videoExtractor.trackCount) {
            val videoFormat = videoExtractor.getTrackFormat(i)
            val mime = videoFormat.getString(MediaFormat.KEY_MIME) ?: ""
            if (mime.startsWith("audio")) {
                videoExtractor.selectTrack(i)
                audioFormat = videoFormat
            }
        }
        // A source with no audio track yields an empty path and starts no codec.
        if (audioFormat == null) {
            return VideoMp3Result(partStartTimestamp, "")
        }
        val mime = audioFormat.getString(MediaFormat.KEY_MIME)!!

        // 设置编码音频的相关参数
        val aSampleRate = audioFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE)
        var aBitRate = mDefaultMaxBps
        try {
            aBitRate = audioFormat.getInteger(MediaFormat.KEY_BIT_RATE)
        } catch (e: Exception) {
            LogUtils.e(TAG, "audioFormat.getInteger(MediaFormat.KEY_BIT_RATE) " + e.message +" "+ aBitRate)
        }

        val aChannelCount = audioFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
        LogUtils.e(TAG, "设置decoder的音频格式是：" + mime + " , sampleRate = " + aSampleRate + " , bitRate = " + aBitRate + " , channelCount = " + aChannelCount + " , videoPath = " + videoPath)
        mDecodeCodec = MediaCodec.createDecoderByType(mime)
        mDecodeCodec.configure(audioFormat, null, null, 0)
        mDecodeCodec.start()
        mDecodeInputBuffer = mDecodeCodec.inputBuffers
        mDecodeOutputBuffer = mDecodeCodec.outputBuffers
        // The encoder's KEY_MAX_INPUT_SIZE is set to five times this minimum 16-bit PCM buffer
        // size.
        val audioMinBufferSize: Int = AudioRecord.getMinBufferSize(aSampleRate, aChannelCount, AudioFormat.ENCODING_PCM_16BIT)
        try {
            // The encoder is created only when MediaCodecSupport.isSupport reports AAC support; a
            // failure is logged and leaves it uninitialized.
            if (MediaCodecSupport.isSupport(MediaCodecSupport.AAC_MIME) != null) {
                mEncodeCodec = MediaCodec.createEncoderByType(MediaCodecSupport.AAC_MIME)
            }
        } catch (e: Exception) {
            e.message?.let { LogUtils.d(TAG, it) }
        }

        // Without an encoder the decoder, already started, is released and no audio is returned.
        if (!::mEncodeCodec.isInitialized) {
            mDecodeCodec.release()
            return VideoMp3Result(partStartTimestamp, "")
        }
        val audioFormatEncoder = MediaFormat.createAudioFormat(MediaCodecSupport.AAC_MIME, aSampleRate, aChannelCount)
        audioFormatEncoder.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
        audioFormatEncoder.setInteger(MediaFormat.KEY_BIT_RATE, aBitRate)
        audioFormatEncoder.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, audioMinBufferSize * 5)
        mEncodeCodec.configure(audioFormatEncoder, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
        mEncodeCodec.start()

        mEncodeInputBuffer = mEncodeCodec.inputBuffers
        mEncodeOutputBuffer = mEncodeCodec.outputBuffers

        // Target length of the part in microseconds; with fitType 2 the source repeats until this
        // is reached.
        val duration: Long = CreateUtil.getMediaRealDuration(createPart, mediaItemEntity) * 1000L
        val seekStart = mediaItemEntity.startTime * 1000
        // The trim end falls back to the item's full duration when endTime is not positive.
        val seekEndTimestamp: Long = (if (mediaItemEntity.endTime > 0) mediaItemEntity.endTime else mediaItemEntity.duration) * 1000
        // Length of one source pass, used to offset timestamps on each repeat.
        val videoDuration = mediaItemEntity.getMediaDuration() * 1000L
        if (isFFmpegCmd){
            return fixAudio()
        }
        var lastPlayPtsOffset = 0L
        var decodeErrorCount = 1
        var loopCount = 0
        // Each pass queues at most one compressed sample and takes at most one decoded frame, so
        // decoder output lags input by a few packets.
        LOOP@ while (true) {
            if(isReplay){
                // Seeks to the sync frame at or before the trim start and flushes the decoder to
                // drop frames from the previous pass. For a 10 s source, the third pass has offset
                // 2 × 10,000,000 = 20,000,000 µs.
                videoExtractor.seekTo(seekStart, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
                val seekResultTime = videoExtractor.sampleTime
                mDecodeCodec.flush()
                isReplay = false
                loopCount++
                lastPlayPtsOffset = videoDuration * (loopCount - 1)
                Log.e(TAG, "loop replay loopCount = " + (loopCount - 1) + " seekResultTime = " + seekResultTime + " , videoDuration =" +videoDuration + " ,lastPlayPtsOffset =" + lastPlayPtsOffset+ " ")
            }

            val inputIndex: Int = mDecodeCodec.dequeueInputBuffer(TIMEOUT_USEC)

            // decodeErrorCount starts at 1, rises on every failed input dequeue and is never
            // reset, so the FFmpeg fallback starts once it passes 1000.
            if (decodeErrorCount > 1000) {
                return fixAudioDecode()
            }
            if (inputIndex < 0) {
                decodeErrorCount++
                LogUtils.d(TAG, "解码失败次数：${decodeErrorCount}")
                continue
            }
            val inputBuffer = mDecodeInputBuffer[inputIndex]
            inputBuffer.clear()

            val sampleTime = videoExtractor.sampleTime
            // readSampleData returns a negative size at end of stream, which takes the else
            // branch.
            val sampleSize = videoExtractor.readSampleData(inputBuffer, 0)
            if (sampleSize > 0) {
                try {
                    mDecodeCodec.queueInputBuffer(inputIndex, 0, sampleSize, sampleTime, 0)
                } catch (e: Exception) {
                    e.printStackTrace()
                    LogUtils.e(TAG, "queueInputBuffer error:$e input:")
                    return fixAudioDecode()
                }
                videoExtractor.advance()
            } else {
                Log.e(TAG, "encode audio end")
                // End of stream repeats while the played passes are shorter than the target. For a
                // 4 s source and a 10 s target: 4 < 10 repeats, 8 < 10 repeats, 12 is not less
                // than 10, so the loop stops.
                if (mediaItemEntity.fitType == 2 && (videoDuration * loopCount) < duration) {
                    isReplay = true
                    continue
                } else {
                    // Releasing the muxer finishes the output file; both codecs are released after
                    // the loop.
                    muxer.release()
                    LogUtils.d(TAG, " done ~~~~~~~~~$outputPath")
                    break@LOOP
                }
            }

            val audioBufferInfo = MediaCodec.BufferInfo()
            var outputIndex = mDecodeCodec.dequeueOutputBuffer(audioBufferInfo, 1000)
            if (outputIndex < 0) {
                // On older API levels the output buffer array may be replaced and must be fetched
                // again.
                if (outputIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    mDecodeOutputBuffer = mDecodeCodec.outputBuffers
                }
                continue
            }
            // Trimming and stamping use the decoded frame's own time, which lags the packet just
            // queued.
            val outputTime = audioBufferInfo.presentationTimeUs
            // Frames before the trim start are dropped. A frame past the trim end either starts a
            // new pass for fitType 2 or ends extraction.
            if (seekStart > outputTime || seekEndTimestamp < outputTime) {
                if (outputTime < seekStart) {
                    Log.e(TAG, "pts = " + outputTime + " , seekStart = " + seekStart)
                    mDecodeCodec.releaseOutputBuffer(outputIndex, false)
                } else if (outputTime > seekEndTimestamp) {
                    Log.e(TAG, "pts = " + outputTime + " , seekEndTimestamp = " + seekEndTimestamp)
                    if(mediaItemEntity.fitType == 2){
                        isReplay = true
                        continue
                    }
                    muxer.release()
                    LogUtils.d(TAG, " done ~~~~~~~~~$outputPath")
                    break@LOOP
                }
                continue
            }

            // 解码后的帧数据
            val realPresentationTimeUs: Long = lastPlayPtsOffset + (outputTime - seekStart)
            // The first frame stamped past the target duration ends extraction.
            if (realPresentationTimeUs <= duration) {
                // The decoded bytes are copied out first, so the codec buffer can be returned
                // after encoding.
                val temp = ByteArray(audioBufferInfo.size)
                val decodeOutputBuffer = mDecodeOutputBuffer[outputIndex]
                decodeOutputBuffer.position(audioBufferInfo.offset)
                decodeOutputBuffer.limit(audioBufferInfo.offset + audioBufferInfo.size)
                decodeOutputBuffer.get(temp)
                // 对解码出来的数据进行编码
                try {
                    // Any encoder exception abandons the MediaCodec result and switches to the
                    // FFmpeg rebuild.
                    encodeAudio(temp, realPresentationTimeUs)
                    mDecodeCodec.releaseOutputBuffer(outputIndex, false)
                } catch (e: Exception) {
                    e.message?.let { LogUtils.e(TAG, it) }
                    return fixAudioDecode()
                }
            } else {
                Log.e(TAG, "encodeData break == realPresentationTimeUs = $realPresentationTimeUs , duration = ${duration}")
                // 释放buff
                muxer.release()
                LogUtils.d(TAG, " done ~~~~~~~~~$outputPath")
                break@LOOP
            }
        }

        mDecodeCodec.release()
        mEncodeCodec.release()
        return VideoMp3Result(partStartTimestamp, outputPath)
    }


    /**
     * 处理优化音频长度
     */
    fun fixAudio(): VideoMp3Result{
        // Converts the millisecond length to whole seconds by truncation, so 12,800 becomes 12 for
        // the FFmpeg -t option.
        val durationFinal = CreateUtil.getMediaRealDuration(createPart, mediaItemEntity) / 1000
        openFFmpegLog()
        // Each step receives the previous step's path; an empty path from an earlier step makes
        // generateAudio return an empty path.
        val clipAudioPath = clipAudio(0)
        LogUtils.d(TAG, "修复音频---clipAudio-- $clipAudioPath")
        val videoPath= generateVideo(durationFinal, 0)
        LogUtils.d(TAG, "修复音频---genDefaultVideo-${durationFinal}- $videoPath")
        val audioPath= generateAudio(videoPath, clipAudioPath, durationFinal, 0)
        LogUtils.d(TAG, "修复音频---getLoopAudio-${durationFinal}- $audioPath")
        // The FFmpeg log is closed here only on failure.
        return if (!TextUtils.isEmpty(audioPath) && File(audioPath).exists()){
            VideoMp3Result(partStartTimestamp, audioPath)
        } else {
            closeFFmpegLog()
            VideoMp3Result(partStartTimestamp, "")
        }
    }

    /**
     * 调用命令行方式，生成指定时长的黑屏静音视频
     *
     *     -f lavfi 指定由 FFmpeg 提供的虚拟输入设备（libavfilter）
     *     -i color=size=100x100:rate=1:color=black 创建黑屏视频
     *     -i anullsrc=channel_layout=stereo:sample_rate=44100 创建静音音轨
     *     -t 时长
     */
    private fun generateVideo(duration: Int, reCount: Int): String {
        // reCount values 0 through 3 are allowed, so a run gets at most four attempts.
        if (reCount > 3){
            return ""
          }
        val tempPath = createTempMp3File("mp4")
        // Produces a black 100x100 video at 1 fps with a silent stereo 44.1 kHz track, lasting
        // duration seconds, in an mp4 temp file.
        val generateVideo = FFmpeg.execute("-f lavfi -i color=size=100x100:rate=1:color=black -f lavfi -i anullsrc=channel_layout=stereo:sample_rate=44100 -t " + duration +
                " " + tempPath)
        LogUtils.d(TAG, "generateVideo 修复音频 $generateVideo")
        return if(generateVideo == FFmpeg.RETURN_CODE_SUCCESS){
            tempPath
        }else if (generateVideo == 255){
            generateVideo(duration, reCount+1)
        }else{
            ""
        }
    }

    /**
     * 调用命令行方式，将指定的音频循环到指定时长
     */
    private fun generateAudio(videoPath: String, addAudio: String, duration: Int, reCount: Int): String {
        if (reCount > 3){
            return ""
        }
        // Both the timing video and the clip must exist on disk; otherwise the result is empty.
        if(!TextUtils.isEmpty(videoPath) && File(videoPath).exists()){
            if(!TextUtils.isEmpty(addAudio) && File(addAudio).exists()){
                val outputPath = createTempMp3File()
                // -an keeps no audio from the video input. -stream_loop -1 repeats the clip
                // without end, -vn drops video, -t cuts the output to duration seconds, and -y
                // overwrites the output file.
                val loopAudio = FFmpeg.execute("-an -i " + videoPath + " -stream_loop -1 -i " +
                        addAudio + " -vn -t " + duration + " -y " + outputPath)
                return if(loopAudio == FFmpeg.RETURN_CODE_SUCCESS){
                    LogUtils.d(TAG, "generateAudio 修复音频 $loopAudio $duration 音频时长${VideoUitls.getDuration(outputPath)/1000000} $outputPath")
                    // Allows one second of shortfall. With a 12 s target, a 10 s result is retried
                    // (11 < 12), while an 11 s result is accepted.
                    if(VideoUitls.getDuration(outputPath)/1000000 + 1 < duration){ // 生成的音频时长有异常，再次修复
                        generateAudio(videoPath, addAudio, duration, reCount+1)
                    }else{
                        outputPath
                    }
                } else if(loopAudio == 255){
                    generateAudio(videoPath, addAudio, duration,  reCount+1)
                }else{
                    ""
                }
            }
        }
        // Reached when either input file is missing.
        return ""
    }

    /**
     * 调用命令行方式，修复多余出来的音频
     */
    fun clipAudio(reCount: Int): String {
        if (reCount > 3){
            return ""
        }
        // Reads the length of the original path, not the transcoded one, and converts it to whole
        // seconds.
        val durationFinal = VideoUitls.getDuration(mediaItemEntity.path) / 1000000
        val startTime = mediaItemEntity.startTime / 1000.0f
        var endTime = mediaItemEntity.endTime / 1000.0f
        // An endTime of zero means the clip runs to the end of the file.
        if (endTime == 0f) {
            endTime = durationFinal.toFloat()
        }
        val durationRealShow = durationFinal.toFloat()
        // Limits the window to the file length. A 3 s start, a 20 s end and a 15 s file give an
        // end of 18 s.
        if (endTime - startTime > durationRealShow) {
            endTime = startTime + durationRealShow
        }

        // Truncates the start to whole seconds before converting back to milliseconds, so 2.7 s
        // becomes 2000 ms.
        val startTimestamp = startTime.toLong() * 1000
        LogUtils.d(TAG, "VideoMp3Result----- ${mediaItemEntity.toString()} ${Utils.toDataFormat(startTimestamp)}" +
                " ${Utils.toDataFormat(endTime.toLong() * 1000)}")
        val ffmpegCmd = AVCmdList()
        // Deletes or recreates the file at the current outputPath before a new path replaces it.
        FileUtils.deleteOldFileAndCreateFile(outputPath)
        val clipOutputPath = createTempMp3File()
        // -ss and -t placed before -i act as input options, -accurate_seek asks for an exact cut
        // at that point, and libmp3lame encodes the clip as MP3.
        ffmpegCmd.append("-ss").append(Utils.toDataFormat(startTimestamp))
            .append("-t").append(endTime - startTime)
            .append("-accurate_seek")
            .append("-i").append(mediaItemEntity.path)
            .append("-vn")
            .append("-c:a").append("libmp3lame")
            .append(clipOutputPath)

        val rc = FFmpeg.execute(ffmpegCmd.toTypedArray())
        LogUtils.d(TAG, "clipAudio 修复音频 ${rc}   ${Arrays.toString(ffmpegCmd.toTypedArray())}")
        return if(rc == FFmpeg.RETURN_CODE_SUCCESS){
            clipOutputPath
        } else if(rc == 255){
            clipAudio(reCount + 1)
        }else{
            ""
        }
    }

    /**
     * Both codecs are released before the FFmpeg rebuild, which does not use them.
     */
    private fun fixAudioDecode(): VideoMp3Result {
       mDecodeCodec.release()
       mEncodeCodec.release()
       return fixAudio()
    }

    /**
     * Each call applies the volume change, queues the chunk if an encoder input buffer is free
     * within 1 ms, then drains every ready output into the muxer. If no input buffer was free, the
     * encoder output is drained and the call repeats itself with the same chunk.
     */
    private tailrec fun encodeAudio(temp: ByteArray, presentationTimeUs: Long){
        val pcmChunk: ByteArray = changePcmVoluem(temp)
        // An empty chunk after the volume change is skipped without touching the encoder.
        if (pcmChunk.isEmpty()) {
            return
        }
        // An exception while dequeuing drops this chunk; decoding goes on.
        val inputIndex = try {
            mEncodeCodec.dequeueInputBuffer(TIMEOUT_USEC)
        } catch (e: Exception) {
            LogUtils.d(TAG,"dequeueInputBuffer dequeueInputBuffer:${e.message}")
            return
        }
        // If no encoder input buffer frees up within 1 ms, the encoder output is drained and the
        // chunk is offered again.
        if (inputIndex >= 0) {
            val encodeInputBuffer = mEncodeInputBuffer[inputIndex]
            encodeInputBuffer.clear()
            encodeInputBuffer.put(pcmChunk)
            mEncodeCodec.queueInputBuffer(inputIndex, 0, pcmChunk.size, presentationTimeUs, 0)
        }

        val audioBufferInfo = MediaCodec.BufferInfo()
        LOOP@ while (true) {
            // 获取输出Buff下标
            val outputIndex = mEncodeCodec.dequeueOutputBuffer(audioBufferInfo, 0)
            // Drains with a zero timeout until the encoder has nothing ready.
            when (outputIndex) {
                MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED -> {
                    mEncodeOutputBuffer = mEncodeCodec.outputBuffers
                }
                MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                    // The track is added on the first format change, and the muxer is started
                    // before writeSampleData is called.
                    if (audioTrackIndex < 0) {
                        val audioFormat: MediaFormat = mEncodeCodec.outputFormat
                        audioTrackIndex = muxer.addTrack(audioFormat)
                        muxer.start()
                    }
                }
                MediaCodec.INFO_TRY_AGAIN_LATER -> {
                    if (inputIndex < 0) return encodeAudio(temp, presentationTimeUs)
                    return
                }
                else -> {
                    // Other negative status codes are ignored, and draining continues.
                    if (outputIndex < 0) {
                        continue@LOOP
                    }
                    val outputBuffer: ByteBuffer = mEncodeOutputBuffer[outputIndex]
                    val outPutSize = audioBufferInfo.size
                    outputBuffer.position(audioBufferInfo.offset)
                    outputBuffer.limit(audioBufferInfo.offset + outPutSize)
                    // Samples keep the encoder's presentation times, which come from the restamped
                    // input.
                    muxer.writeSampleData(audioTrackIndex, outputBuffer, audioBufferInfo)
                    mEncodeCodec.releaseOutputBuffer(outputIndex, false)
                }
            }
        }
    }



    /**
     * A negative volume leaves the PCM unchanged; otherwise Utils.range(volume, 0f, 1f) is passed
     * to AudioUtils.adjustmentVolume along with the full chunk length.
     */
    private fun changePcmVoluem(pcmChunk: ByteArray): ByteArray {
        LogUtils.d(TAG, "音量：${mediaItemEntity.volume}")
        var pcmChunkAfter = pcmChunk
        // 小于 0 代表无效值，不调整音量
        if (mediaItemEntity.volume >= 0){
            pcmChunkAfter = AudioUtils.adjustmentVolume(pcmChunk, pcmChunk.size, Utils.range(mediaItemEntity.volume, 0f, 1f))
        }
        return pcmChunkAfter
    }

    /**
     * Advances the counter by 16 and returns it times 1000, so the first call after a reset gives
     * 16000 and the second 32000.
     */
    private fun getCustomPts(): Long {
        mEncodePts += 16L
        return mEncodePts * 1000
    }
}

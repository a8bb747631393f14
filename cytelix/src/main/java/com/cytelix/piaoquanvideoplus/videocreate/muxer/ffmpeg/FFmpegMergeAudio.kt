/*
 * Mixes extra audio into a rendered video by building one FFmpeg command line. cmd() first calls
 * buildAudio(), which pulls MP3 tracks out of every video clip across createParts, each tagged
 * with its start time on the overall timeline. appendTextSpeech() then adds each part's speech or
 * recorded voice tracks. The tracks are sorted and files that are missing or empty are dropped.
 * Each remaining track is delayed to its start time and mixed with the input's own audio, while
 * the video stream is copied unchanged.
 */
package com.cytelix.piaoquanvideoplus.videocreate.muxer.ffmpeg

import com.cytelix.piaoquanvideoplus.util.FileUtils
import com.cytelix.piaoquanvideoplus.util.LogUtils
import com.cytelix.piaoquanvideoplus.util.Utils
import com.cytelix.piaoquanvideoplus.videocreate.CreatePart
import com.cytelix.piaoquanvideoplus.videocreate.bean.MediaItemEntity
import com.cytelix.piaoquanvideoplus.videocreate.muxer.VideoMp3ExtractTask
import com.cytelix.piaoquanvideoplus.videocreate.util.CreateUtil

import java.io.File
import java.util.ArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

class FFmpegMergeAudio(private var createParts: List<CreatePart>) : FFmpegCmd() {

    /**
     * Picks how buildAudio extracts audio: true demuxes each clip in turn on the calling thread,
     * false sends each clip to the thread pool.
     */
    private var isFFmpegCmd: Boolean = false

    private fun buildAudio(): MutableList<VideoMp3ExtractTask.VideoMp3Result> {
        // Each call creates a new pool of five threads. The shutdown() below still lets the
        // submitted tasks finish.
        val executor: ExecutorService = Executors.newFixedThreadPool(5)
        val futures = ArrayList<Future<*>>()
        val videoMp3Results = ArrayList<VideoMp3ExtractTask.VideoMp3Result>()
        // Holds the start of the current part on the timeline, while startTimeRealModify tracks
        // the current clip inside it. Example: with a first part of 5000 ms, the second part
        // starts at 5000. If its first clip lasts 2000 ms, a video clip after it starts at 7000.
        var startTimeModify: Long = 0
        createParts.forEach {
            var startTimeRealModify: Long = startTimeModify
            for (entity: MediaItemEntity in it.mediaItemEntities) {
                if (entity.isVideo) {
                    try {
                        if (isFFmpegCmd) {
                            val outPath =
                                FileUtils.getCreateVideoMp3OutputDir() + File.separator + "${System.nanoTime()}.mp3"
                            LogUtils.d(TAG, "处理音频的源数据:$entity")
                            // A return of 1 is only logged. The output is still recorded, and cmd
                            // later drops it if the file is missing or empty.
                            if (AVEditor.demuxer(
                                    entity.path, outPath,
                                    AVEditor.Format.MP3,
                                    entity.startTime.toInt(),
                                    entity.endTime.toInt(),
                                    Utils.range(entity.volume, 0f, 1f)
                                ) == 1
                            ) {
                                LogUtils.d(
                                    TAG, "FFMPEG MP4 -> MP3 解封装失败 ${entity.path} output:$outPath"
                                )
                            }
                            LogUtils.d(TAG, "FFMPEG MP4 -> MP3  done ${entity.path} ~~~~~~~~~$outPath")

                            videoMp3Results.add(
                                VideoMp3ExtractTask.VideoMp3Result(
                                    startTimeModify,
                                    outPath
                                )
                            )
                        } else {
                            // The try/catch covers only submitting the task. A task that fails
                            // surfaces later, when get() is called on its future.
                            val submit = executor.submit(
                                VideoMp3ExtractTask(
                                    it,
                                    entity,
                                    startTimeRealModify
                                )
                            )
                            futures.add(submit)
                        }
                    } catch (e: Exception) {
                        e.message?.let { it1 -> LogUtils.e(TAG, it1) }
                    }
                }
                // This runs for every clip, not only videos, so images also push later clips
                // further along the timeline.
                startTimeRealModify += CreateUtil.getMediaRealDuration(it, entity)
            }
            startTimeModify += CreateUtil.calculatePartDuration(it)
        }
        executor.shutdown()
        // 等待所有任务完成
        if (!isFFmpegCmd) {
            futures.forEach {
                // get() blocks until the task ends, and results are read in the order they were
                // submitted. Results with an empty path are skipped.
                val result = it.get() as VideoMp3ExtractTask.VideoMp3Result
                if (result.path.isNotEmpty()) {
                    videoMp3Results.add(result)
                }
            }
        }
        // append text to speech
        appendTextSpeech(videoMp3Results)

        return videoMp3Results
    }

    /**
     * Adds voice tracks to the list, each starting at the beginning of its part. voiceSource 1
     * places each sentence's voice right after the one before it. Source 2 adds the merged
     * recording only if its file exists, and any other value adds nothing.
     */
    private fun appendTextSpeech(videoMp3Results: MutableList<VideoMp3ExtractTask.VideoMp3Result>) {
        var startTime: Long = 0
        createParts.forEach { part ->
            when (part.voiceSource) {
                1 -> {
                    var sentenceStartTime = startTime
                    part.sentenceTexts.forEach {
                        videoMp3Results.add(
                            VideoMp3ExtractTask.VideoMp3Result(
                                sentenceStartTime,
                                it.voicePath
                            )
                        )
                        // Example: in a part starting at 5000 ms, sentences lasting 1200 ms and
                        // 800 ms start at 5000 and 6200.
                        sentenceStartTime += it.voiceDuration
                    }
                }
                2 -> {
                    part.recordMergedVoice?.let {
                        if (File(it.path).exists()) {
                            videoMp3Results.add(
                                VideoMp3ExtractTask.VideoMp3Result(
                                    startTime,
                                    it.path
                                )
                            )
                        }
                    }
                }
            }
            // The timeline moves forward by each part's duration, whatever its voice source.
            startTime += CreateUtil.calculatePartDuration(part)
        }
    }

    override fun action(): String {
        return "_AudioMerge"
    }

    override fun progressName(): String {
        return "混音"
    }

    //region 构建FFmpeg语句

    override fun cmd(inputPath: String, outputPath: String): String {
        // Start progress is reported before extraction, which may block on every task.
        mOnActionListener?.onProgress(0, "视频分离音频中", hashCode())

        val videoMp3Results = buildAudio()
        LogUtils.e("ffmpeg", "buildAudio done:$videoMp3Results")
        if (videoMp3Results.isEmpty()) {
            LogUtils.e("ffmpeg", "buildAudio error inPath:$inputPath outPath:$outputPath")
            mOnActionListener?.onProgress(100, "视频分离音频中", hashCode())
            // With nothing to mix, no command is returned (doCmd then keeps the input), and
            // progress is reported as finished.
            return ""
        }
        // Sorts by the result type's natural ordering before the inputs are numbered.
        videoMp3Results.sort()
        val iterator = videoMp3Results.iterator()
        while (iterator.hasNext()) {
            val next = iterator.next()
            LogUtils.d(TAG, next.toString())
            // Only files that exist and have a size above zero are kept. Removing through the
            // iterator avoids a concurrent modification error.
            if (File(next.path).exists() && FileUtils.getFileSize(next.path) > 0) {
            } else {
                iterator.remove()
            }
        }
        // Each extra input is delayed to its start time, then all are mixed with the original audio
        var ffmpegCmd: StringBuffer = StringBuffer("-i $inputPath")
        var ffmpegAdelayCmd: StringBuffer = StringBuffer(" -filter_complex \"")
        var ffmpegAmixCmd: StringBuffer = StringBuffer("[0]")
        for (i in videoMp3Results.indices) {
            val videoMp3Result = videoMp3Results[i]
            ffmpegCmd.append(" -i ${videoMp3Result.path}")
            val delayMs = videoMp3Result.startTimestamp
            // The index is offset by one because input 0 is the original file. Example: results
            // starting at 0 and 3000 give [1]adelay=0|0[aud1];[2]adelay=3000|3000[aud2], a delay
            // in milliseconds for each of two channels.
            ffmpegAdelayCmd.append("[${i + 1}]adelay=$delayMs|$delayMs[aud${i + 1}];")
            ffmpegAmixCmd.append("[aud${i + 1}]")
            LogUtils.d(TAG, "videoMp3Result$videoMp3Result")
        }
        // amix scales each input down by its number of inputs, so volume set to the same count
        // restores the level. With two tracks this gives amix=3 and volume=3.
        ffmpegAmixCmd.append("amix=${videoMp3Results.size + 1}:dropout_transition=1000000,volume=${videoMp3Results.size + 1}")
        ffmpegAdelayCmd.append("$ffmpegAmixCmd\"")
        // The video stream is copied without re-encoding; only the audio comes from the filter
        // graph.
        ffmpegCmd.append("$ffmpegAdelayCmd -c:v copy $outputPath")

        return ffmpegCmd.toString()
    }
    //endregion 构建FFmpeg语句
}

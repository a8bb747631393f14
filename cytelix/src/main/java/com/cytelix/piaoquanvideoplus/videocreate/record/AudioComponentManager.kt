/*
 * start records one piece into a temporary file, and stop closes it and adds it to the part. The
 * part's pieces are then joined on a background thread. recordVoiceStatus moves from 1 (recording)
 * to 2 (merging) to 4. The merge thread also makes the listener calls that follow a stop, so
 * listeners must not assume the main thread.
 */
package com.cytelix.piaoquanvideoplus.videocreate.record

import android.media.MediaRecorder
import com.arthenica.mobileffmpeg.FFmpeg
import com.cytelix.piaoquanvideoplus.util.FileUtils
import com.cytelix.piaoquanvideoplus.videocreate.CreatePart
import com.cytelix.piaoquanvideoplus.videocreate.RecordMergedVoice
import com.cytelix.piaoquanvideoplus.videocreate.RecordPartVoice
import java.io.File
import kotlin.concurrent.thread

/**
 * Records a part's voice in pieces (microphone, AAC), joins the pieces into the part's recording
 * and tells the editor each stage. No speech recogniser runs here, so the recording gets no
 * subtitles of its own (status 4: nothing recognised).
 */
class AudioComponentManager(private val listener: RecordVoiceProcessListener) {

    interface RecordVoiceProcessListener {
        fun onRecordVoiceMergeBegin(createPart: CreatePart)
        fun onRecordVoiceTranslateBegin(createPart: CreatePart)
        fun onRecordVoiceTranslateComplete(createPart: CreatePart)
        fun onRecordVoiceClear(createPart: CreatePart)
        fun onRecordVoiceStart(createPart: CreatePart)
    }

    /**
     * Non-null only while a piece is recording; isRecording reads this.
     */
    private var recorder: MediaRecorder? = null
    private var recordingPath = ""
    private var recordStart = 0L

    val isRecording: Boolean get() = recorder != null

    fun start(part: CreatePart): Boolean {
        // A second start during a recording returns false and leaves the running piece alone.
        if (recorder != null) return false
        recordingPath = "${FileUtils.getTempSpeechDir()}${File.separator}r_${System.currentTimeMillis()}.m4a"
        val mediaRecorder = MediaRecorder()
        return try {
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC)
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            mediaRecorder.setOutputFile(recordingPath)
            mediaRecorder.prepare()
            mediaRecorder.start()
            // Stored only after start succeeds; a failed setup releases its recorder and leaves
            // the manager idle.
            recorder = mediaRecorder
            recordStart = System.currentTimeMillis()
            part.recordVoiceStatus = 1
            listener.onRecordVoiceStart(part)
            true
        } catch (e: Exception) {
            mediaRecorder.release()
            false
        }
    }

    /** Ends the running piece and makes the part's recording of all its pieces. */
    fun stop(part: CreatePart) {
        val mediaRecorder = recorder ?: return
        recorder = null
        // MediaRecorder.stop throws when nothing valid was recorded; this is ignored and the piece
        // is still added.
        runCatching { mediaRecorder.stop() }
        mediaRecorder.release()
        // The duration is stored in µs: a 2 500 ms piece is stored as 2 500 000.
        part.recordVoiceParts.add(RecordPartVoice(recordingPath, (System.currentTimeMillis() - recordStart) * 1000))
        merge(part)
    }

    /** Drops the running piece and all of the part's recording. */
    fun cancel(part: CreatePart) {
        recorder?.let { runCatching { it.stop() }; it.release() }
        recorder = null
        part.clearAllRecordData()
        listener.onRecordVoiceClear(part)
    }

    private fun merge(part: CreatePart) {
        // A snapshot of the pieces, so pieces added later do not change this merge.
        val pieces = part.recordVoiceParts.toList()
        part.recordVoiceStatus = 2
        thread(name = "record-merge") {
            var merged = pieces
            // A single piece is used as it is, without running ffmpeg.
            val path = if (pieces.size == 1) pieces[0].path else {
                val out = "${FileUtils.getTempSpeechDir()}${File.separator}m_${System.currentTimeMillis()}.m4a"
                val args = ArrayList<String>()
                pieces.forEach { args += listOf("-i", it.path) }
                // Example: with three pieces this is concat=n=3:v=0:a=1, audio only, re-encoded to
                // AAC. -y overwrites the output.
                args += listOf("-filter_complex", "concat=n=${pieces.size}:v=0:a=1", "-c:a", "aac", "-y", out)
                if (FFmpeg.execute(args.toTypedArray()) == FFmpeg.RETURN_CODE_SUCCESS) out else {
                    // If ffmpeg fails, the part keeps only the last piece, and its duration
                    // becomes that piece's alone.
                    merged = listOf(pieces.last())
                    pieces.last().path
                }
            }
            // The duration is the sum of the merged pieces' µs durations.
            part.recordMergedVoice = RecordMergedVoice(path, merged.sumOf { it.duration }, true, null, "", "local")
            part.voiceSource = 2
            part.subtitleSource = 1
            listener.onRecordVoiceMergeBegin(part)
            translate(part)
        }
    }

    /**
     * Reports begin and complete right away, leaving the part with no recognised texts.
     */
    fun translate(part: CreatePart) {
        listener.onRecordVoiceTranslateBegin(part)
        part.recordVoiceTranslateTexts.clear()
        part.recordVoiceStatus = 4
        listener.onRecordVoiceTranslateComplete(part)
    }
}

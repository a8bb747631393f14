package com.cytelix.piaoquanvideoplus.videocreate.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView
import com.cytelix.piaoquanvideoplus.R
import com.cytelix.piaoquanvideoplus.videocreate.CreatePart
import com.cytelix.piaoquanvideoplus.videocreate.activity.VideoCreateActivity
import com.cytelix.piaoquanvideoplus.videocreate.record.AudioComponentManager
import com.cytelix.piaoquanvideoplus.videocreate.voice.Voice

/** The voice panel's recording tab: tap to record the current part's voice, tap again to stop. */
class VideoCreateVoiceRecordView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    LinearLayout(context, attrs, defStyleAttr) {

    private var mPageInstance: VideoCreateActivity? = null
    private var manager: AudioComponentManager? = null
    private var part: CreatePart? = null
    private val timeText: TextView
    private val button: TextView
    private var recordStart = 0L

    init {
        LayoutInflater.from(context).inflate(R.layout.layout_video_create_voice_record_view, this)
        timeText = findViewById(R.id.voice_record_time_text)
        button = findViewById(R.id.voice_record_button)
        button.setOnClickListener {
            val page = mPageInstance ?: return@setOnClickListener
            val p = part ?: page.currentPart
            if (isRecordStatus()) {
                stopRecord(p)
            } else {
                page.useVoiceAvailable(p, 2) { startRecord(p) }
            }
        }
    }

    private val clock = object : Runnable {
        override fun run() {
            timeText.text = Voice.formatVoiceDuration((System.currentTimeMillis() - recordStart).toInt())
            postDelayed(this, 500)
        }
    }

    fun setPageInstance(activity: VideoCreateActivity) {
        mPageInstance = activity
        manager = AudioComponentManager(activity)
    }

    fun initRecordData(createPart: CreatePart) {
        if (part != createPart) onPuase()
        part = createPart
        val duration = createPart.recordMergedVoice?.duration?.div(1000) ?: 0
        timeText.text = Voice.formatVoiceDuration(duration.toInt())
    }

    private fun startRecord(createPart: CreatePart) {
        part = createPart
        if (manager?.start(createPart) == true) {
            recordStart = System.currentTimeMillis()
            button.setText(R.string.voice_record_stop)
            post(clock)
        }
    }

    private fun stopRecord(createPart: CreatePart) {
        removeCallbacks(clock)
        button.setText(R.string.voice_record_start)
        manager?.stop(createPart)
    }

    fun cancel(createPart: CreatePart) {
        removeCallbacks(clock)
        button.setText(R.string.voice_record_start)
        timeText.text = Voice.formatVoiceDuration(0)
        manager?.cancel(createPart)
    }

    fun reTranslate() {
        part?.let { manager?.translate(it) }
    }

    /** Leaving the tab, the part or the screen ends a running recording (kept). */
    fun onPuase() {
        val p = part ?: return
        if (isRecordStatus()) stopRecord(p)
    }

    fun onResume() {
        part?.let { initRecordData(it) }
    }

    fun isRecordStatus(): Boolean = manager?.isRecording == true
}

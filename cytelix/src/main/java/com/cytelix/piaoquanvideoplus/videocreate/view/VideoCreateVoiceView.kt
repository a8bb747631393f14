package com.cytelix.piaoquanvideoplus.videocreate.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.cytelix.piaoquanvideoplus.R
import com.cytelix.piaoquanvideoplus.videocreate.activity.VideoCreateActivity

/** The editor's voice panel: a tab for speech synthesis (speakers) and one for recording. */
class VideoCreateVoiceView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    FrameLayout(context, attrs, defStyleAttr) {

    val voiceSynthesizerView: VideoCreateVoiceSynthesizerView
    val voiceRecordView: VideoCreateVoiceRecordView
    private val synthesizerTab: TextView
    private val recordTab: TextView

    init {
        LayoutInflater.from(context).inflate(R.layout.layout_video_create_voice_view, this)
        voiceSynthesizerView = findViewById(R.id.voice_synthesizer_view)
        voiceRecordView = findViewById(R.id.voice_record_view)
        synthesizerTab = findViewById(R.id.voice_tab_synthesizer)
        recordTab = findViewById(R.id.voice_tab_record)
        synthesizerTab.setOnClickListener { selectTab(false) }
        recordTab.setOnClickListener { selectTab(true) }
    }

    fun setPageInstance(activity: VideoCreateActivity) {
        voiceSynthesizerView.setPageInstance(activity)
        voiceRecordView.setPageInstance(activity)
    }

    private fun selectTab(record: Boolean) {
        voiceSynthesizerView.visibility = if (record) View.GONE else View.VISIBLE
        voiceRecordView.visibility = if (record) View.VISIBLE else View.GONE
        synthesizerTab.setTextColor(ContextCompat.getColor(context, if (record) R.color.c_969696 else R.color.white))
        recordTab.setTextColor(ContextCompat.getColor(context, if (record) R.color.white else R.color.c_969696))
        synthesizerTab.setBackgroundColor(ContextCompat.getColor(context, if (record) R.color.c_242424 else R.color.c_2c2c2c))
        recordTab.setBackgroundColor(ContextCompat.getColor(context, if (record) R.color.c_2c2c2c else R.color.c_242424))
        if (!record) voiceRecordView.onPuase()
    }
}

package com.cytelix.piaoquanvideoplus.videocreate.view

import android.content.Context
import android.media.MediaPlayer
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.cytelix.piaoquanvideoplus.R
import com.cytelix.piaoquanvideoplus.videocreate.CreatePart
import com.cytelix.piaoquanvideoplus.videocreate.voice.Voice

/**
 * The current part's voice in the editor: its length, play/stop (the sentence voices one after
 * another, or the recording) and deleting it. Hidden while the part has no voice.
 */
class VoicePlayerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    LinearLayout(context, attrs, defStyleAttr) {

    interface VoicePlayerListener {
        fun onVoiceDeleted()
        fun onVoicePlay()
    }

    private var listener: VoicePlayerListener? = null
    private var part: CreatePart? = null
    private var player: MediaPlayer? = null
    private val playIcon: ImageView
    private val waveView: VoiceWaveView
    private val durationText: TextView

    init {
        LayoutInflater.from(context).inflate(R.layout.layout_voice_player_view, this)
        playIcon = findViewById(R.id.voice_player_play_icon)
        waveView = findViewById(R.id.voice_player_wave_view)
        durationText = findViewById(R.id.voice_player_duration_text)
        listOf(10, 20, 40, 20, 10, 20, 40, 20, 10).forEach { waveView.addBody(it) }
        playIcon.setOnClickListener {
            if (player != null) {
                stopPlay()
            } else {
                listener?.onVoicePlay()
                play(voicePaths(), 0)
            }
        }
        findViewById<View>(R.id.voice_player_delete).setOnClickListener {
            stopPlay()
            listener?.onVoiceDeleted()
        }
        visibility = View.GONE
    }

    fun setVoicePlayerListener(listener: VoicePlayerListener) {
        this.listener = listener
    }

    /** Shows the part's voice (or hides the player when it has none). */
    fun setVoiceData(createPart: CreatePart) {
        if (part != createPart) stopPlay()
        part = createPart
        val hasVoice = when (createPart.voiceSource) {
            2 -> createPart.recordMergedVoice != null
            else -> createPart.originalText.isNotBlank() && createPart.sentenceTexts.any { it.text.isNotBlank() }
        }
        visibility = if (hasVoice) View.VISIBLE else View.GONE
        durationText.text = if (createPart.sentenceVoiceCompleted || createPart.voiceSource == 2) {
            Voice.formatVoiceDuration(createPart.textVoiceDuration)
        } else {
            context.getString(R.string.voice_player_generating)
        }
    }

    fun stopPlay() {
        player?.release()
        player = null
        waveView.stop()
    }

    private fun voicePaths(): List<String> {
        val p = part ?: return emptyList()
        if (p.voiceSource == 2) return listOfNotNull(p.recordMergedVoice?.path)
        if (!p.sentenceVoiceCompleted) return emptyList()
        return p.sentenceTexts.map { it.voicePath }.filter { it.isNotBlank() }
    }

    private fun play(paths: List<String>, index: Int) {
        player?.release()
        player = null
        if (index >= paths.size) {
            waveView.stop()
            return
        }
        val mediaPlayer = MediaPlayer()
        player = mediaPlayer
        try {
            mediaPlayer.setDataSource(paths[index])
            mediaPlayer.setOnCompletionListener { if (player == mediaPlayer) play(paths, index + 1) }
            mediaPlayer.prepare()
            mediaPlayer.start()
            waveView.start()
        } catch (e: Exception) {
            play(paths, index + 1)
        }
    }

    override fun onDetachedFromWindow() {
        stopPlay()
        super.onDetachedFromWindow()
    }
}

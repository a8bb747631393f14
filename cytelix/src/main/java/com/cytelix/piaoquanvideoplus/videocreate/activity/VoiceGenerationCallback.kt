/*
 * Applies the result of text-to-speech for a part on the UI thread. It marks the voice work done
 * and resets the part on failure. It lets the preview player start if needed, updates the part
 * duration, and refreshes the adapter and voice player when the part is being edited. Afterwards
 * it runs the callback held by the SentenceTextsCallback that created it.
 */
package com.cytelix.piaoquanvideoplus.videocreate.activity

import android.widget.Toast

import com.cytelix.piaoquanvideoplus.R
import com.cytelix.piaoquanvideoplus.videocreate.CreatePart
import com.cytelix.piaoquanvideoplus.videocreate.media.MediaPreViewPlayer
import com.cytelix.piaoquanvideoplus.videocreate.view.VoicePlayerView

internal class VoiceGenerationCallback(
    private val sentenceTextsCallback: SentenceTextsCallback
) : (CreatePart, Boolean) ->
Unit {
    override fun invoke(completedCreatePart: CreatePart, text2Mp3Success: Boolean) {
        val activity = sentenceTextsCallback.activity
        // If invoked off the UI thread, this block is posted, so the held callback below may run
        // before it.
        activity.runOnUiThread {
            completedCreatePart.sentenceVoiceCompleted = true
            if (!text2Mp3Success) {
                // A toast shows only when voiceSource was 1. Every failure then resets the source
                // to 0 and marks the part for retry.
                if (completedCreatePart.voiceSource == 1) {
                    val toast =
                        Toast.makeText(activity, activity.getString(R.string.text_speech_fail), Toast.LENGTH_SHORT)
                    toast.show()
                }
                completedCreatePart.voiceSource = 0
                completedCreatePart.lastSentenceText = "need retry"
            }
            activity.findViewById<MediaPreViewPlayer>(R.id.media_preview_player)
                .notifyStartIfNecessary(completedCreatePart)
            activity.updatePartDuration(completedCreatePart)
            if (activity.isCurrentEditPart(completedCreatePart)) {
                activity.mCreateMediaSelectedAdapter.notifyDataSetChanged()
                val voicePlayerView = activity.findViewById<VoicePlayerView>(R.id.voice_player_view)
                voicePlayerView.setVoiceData(completedCreatePart)
            }
        }
        // Runs on the invoking thread whether generation succeeded or not.
        sentenceTextsCallback.callback()
    }

}

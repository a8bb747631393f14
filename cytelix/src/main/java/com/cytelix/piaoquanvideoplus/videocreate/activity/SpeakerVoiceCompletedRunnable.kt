/*
 * Applies the result of generating a sentence voice to a CreatePart, as a Runnable run after
 * generation finishes. It marks the part's sentence voice as done. On success it stores the spoken
 * text, and on failure it resets the voice source. It then saves the draft info and recomputes the
 * part's duration. The list, preview player and voice view are refreshed only when this part is
 * the one being edited.
 */
package com.cytelix.piaoquanvideoplus.videocreate.activity

import android.widget.Toast
import com.cytelix.piaoquanvideoplus.R
import com.cytelix.piaoquanvideoplus.videocreate.CreatePart
import com.cytelix.piaoquanvideoplus.videocreate.adapter.CreateMediaSelectedAdapter
import com.cytelix.piaoquanvideoplus.videocreate.draft.core.imp.uploadDraftInfo
import com.cytelix.piaoquanvideoplus.videocreate.media.MediaPreViewPlayer
import com.cytelix.piaoquanvideoplus.videocreate.view.VoicePlayerView

internal class SpeakerVoiceCompletedRunnable(activity: VideoCreateActivity, createMediaSelectedAdapter: CreateMediaSelectedAdapter, usedText: String, completedCreatePart: CreatePart, isSuccess : Boolean) : Runnable {

    private val activity = activity
    private val createMediaSelectedAdapter = createMediaSelectedAdapter
    private val usedText = usedText
    private val completedCreatePart = completedCreatePart
    private val isSuccess = isSuccess

    override fun run() {
        completedCreatePart.sentenceVoiceCompleted = true
        if (isSuccess) {
            completedCreatePart.lastSentenceText = usedText
        } else {
            // The failure toast appears only when voiceSource was 1, but every failure resets the
            // source to 0.
            if (completedCreatePart.voiceSource == 1) {
                Toast.makeText(activity, activity.getString(R.string.text_speech_fail), Toast.LENGTH_SHORT).show()
            }
            completedCreatePart.voiceSource = 0
        }
        uploadDraftInfo()
        activity.updatePartDuration(completedCreatePart)
        // Parts edited elsewhere still get saved and retimed, but their views are left alone.
        if (activity.isCurrentEditPart(completedCreatePart)) {
            createMediaSelectedAdapter.notifyDataSetChanged()
            activity.findViewById<MediaPreViewPlayer>(R.id.media_preview_player).notifyStartIfNecessary(completedCreatePart)
            activity.findViewById<VoicePlayerView>(R.id.voice_player_view).setVoiceData(completedCreatePart)
        }
    }
}

/*
 * Receives the result of splitting a part's text into sentences. On success it stores the
 * sentences on the part and refreshes the voice player if that part is being edited. It then
 * starts speech generation with a VoiceGenerationCallback that wraps this object, which later runs
 * the held callback. On failure it marks the part for retry, shows a toast, and does not invoke
 * the held callback here.
 */
package com.cytelix.piaoquanvideoplus.videocreate.activity

import android.text.TextUtils

import com.cytelix.piaoquanvideoplus.R
import com.cytelix.piaoquanvideoplus.util.ToastUtil
import com.cytelix.piaoquanvideoplus.videocreate.CreatePart
import com.cytelix.piaoquanvideoplus.videocreate.SentenceText
import com.cytelix.piaoquanvideoplus.videocreate.view.VoicePlayerView
import com.cytelix.piaoquanvideoplus.videocreate.voice.VoiceGenerator

import java.util.concurrent.CopyOnWriteArrayList

internal class SentenceTextsCallback(val activity: VideoCreateActivity, private val createPart: CreatePart, public val callback:()->Unit) :
    (Boolean, CopyOnWriteArrayList<SentenceText>, String?) ->
    Unit {
    override fun invoke(
        success: Boolean,
        sentenceTexts: CopyOnWriteArrayList<SentenceText>,
        message: String?
    ) {
        if (success) {
            createPart.sentenceTexts = sentenceTexts
            // Only the part currently being edited is shown in the voice player, so other parts
            // just keep their new sentences.
            if (activity.isCurrentEditPart(createPart)) {
                val voicePlayerView = activity.findViewById<VoicePlayerView>(R.id.voice_player_view)
                voicePlayerView.setVoiceData(createPart)
            }
            VoiceGenerator.text2Mp3(
                createPart,
                "checkPartTextChanged",
                VoiceGenerationCallback(this)
            )
        } else {
            // On failure no speech generation starts, so sentenceVoiceCompleted is not set by this
            // path.
            createPart.lastSentenceText = "need retry"
            // A null or empty message falls back to the generic sentence-failure string resource.
            if (TextUtils.isEmpty(message)) {
                ToastUtil.showToast(activity.getString(R.string.text_sentence_fail))
            } else {
                ToastUtil.showToast(message)
            }
        }
    }

}

/*
 * Binds voice entries into rows with an avatar, a name, a selected mask and name color, and at
 * most one status animation. Favorite voices show their favorite name. Each bind first hides and
 * stops the wave, then hides the loading view. It then shows the loading view if loading is set,
 * or else the wave if playing is set, so a recycled row does not keep a previous row's animation.
 */
package com.cytelix.piaoquanvideoplus.videocreate.adapter

import android.view.View
import android.widget.ImageView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.cytelix.piaoquanvideoplus.R
import com.cytelix.piaoquanvideoplus.imageloader.ImageLoader
import com.cytelix.piaoquanvideoplus.videocreate.TextSpeech
import com.cytelix.piaoquanvideoplus.videocreate.view.VoiceLoadingView
import com.cytelix.piaoquanvideoplus.videocreate.view.VoiceWaveView

class TextSpeechListAdapter(
    layoutResId: Int,
    data: MutableList<TextSpeech>?
) : BaseQuickAdapter<TextSpeech, BaseViewHolder>(layoutResId, data) {

    override fun convert(holder: BaseViewHolder, item: TextSpeech) {
        holder.setText(
            R.id.speech_name_text,
            if (item.isFavoriteVoice) item.favoriteName else item.voiceData.name
        )
        holder.setGone(R.id.voice_selected_mask_view, !item.selected)

        holder.setTextColorRes(
            R.id.speech_name_text,
            if (item.selected) R.color.follow_red else R.color.c_e4e4e4
        )

        val voiceWaveView = holder.getView<VoiceWaveView>(com.melrevo.qingquvideo.R.id.voice_wave_view)
        voiceWaveView.visibility = View.GONE
        voiceWaveView.stop()

        val voiceLoadingView = holder.getView<VoiceLoadingView>(com.melrevo.qingquvideo.R.id.voice_loading_view)
        voiceLoadingView.visibility = View.GONE

        ImageLoader.getInstance().displayImage(
            item.voiceData.avatarUrl,
            holder.getView<ImageView>(R.id.speech_avatar)
        )

        if (item.loading) {
            voiceLoadingView.visibility = View.VISIBLE
            voiceLoadingView.startLoading()
        } else if (item.playing) {
            voiceWaveView.visibility = View.VISIBLE
            // Bars are added only while the wave is empty, so a reused view keeps its five bars
            // (heights 10, 20, 40, 20, 10) instead of gaining five more on each bind.
            if (voiceWaveView.bodyWaveList.size == 0) {
                voiceWaveView.addBody(10)
                voiceWaveView.addBody(20)
                voiceWaveView.addBody(40)
                voiceWaveView.addBody(20)
                voiceWaveView.addBody(10)
            }

            voiceWaveView.start()
        }
        // The favorite icon is shown only for favorite voices, matching the name chosen at the top
        // of this method.
        holder.setGone(R.id.voice_favorite_image, !item.isFavoriteVoice)
    }
}

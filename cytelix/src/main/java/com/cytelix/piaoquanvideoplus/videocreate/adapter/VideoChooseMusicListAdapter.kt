/*
 * Binds the music rows, whose look depends on state the caller sets: the selected row, whether it
 * is playing, its progress, and the current background music id. Only the selected row can show
 * the pause icon and the progress, and only while it is playing. The use button shows on the
 * selected row and on the row matching currentBgmId. Changing any field needs a notify to take
 * effect.
 */
package com.cytelix.piaoquanvideoplus.videocreate.adapter

import android.widget.ImageView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.cytelix.piaoquanvideoplus.R
import com.cytelix.piaoquanvideoplus.bean.VideoChooseMusicBean
import com.cytelix.piaoquanvideoplus.imageloader.ImageLoader
import com.cytelix.piaoquanvideoplus.videocreate.voice.Voice

/**
 * The music of one category (or of a search). The selected piece plays and shows its "use" button,
 * which reads "stop using" for the music the video has now.
 */
class VideoChooseMusicListAdapter(data: MutableList<VideoChooseMusicBean>) :
    BaseQuickAdapter<VideoChooseMusicBean, BaseViewHolder>(R.layout.layout_item_video_choose_music, data), LoadMoreModule {

    /**
     * -1 means no row is selected, so no row gets the playing look.
     */
    var selectedPosition = -1
    var playing = false
    /**
     * The selected piece's playback position; item.duration is multiplied by 1000 before
     * formatting, so progress must be in that scaled unit.
     */
    var progress = 0
    var currentBgmId: String? = null

    override fun convert(holder: BaseViewHolder, item: VideoChooseMusicBean) {
        val selected = holder.adapterPosition == selectedPosition
        ImageLoader.getInstance().displayImage(item.coverUrl, R.drawable.bg_cover_placeholder, holder.getView<ImageView>(R.id.music_cover_image))
        holder.setText(R.id.music_name_text, item.musicName)
        holder.setText(R.id.music_author_text, item.singer)
        // Example: a selected, playing row with progress 15000 and duration 60 shows 15000 over
        // 60000, both formatted; any other row shows the formatted 60000 alone.
        holder.setText(R.id.music_duration_text,
            if (selected && playing) "${Voice.formatVoiceDuration(progress)} / ${Voice.formatVoiceDuration((item.duration * 1000).toInt())}"
            else Voice.formatVoiceDuration((item.duration * 1000).toInt()))
        holder.setImageResource(R.id.music_play_status_image, if (selected && playing) R.mipmap.create_voice_pause else R.mipmap.play_progress_play)
        holder.setImageResource(R.id.music_favorite_image, if (item.favorited) R.mipmap.create_voice_favorite_yes else R.mipmap.create_voice_favorite_no)
        // Hidden only when the row is neither selected nor the current music, so the current
        // music's row always offers its button.
        holder.setGone(R.id.music_use_button, !selected && item.musicId != currentBgmId)
        // The null check stops a row with no id from reading as the current music when
        // currentBgmId is also null.
        holder.setText(R.id.music_use_button, if (item.musicId != null && item.musicId == currentBgmId) R.string.music_cancel_use else R.string.music_use)
    }
}

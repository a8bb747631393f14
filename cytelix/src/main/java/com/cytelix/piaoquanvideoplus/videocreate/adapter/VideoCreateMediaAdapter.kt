/*
 * Binds each media item of the creation grid and keeps its selection badge in step with the
 * selection. A full bind loads the cover, writes mm:ss for videos and sets the badge, while a bind
 * with payload 1 redraws only the badge. As a download listener it watches for finished material
 * downloads, stores the local path on the matching online materials and sends payload 1 for them.
 */
package com.cytelix.piaoquanvideoplus.videocreate.adapter

import android.content.Context
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.cytelix.piaoquanvideoplus.R
import com.cytelix.piaoquanvideoplus.videocreate.bean.MaterialMediaItem
import com.cytelix.piaoquanvideoplus.videocreate.bean.MediaItemEntity
import com.cytelix.piaoquanvideoplus.videocreate.media.MediaMaterialDownloader
import com.cytelix.piaoquanvideoplus.videocreate.media.MediaSelectionSpec

/**
 * The grid of the album and of the online materials: cover, video duration and the selection badge (its number
 * in the selection). Payload 1 rebinds the badge only. A finished download gives the material its local path.
 */
class VideoCreateMediaAdapter(private val ctx: Context, data: MutableList<MediaItemEntity>) :
    BaseQuickAdapter<MediaItemEntity, BaseViewHolder>(R.layout.layout_item_video_create_media, data), LoadMoreModule,
    MediaMaterialDownloader.DownloadTaskListener {

    override fun convert(holder: BaseViewHolder, item: MediaItemEntity) {
        Glide.with(ctx).load(item.coverPath).centerCrop().placeholder(R.drawable.bg_cover_placeholder)
            .into(holder.getView<ImageView>(R.id.video_create_media_image))
        // duration is in ms: 75500 gives 75 s, which is shown as 01:15, and images get an empty
        // label.
        val seconds = item.duration / 1000
        holder.setText(R.id.video_create_media_duration_text, if (item.isVideo) "%02d:%02d".format(seconds / 60, seconds % 60) else "")
        setCheckedNum(holder, item)
    }

    override fun convert(holder: BaseViewHolder, item: MediaItemEntity, payloads: List<Any>) {
        // Only payload 1 is acted on here, and a payload bind with any other value leaves the row
        // as it was.
        if (payloads.contains(1)) setCheckedNum(holder, item)
    }

    private fun setCheckedNum(holder: BaseViewHolder, item: MediaItemEntity) {
        val num = MediaSelectionSpec.checkedNumOf(item)
        val text = holder.getView<TextView>(R.id.video_create_media_count_text)
        // A number above 0 is shown on the numbered background, and anything else clears the text
        // and uses the plain background.
        text.text = if (num > 0) num.toString() else ""
        text.setBackgroundResource(if (num > 0) R.drawable.video_create_media_select_num else R.drawable.video_create_media_select)
    }

    override fun onDownloadEvent(downloadPayload: MediaMaterialDownloader.DownloadPayload) {
        // Progress and other download events are ignored, so only a finished download changes
        // items.
        if (downloadPayload.type != MediaMaterialDownloader.TYPE_DONE) return
        // The loop does not stop at the first match, so every item with this material key gets the
        // path.
        data.forEachIndexed { index, item ->
            if (item is MaterialMediaItem && item.materialKey == downloadPayload.downloadKey) {
                item.downloadPath = downloadPayload.path
                // The header count is added to get the adapter position, and payload 1 rebinds
                // just the badge so the cover is not reloaded.
                notifyItemChanged(index + headerLayoutCount, 1)
            }
        }
    }
}

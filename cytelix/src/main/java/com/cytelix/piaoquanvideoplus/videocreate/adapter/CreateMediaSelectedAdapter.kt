/*
 * Shows the media items of a create part in a multi-type list. Types 1, 2 and 3 share one row
 * layout, but only types 1 and 2 are bound. Callers set the current CreatePart and the selected
 * position and then refresh the list. The part is needed to compute each row's duration, and the
 * position decides which row shows the selection mask. A partial refresh with a
 * DownloadStatusPayload rebinds only the download state. A full bind sets the image, the badges,
 * the duration, the download state and the mask.
 */
package com.cytelix.piaoquanvideoplus.videocreate.adapter

import android.util.Log
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.cytelix.piaoquanvideoplus.R
import com.cytelix.piaoquanvideoplus.util.adapter.BaseMultiItemExpandAdapter
import com.cytelix.piaoquanvideoplus.videocreate.CreatePart
import com.cytelix.piaoquanvideoplus.videocreate.bean.MediaItemEntity
import com.cytelix.piaoquanvideoplus.videocreate.util.CreateUtil
import com.cytelix.piaoquanvideoplus.videocreate.util.DrawUtils
import com.cytelix.piaoquanvideoplus.videocreate.view.VoiceLoadingView
import com.cytelix.piaoquanvideoplus.videocreate.voice.Voice
import kotlin.math.max

class CreateMediaSelectedAdapter(data: MutableList<MediaItemEntity>?) :
        BaseMultiItemExpandAdapter<MediaItemEntity, BaseViewHolder>(data){

    /**
     * Stays null until setCurrentCreatePart is called, and while it is null setDuration shows
     * fixed placeholder text.
     */
    private var currentCreatePart: CreatePart? = null
    /**
     * The value -1 matches no adapter position, so no mask shows until a real position is set.
     */
    private var selectedPosition = -1

    init {
        addItemType(1, R.layout.layout_item_video_create_media_select)
        addItemType(2, R.layout.layout_item_video_create_media_select)
        addItemType(3, R.layout.layout_item_video_create_media_select)
    }

    fun setCurrentCreatePart(createPart: CreatePart) {
        currentCreatePart = createPart
    }

    /**
     * Only stores the index, so rows change only after the caller notifies the adapter.
     */
    fun setSelectedPosition(position : Int) {
        selectedPosition = position
    }

    /**
     * Handles partial updates: each DownloadStatusPayload in the list reruns setDownloadStatus,
     * and other payloads are skipped here.
     */
    override fun convert(holder: BaseViewHolder, item: MediaItemEntity, payloads: List<Any>) {
        super.convert(holder, item, payloads)
        Log.e("payload", "DownloadStatusPayload")
        for (payload in payloads) {
            if (payload is DownloadStatusPayload) {
                setDownloadStatus(holder, item)
            }
        }
    }

    override fun convert(holder: BaseViewHolder, item: MediaItemEntity) {
        val position = holder.adapterPosition
        when (item.itemType) {
            1, 2 -> {
                // DrawUtils CENTER_INSIDE maps to the ImageView equivalent, and every other scale
                // type falls back to CENTER_CROP.
                setImage(item.coverPath, holder, if (item.scaleType == DrawUtils.ScaleType.CENTER_INSIDE) ImageView.ScaleType.CENTER_INSIDE else ImageView.ScaleType.CENTER_CROP)
                val isVideo = item.isVideo
                val isGif = item.isGif
                holder.setGone(R.id.video_create_media_select_play, !isVideo)
                holder.setGone(R.id.video_create_media_select_gif, !isGif)
                setDuration(holder, item)
                setDownloadStatus(holder, item)
                // The mask is visible only on the row whose position equals selectedPosition.
                holder.setGone(R.id.video_create_media_select_mask, position != selectedPosition)
            }
        }
    }

    private fun setDownloadStatus(holder: BaseViewHolder, item: MediaItemEntity) {
        // Only type 2 items can show progress, and every other type always hides the container.
        if (item.itemType == 2) {
            // progress stays visible while the item has no local path yet
            val blank = item.path.isBlank()
            holder.setGone(R.id.progress_container, !blank)
            if (blank) {
                holder.getView<VoiceLoadingView>(com.melrevo.qingquvideo.R.id.download_loading_view).startLoading()
            }
        } else {
            holder.setGone(R.id.progress_container, true)
        }
    }

    private fun setDuration(holder: BaseViewHolder, item: MediaItemEntity) {
        val duration = holder.getView<TextView>(R.id.video_create_media_select_duration)
        if (currentCreatePart != null) {
            val mediaRealDuration = CreateUtil.getMediaRealDuration(currentCreatePart!!, item)
            Log.e("duration", "media : $mediaRealDuration")
            // Positive durations are raised to at least 1000 before formatting, so 400 is shown as
            // 1000. Zero or negative values show empty text.
            duration.text = if (mediaRealDuration > 0) Voice.formatVoiceDuration(max(mediaRealDuration, 1000)).toString() else ""
        } else {
            duration.text = "无法计算"
        }
    }

    private fun setImage(mediaCoverPath: String, holder: BaseViewHolder, scaleType: ImageView.ScaleType) {
        val image = holder.getView<ImageView>(R.id.video_create_media_select_image)
        image.scaleType = scaleType
        // DiskCacheStrategy.RESULT keeps the decoded and transformed bitmap on disk, not the
        // source file.
        Glide.with(context).load(mediaCoverPath).asBitmap().diskCacheStrategy(DiskCacheStrategy.RESULT).into(image)
    }

    /**
     * An empty marker class: passing an instance as a payload asks for a rebind of the download
     * status only.
     */
    class DownloadStatusPayload
}

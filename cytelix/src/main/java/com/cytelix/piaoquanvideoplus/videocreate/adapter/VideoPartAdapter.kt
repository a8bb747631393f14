/*
 * Binds each CreatePart segment to a list row, showing its selection mask and indicator, a
 * duration label and one cover chosen from media, voice or text. A full bind runs convert(holder,
 * item), while a bind with payloads refreshes only the duration or the cover. The isTopStatus flag
 * hides the duration label and swaps the operation icon to a play image. setTopStatus only stores
 * the flag, so rows show the new state only after they are bound again.
 */
package com.cytelix.piaoquanvideoplus.videocreate.adapter

import android.widget.ImageView
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.cytelix.piaoquanvideoplus.R
import com.cytelix.piaoquanvideoplus.util.LogUtils
import com.cytelix.piaoquanvideoplus.videocreate.CreatePart
import com.cytelix.piaoquanvideoplus.videocreate.draft.core.imp.MediaChangeAdapterObservableImp
import com.cytelix.piaoquanvideoplus.videocreate.service.DispatchDraftHandleMessage
import com.cytelix.piaoquanvideoplus.videocreate.util.CreateUtil
import com.cytelix.piaoquanvideoplus.videocreate.util.DrawUtils
import com.cytelix.piaoquanvideoplus.videocreate.voice.Voice

/**
 * 片段列表适配器
 */
class VideoPartAdapter(layoutResId: Int, data: MutableList<CreatePart>?) : MediaChangeAdapterObservableImp<DispatchDraftHandleMessage, CreatePart, BaseViewHolder>(layoutResId, data) {

    /**
     * 列表是否是置顶状态
     */
    private var isTopStatus: Boolean = false

    fun setTopStatus(status: Boolean) {
        isTopStatus = status
    }

    /**
     * Each payload is handled on its own. A list holding both PAYLOAD_UPDATE_PART_DURATION and
     * PAYLOAD_UPDATE_PART_COVER refreshes both views, and any other payload value is ignored.
     */
    override fun convert(helper: BaseViewHolder, item: CreatePart, position: Int, payloads: MutableList<Any>) {

        super.convert(helper, item, position, payloads)

        payloads.forEach {
            when (it) {
                PAYLOAD_UPDATE_PART_DURATION -> {
                    setPartDuration(helper, item)
                }
                PAYLOAD_UPDATE_PART_COVER -> {
                    setPartCover(helper, item)
                }
                else -> {}
            }
        }
    }

    override fun convert(holder: BaseViewHolder, item: CreatePart) {

        holder.setGone(R.id.part_selected_mask_view, !item.selected)

        holder.setGone(R.id.part_selected_indicator_view, !item.selected)

        holder.setGone(R.id.part_duration_text,isTopStatus)

        setPartDuration(holder, item)

        setPartCover(holder, item)

        // The icon is hidden only when the list holds at most one segment and the list is not in
        // top status. For example, with one segment and isTopStatus true, it stays visible as the
        // play icon.
        holder.setGone(R.id.part_operation_image, data.size <= 1 && !this.isTopStatus) //仅剩一个片段时不可以编辑

        holder.setImageResource(R.id.part_operation_image, if (isTopStatus) R.mipmap.play_progress_play else R.mipmap.part_setting_icon)
    }

    /**
     * The covers are checked in priority order: media first, then voice, then text. When none
     * applies, all three covers stay hidden.
     */
    private fun setPartCover(holder: BaseViewHolder, item: CreatePart) {

        //先隐藏全部封面
        holder.setGone(R.id.part_cover_image_voice, true)
        // Rows are reused, so hiding every cover first stops a previous item's cover from staying
        // visible.
        holder.setGone(R.id.part_cover_image_media, true)
        holder.setGone(R.id.part_cover_image_text, true)

        when {
            item.mediaItemEntities.isNotEmpty() -> {
                holder.setGone(R.id.part_cover_image_media, false)
                // Only the first media entity decides the cover.
                val mediaItemEntity = item.mediaItemEntities[0]
                val view = holder.getView<ImageView>(R.id.part_cover_image_media)
                // Only CENTER_INSIDE is carried over, and every other DrawUtils scale type becomes
                // CENTER_CROP.
                view.scaleType = if (mediaItemEntity.scaleType == DrawUtils.ScaleType.CENTER_INSIDE)
                    ImageView.ScaleType.CENTER_INSIDE else ImageView.ScaleType.CENTER_CROP

                Glide.with(context).load(mediaItemEntity.coverPath).asBitmap().into(view)
            }
            // A non-zero voiceSource shows the voice cover only when the segment has no media.
            item.voiceSource != 0 -> holder.setGone(R.id.part_cover_image_voice, false)
            item.originalText.isNotBlank() -> holder.setGone(R.id.part_cover_image_text, false)
        }
    }

    /**
     * A result of -1 shows the placeholder text. This check runs before isEmpty, so an empty
     * segment whose calculation returns -1 still shows the placeholder.
     */
    private fun setPartDuration(holder: BaseViewHolder, item: CreatePart) {
        val calculatePartDuration = CreateUtil.calculatePartDuration(item)

        if (calculatePartDuration == -1L) {
            holder.setText(R.id.part_duration_text, "准备中")
        } else {
            LogUtils.d("时长：",item.toString())
            if (item.isEmpty()){
                holder.setText(R.id.part_duration_text,Voice.formatVoiceDuration(0))
            }else {
                // Durations under 1000 are raised to 1000 before formatting, so a value of 350 is
                // shown as formatVoiceDuration(1000).
                holder.setText(R.id.part_duration_text, Voice.formatVoiceDuration(calculatePartDuration.coerceAtLeast(1000).toInt()))
            }
        }
    }
}

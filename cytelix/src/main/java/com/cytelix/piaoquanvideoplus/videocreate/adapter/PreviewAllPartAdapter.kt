/*
 * Binds the strip of parts under the full preview. Each row loads its part's first media cover
 * with Glide and is framed when its position equals selectedPosition.
 */
package com.cytelix.piaoquanvideoplus.videocreate.adapter

import android.widget.ImageView
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.cytelix.piaoquanvideoplus.R
import com.cytelix.piaoquanvideoplus.videocreate.CreatePart

/** The parts under the full preview: each shows its first picture, the playing one framed. */
class PreviewAllPartAdapter(layoutResId: Int, data: MutableList<CreatePart>) :
        BaseQuickAdapter<CreatePart, BaseViewHolder>(layoutResId, data) {

    /**
     * Changing this does not rebind anything, so the caller must notify both the old and the new
     * rows.
     */
    var selectedPosition = 0

    override fun convert(holder: BaseViewHolder, item: CreatePart) {
        val cover = holder.getView<ImageView>(R.id.preview_part_cover_image)
        // A part with no media sets the placeholder itself, so a recycled row does not keep
        // another part's cover.
        val media = item.mediaItemEntities.firstOrNull()
        if (media != null) {
            Glide.with(context).load(media.coverPath).placeholder(R.drawable.bg_cover_placeholder).into(cover)
        } else {
            cover.setImageResource(R.drawable.bg_cover_placeholder)
        }
        holder.setGone(R.id.preview_part_selected_view, holder.adapterPosition != selectedPosition)
    }
}

/*
 * Binds each CoverItem to a cell: the image is loaded from imagePath, or a placeholder drawable
 * when the path is empty, the frame view shows only when isSelected, and the cell's height is set
 * from its laid-out width times rate.
 */
package com.cytelix.piaoquanvideoplus.adapter

import android.view.View
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.cytelix.piaoquanvideoplus.R
import com.cytelix.piaoquanvideoplus.activity.upload.CoverItem

/** The covers to choose from; each cell takes the video's height/width rate, the chosen one is framed. */
class CoverAdapter(layoutResId: Int, data: MutableList<CoverItem>, private val rate: Float) :
    BaseQuickAdapter<CoverItem, BaseViewHolder>(layoutResId, data) {

    override fun convert(holder: BaseViewHolder, item: CoverItem) {
        val image = holder.getView<ImageView>(R.id.cover_image)
        // The width is only known after layout, so the height is set in a posted runnable; a width
        // of 300 and a rate of 1.5 give a height of 450.
        holder.itemView.post {
            val lp = holder.itemView.layoutParams
            if (lp != null && holder.itemView.width > 0) {
                lp.height = (holder.itemView.width * rate).toInt()
                holder.itemView.layoutParams = lp
            }
        }
        if (item.imagePath.isEmpty()) image.setImageResource(R.drawable.bg_cover_placeholder)
        else Glide.with(context).load(item.imagePath).centerCrop().into(image)
        holder.getView<View>(R.id.cover_selected_view).visibility = if (item.isSelected) View.VISIBLE else View.GONE
    }
}

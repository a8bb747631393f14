/*
 * Shows one frame bitmap per cell, with each image view forced to the fixed frameWidth.
 */
package com.cytelix.piaoquanvideoplus.videocreate.adapter

import android.graphics.Bitmap
import android.widget.ImageView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder

/** The strip of a video's frames under the trim slider, each frameWidth wide. */
class VideoFrameAdapter(layoutResId: Int, data: ArrayList<Bitmap>, private val frameWidth: Int) :
    BaseQuickAdapter<Bitmap, BaseViewHolder>(layoutResId, data) {

    override fun convert(holder: BaseViewHolder, item: Bitmap) {
        val image = holder.itemView as ImageView
        // The width is set before the bitmap, so every cell is frameWidth wide whatever the layout
        // gave; the item view must be an ImageView.
        image.layoutParams = image.layoutParams.also { it.width = frameWidth }
        image.setImageBitmap(item)
    }
}

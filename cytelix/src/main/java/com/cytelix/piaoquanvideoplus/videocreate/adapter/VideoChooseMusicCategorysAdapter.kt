/*
 * Binds the music category bar, colouring the category at currentSelectedPosition red and the
 * others grey.
 */
package com.cytelix.piaoquanvideoplus.videocreate.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.cytelix.piaoquanvideoplus.R
import com.cytelix.piaoquanvideoplus.bean.VideoChooseMusicCategoryNameBean

/** The music chooser's category bar; the selected category is highlighted. */
class VideoChooseMusicCategorysAdapter(layoutResId: Int, data: MutableList<VideoChooseMusicCategoryNameBean>) :
    BaseQuickAdapter<VideoChooseMusicCategoryNameBean, BaseViewHolder>(layoutResId, data) {

    private var currentSelectedPosition = 0

    /**
     * Only stores the index; the caller must notify the adapter so the old and new rows rebind
     * with their colours.
     */
    fun setCurrentSelectedPosition(position: Int) {
        currentSelectedPosition = position
    }

    override fun convert(holder: BaseViewHolder, item: VideoChooseMusicCategoryNameBean) {
        holder.setText(R.id.music_category_name_text, item.cateName)
        // The colour is set on every bind, in both branches, so a recycled row loses any highlight
        // it had.
        holder.setTextColorRes(R.id.music_category_name_text,
            if (holder.adapterPosition == currentSelectedPosition) R.color.follow_red else R.color.c_999999)
    }
}

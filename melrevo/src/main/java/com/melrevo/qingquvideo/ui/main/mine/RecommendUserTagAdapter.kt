/*
 * Renders each tag as a text label and styles it by position: the row whose adapter position
 * equals currentPosition gets green fake-bold text, and every other row gets gray regular text.
 */
package com.melrevo.qingquvideo.ui.main.mine

import android.support.v4.content.ContextCompat
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.melrevo.qingquvideo.R
import com.melrevo.qingquvideo.bean.RecommendUserTagBean

class RecommendUserTagAdapter(layoutResId: Int, data: MutableList<RecommendUserTagBean>) :
    BaseQuickAdapter<RecommendUserTagBean, BaseViewHolder>(layoutResId, data) {

    /**
     * Adapter position of the highlighted tag. It starts at 0, so the first tag is highlighted
     * until callers change it. Assigning it repaints nothing by itself; rows pick up the new value
     * only when convert runs for them again.
     */
    var currentPosition = 0

    override fun convert(helper: BaseViewHolder, item: RecommendUserTagBean) {
        val tagText = helper.getView<TextView>(R.id.recommend_user_tag_text)
        val textPaint = tagText.paint
        tagText.text = item.tagName
        if (helper.adapterPosition == currentPosition) {
            tagText.setTextColor(ContextCompat.getColor(mContext, R.color.green))
            // Both branches set the bold flag explicitly because recycled views keep their paint
            // settings from the row they last showed.
            textPaint.isFakeBoldText = true
        } else {
            tagText.setTextColor(ContextCompat.getColor(mContext, R.color.c_999999))
            textPaint.isFakeBoldText = false
        }
    }
}

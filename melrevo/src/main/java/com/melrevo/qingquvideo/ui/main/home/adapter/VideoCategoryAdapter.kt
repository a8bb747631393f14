/*
 * Shows category names and styles the row whose index equals mCurrentSelectedPosition. That row
 * gets its indicator view, 16sp bold black text. The other rows hide the indicator and get 15sp
 * regular text in the c7B7D82 colour. Changing mCurrentSelectedPosition does not redraw anything
 * by itself, so rows keep their old style until they are bound again.
 */
package com.melrevo.qingquvideo.ui.main.home.adapter

import android.support.v4.content.ContextCompat
import android.widget.TextView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.melrevo.qingquvideo.R
import com.melrevo.qingquvideo.bean.VideoCategoryBean

class VideoCategoryAdapter(layoutResId: Int, data: List<VideoCategoryBean>) : BaseQuickAdapter<VideoCategoryBean, BaseViewHolder>(layoutResId, data) {

    var mCurrentSelectedPosition: Int = 0

    override fun convert(helper: BaseViewHolder, item: VideoCategoryBean) {
        // indexOf returns the first equal item, so duplicate categories share one index. An item
        // not in data gives -1.
        val index = data.indexOf(item)
        val itemCategoryText = helper.getView<TextView>(R.id.item_category_text)
        itemCategoryText.text = item.categoryName
        val textPaint = itemCategoryText.paint
        if (index == mCurrentSelectedPosition) {
            helper.setVisible(R.id.item_category_selected_view, true)
            itemCategoryText.textSize = 16F
            itemCategoryText.setTextColor(ContextCompat.getColor(mContext, android.R.color.black))
            textPaint.isFakeBoldText = true
        } else {
            // Each branch sets every property because holders are reused. Without the reset, a
            // recycled row would keep the selected style.
            helper.setVisible(R.id.item_category_selected_view, false)
            itemCategoryText.textSize = 15F
            textPaint.isFakeBoldText = false
            itemCategoryText.setTextColor(ContextCompat.getColor(mContext, R.color.c7B7D82))
        }
    }
}

/*
 * Binds each draggable category row's name, coloring the row that matches currentCategory green
 * and every other row black.
 */
package com.melrevo.qingquvideo.ui.main.home.adapter

import com.chad.library.adapter.base.BaseItemDraggableAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.melrevo.qingquvideo.R
import com.melrevo.qingquvideo.bean.VideoCategoryBean

class WindowVideoCategoryAdapter constructor(
    layoutResId: Int,
    data: MutableList<VideoCategoryBean>,
    var currentCategory: String //当前选中的分类
) : BaseItemDraggableAdapter<VideoCategoryBean, BaseViewHolder>(layoutResId, data) {

    override fun convert(helper: BaseViewHolder, item: VideoCategoryBean) {
        helper.setText(R.id.window_category_text, item.categoryName)

        // Case-sensitive match read at bind time, so after currentCategory changes the rows must
        // be rebound before they repaint.
        if (item.categoryName.equals(currentCategory, false)) {
            helper.setTextColor(R.id.window_category_text, mContext.resources.getColor(R.color.green))
        } else {
            helper.setTextColor(R.id.window_category_text, mContext.resources.getColor(android.R.color.black))
        }
    }

}

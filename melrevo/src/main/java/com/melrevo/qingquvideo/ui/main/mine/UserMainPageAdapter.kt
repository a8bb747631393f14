/*
 * Binds a user's page list that mixes a sort header, video grid cells and an empty placeholder;
 * init maps each view type to its layout. convert dispatches on view type: the header and empty
 * rows span the full width, and video cells are drawn by setGridVideoWithoutAvatar using the
 * screen width captured at construction. Video cells read backgroundIsWhite from data[0] cast to
 * UserMainSortEntity, so the list needs the sort header at index 0 whenever videos are bound. Taps
 * on the sort label are registered as child clicks, so the host's item-child click listener
 * receives them.
 */
package com.melrevo.qingquvideo.ui.main.mine

import android.content.Context
import android.support.v4.content.ContextCompat
import android.view.ViewGroup
import com.chad.library.adapter.base.BaseViewHolder
import com.chad.library.adapter.base.entity.MultiItemEntity
import com.shuyu.gsyvideoplayer.utils.CommonUtil
import com.melrevo.qingquvideo.R
import com.melrevo.qingquvideo.bean.UserMainSortEntity
import com.melrevo.qingquvideo.bean.VideoBean
import com.melrevo.qingquvideo.common.setGridVideoWithoutAvatar
import com.melrevo.qingquvideo.ui.main.home.adapter.VIDEO_LIST_ITEM_VIDEO
import com.melrevo.qingquvideo.util.adapter.BaseMultiItemExpandAdapter

class UserMainPageAdapter(data: MutableList<MultiItemEntity>, private val context: Context) :
    BaseMultiItemExpandAdapter<MultiItemEntity, BaseViewHolder>(data) {

    init {
        addItemType(VIDEO_LIST_ITEM_VIDEO, R.layout.layout_item_user_video_grid)
        addItemType(ITEM_TYPE_SORT, R.layout.layout_item_all_video)
        addItemType(ITEM_TYPE_EMPTY, R.layout.layout_list_empty_user_main)
    }

    /**
     * Read once at construction; a rotation or resize afterwards is not picked up.
     */
    private var mScreenWidth = CommonUtil.getScreenWidth(context)

    override fun convert(helper: BaseViewHolder, item: MultiItemEntity) {
        when (helper.itemViewType) {
            VIDEO_LIST_ITEM_VIDEO -> {
                // The cast requires the grid item layout's params to be MarginLayoutParams.
                val layoutParams = helper.itemView.layoutParams as ViewGroup.MarginLayoutParams
                // Positions 1 and 2 are the two entries right after the header at index 0.
                if (helper.adapterPosition in 1..2 && (data[0] as UserMainSortEntity).backgroundIsWhite) {// 首行在白色背景下不留上边距
                    layoutParams.topMargin = 0
                } else {
                    // The 11dp margin is set again on every bind because a recycled view may still
                    // carry the 0 margin from an earlier position.
                    layoutParams.topMargin = CommonUtil.dip2px(mContext, 11.0F)
                }
                // Assigning the params back makes the view lay out again with the changed margin.
                helper.itemView.layoutParams = layoutParams
                item as VideoBean
                setGridVideoWithoutAvatar(context, mScreenWidth, helper, item)
            }
            ITEM_TYPE_SORT -> {
                setFullSpan(helper)
                item as UserMainSortEntity
                // A sortType of 1 shows "热门"; any other value, including 0, shows "最新".
                if (item.sortType == 1) {
                    helper.setText(R.id.all_video_sort_text, "热门")
                } else {
                    helper.setText(R.id.all_video_sort_text, "最新")
                }
                if (item.backgroundIsWhite) {
                    helper.itemView.setBackgroundColor(ContextCompat.getColor(context, R.color.white))
                } else {
                    helper.itemView.setBackgroundColor(ContextCompat.getColor(context, R.color.cf7f7f7))
                }
                // For example, groupName "All" with videos = 12 displays "All(12)".
                helper.setText(R.id.all_video_text, item.groupName + "(${item.videos})")
                helper.addOnClickListener(R.id.all_video_sort_text)
            }
            ITEM_TYPE_EMPTY -> {
                // Only the span is set; the placeholder layout needs no data.
                setFullSpan(helper)
            }
        }
    }
}

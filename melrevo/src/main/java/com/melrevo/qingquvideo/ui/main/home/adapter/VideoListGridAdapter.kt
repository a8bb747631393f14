/*
 * Binds a mixed list of section-title rows and video cells for a multi-column grid. Title rows
 * take the full row width. They show the title with its count and an icon picked from the shared
 * my_video_list_display_type, and they expose that icon to the host's child-click listener. Video
 * cells get an 11dp top margin, which is dropped for the first row when mFirstRowMargin is false.
 * They are then filled by setGridVideo or setGridVideoWithoutAvatar, depending on showUserInfo.
 */
package com.melrevo.qingquvideo.ui.main.home.adapter

import android.content.Context
import android.view.ViewGroup
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.chad.library.adapter.base.entity.MultiItemEntity
import com.shuyu.gsyvideoplayer.utils.CommonUtil
import com.melrevo.qingquvideo.R
import com.melrevo.qingquvideo.bean.VideoBean
import com.melrevo.qingquvideo.bean.VideoTitleEntity
import com.melrevo.qingquvideo.bean.my_video_list_display_type
import com.melrevo.qingquvideo.common.setGridVideo
import com.melrevo.qingquvideo.common.setGridVideoWithoutAvatar

/**
 * 说明：视频的grid列表
 */
class VideoListGridAdapter(
    data: MutableList<MultiItemEntity>,
    context: Context,
    private val showUserInfo: Boolean = true,
    private var mFirstRowMargin: Boolean = true //第一行是否顶部需要margin
) : BaseMultiItemQuickAdapter<MultiItemEntity, BaseViewHolder>(data) {

    /**
     * Read once at construction and passed unchanged to whichever grid binder fills each video
     * cell.
     */
    private var mScreenWidth = CommonUtil.getScreenWidth(context)

    init {
        // The same showUserInfo flag picks the binder in convert, so the layout and the binder for
        // a video cell always change together.
        addItemType(VIDEO_LIST_ITEM_VIDEO, if (showUserInfo)
            R.layout.layout_item_video_grid else R.layout.layout_item_user_video_grid)
        addItemType(VIDEO_LIST_ITEM_TITLE, R.layout.layout_video_sort_title)
    }

    override fun convert(helper: BaseViewHolder, multiItemEntity: MultiItemEntity) {
        when (helper.itemViewType) {
            VIDEO_LIST_ITEM_TITLE -> {
                setFullSpan(helper)
                val videoTitleEntity = multiItemEntity as VideoTitleEntity
                // Shows the name followed by the count in parentheses; a name of Hot with a count
                // of 12 gives Hot(12).
                helper.setText(R.id.video_sort_title_text, videoTitleEntity.titleName + "(" + videoTitleEntity.count + ")")
                helper.setImageResource(R.id.video_sort_title_icon,
                    if (my_video_list_display_type == 1) R.mipmap.icon_home_single
                    else R.mipmap.icon_home_biserial
                )
                helper.addOnClickListener(R.id.video_sort_title_icon)
            }

            VIDEO_LIST_ITEM_VIDEO -> {
                val item = helper.itemView
                val layoutParams = item.layoutParams as ViewGroup.MarginLayoutParams
                // Set again on every bind because view holders are recycled. Without this, a
                // holder whose margin was zeroed for the first row would keep that zero margin in
                // later rows.
                layoutParams.topMargin = CommonUtil.dip2px(mContext, 11f)
                if (!mFirstRowMargin) {
                    // Scans the whole list on each bind. With a title present, positions 1 and 2
                    // are taken as the two first-row cells below it; without a title, positions 0
                    // and 1 are.
                    val any = data.any { it.itemType == VIDEO_LIST_ITEM_TITLE }
                    when { //第一行去除顶部间距
                        any && helper.adapterPosition in 1..2 -> layoutParams.topMargin = 0
                        !any && helper.adapterPosition in 0..1 -> layoutParams.topMargin = 0
                    }
                }
                item.layoutParams = layoutParams
                if (showUserInfo)
                    setGridVideo(
                        mContext, mScreenWidth,
                        helper, multiItemEntity as VideoBean
                    )
                else setGridVideoWithoutAvatar(
                    mContext, mScreenWidth,
                    helper, multiItemEntity as VideoBean
                )
            }
        }
    }

}

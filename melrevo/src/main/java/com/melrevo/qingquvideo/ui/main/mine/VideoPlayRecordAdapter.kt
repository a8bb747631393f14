/*
 * Binds a play-history grid that mixes video cells with time-divider rows, choosing the layout in
 * init and the binding in convert by view type. Video cells are filled by setGridVideo using the
 * screen width read at construction. Tapping a cell opens the video detail with the tag
 * "pqvideoApp-playHistory". Divider rows span the full width and show the item's timeDesc.
 */
package com.melrevo.qingquvideo.ui.main.mine

import android.content.Context
import com.chad.library.adapter.base.BaseViewHolder
import com.chad.library.adapter.base.entity.MultiItemEntity
import com.shuyu.gsyvideoplayer.utils.CommonUtil
import com.melrevo.qingquvideo.R
import com.melrevo.qingquvideo.bean.VideoBean
import com.melrevo.qingquvideo.bean.VideoListTimeItem
import com.melrevo.qingquvideo.common.setGridVideo
import com.melrevo.qingquvideo.ui.VideoDetailActivity
import com.melrevo.qingquvideo.ui.main.home.adapter.VIDEO_LIST_ITEM_TIME
import com.melrevo.qingquvideo.ui.main.home.adapter.VIDEO_LIST_ITEM_VIDEO
import com.melrevo.qingquvideo.util.adapter.BaseMultiItemExpandAdapter

class VideoPlayRecordAdapter(data: MutableList<MultiItemEntity>, context: Context) :
    BaseMultiItemExpandAdapter<MultiItemEntity, BaseViewHolder>(data) {

    init {
        addItemType(VIDEO_LIST_ITEM_VIDEO, R.layout.layout_item_video_grid)
        addItemType(VIDEO_LIST_ITEM_TIME, R.layout.layout_item_time_divider)
    }

    /**
     * The constructor's context is used only here; binding uses the adapter's mContext.
     */
    private var mScreenWidth = CommonUtil.getScreenWidth(context)

    override fun convert(helper: BaseViewHolder, item: MultiItemEntity) {
        when (helper.itemViewType) {
            VIDEO_LIST_ITEM_VIDEO -> {
                item as VideoBean
                setGridVideo(mContext, mScreenWidth, helper, item)
                // The listener is set again on every bind so the captured item matches the row's
                // current data after recycling.
                helper.itemView.setOnClickListener {
                    VideoDetailActivity.launchActivity(mContext, item,"pqvideoApp-playHistory")
                }
            }
            VIDEO_LIST_ITEM_TIME -> {
                // Without a full span the divider would occupy a single grid cell beside videos.
                setFullSpan(helper)
                item as VideoListTimeItem
                helper.setText(R.id.item_divider_text_text, item.timeDesc)
            }
        }
    }
}

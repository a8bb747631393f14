/*
 * Shows video search results on top of SearchKeywordAdapter. The base convert runs first, then
 * video rows are filled by setGridVideo using the screen width read at construction. The title
 * view is then shown with keyword matches highlighted, or hidden when the title is empty. Tapping
 * a row opens the video detail with the video id, the uploader id and the tag "pqvideoApp-search".
 */
package com.melrevo.qingquvideo.ui.main.search.adapter

import android.content.Context
import android.text.Html
import android.text.TextUtils
import com.chad.library.adapter.base.BaseViewHolder
import com.chad.library.adapter.base.entity.MultiItemEntity
import com.shuyu.gsyvideoplayer.utils.CommonUtil
import com.melrevo.qingquvideo.R
import com.melrevo.qingquvideo.bean.VideoBean
import com.melrevo.qingquvideo.common.setGridVideo
import com.melrevo.qingquvideo.ui.VideoDetailActivity
import com.melrevo.qingquvideo.ui.main.home.adapter.VIDEO_LIST_ITEM_VIDEO

class SearchVideoAdapter(data: List<MultiItemEntity>, context: Context) :
    SearchKeywordAdapter<MultiItemEntity, BaseViewHolder>(data) {

    init {
        addItemType(VIDEO_LIST_ITEM_VIDEO, R.layout.layout_item_video_grid)
    }

    /**
     * Read once from the constructor's context; binding itself uses mContext.
     */
    var screenWidth = CommonUtil.getScreenWidth(context)

    override fun convert(helper: BaseViewHolder, item: MultiItemEntity) {
        // Base binding runs first; only VIDEO_LIST_ITEM_VIDEO rows get the work below.
        super.convert(helper, item)

        if (item.itemType == VIDEO_LIST_ITEM_VIDEO) {
            item as VideoBean
            setGridVideo(mContext, screenWidth, helper, item)

            helper.itemView.setOnClickListener {
                VideoDetailActivity.launchActivity(
                    mContext,
                    item.id,
                    item.user?.id ?: -1,
                    "pqvideoApp-search"
                )
            }

            if (TextUtils.isEmpty(item.title)) {
                // Passing false to setGone hides the title view completely for a null or empty
                // title.
                helper.setGone(R.id.item_video_grid_video_title, false)
            } else {
                // The view is shown explicitly because a recycled row may have been hidden for an
                // earlier empty title.
                helper.setVisible(R.id.item_video_grid_video_title, true)
                // This overrides any text set earlier for this view. Matching is case-sensitive
                // and only the keyword is wrapped, without encoding the title. Example: title "cat
                // video" with keyword "cat" becomes "<font color='#08B706'>cat</font> video", with
                // "cat" drawn in color.
                helper.setText(
                    R.id.item_video_grid_video_title,
                    Html.fromHtml(
                        item.title?.replace(
                            keyword,
                            "<font color='#08B706'>$keyword</font>",
                            false
                        )
                    )
                )
            }
        }
    }
}

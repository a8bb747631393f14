/*
 * Binds each VideoPageEntity to a VideoListPager view, passing on a horizontal-selection listener.
 * A full bind hands the pager the item and its adapter position. A partial bind uses payloads to
 * refresh follow status, hide the vertical scroll guide, or start or resume playback without
 * rebuilding the page. When a holder is recycled, its pager is cancelled. The page type constants
 * are declared next to the adapter.
 */
package com.cytelix.piaoquanvideoplus.adapter

import android.util.Log
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.cytelix.piaoquanvideoplus.R
import com.cytelix.piaoquanvideoplus.util.adapter.BaseQuickExpandAdapter
import com.cytelix.piaoquanvideoplus.view.HorizonSelectedListener
import com.cytelix.piaoquanvideoplus.view.VideoListPager

const val VIDEO_PAGER_PAYLOAD_START_PLAY = "video_pager_payload_start_play"
const val VIDEO_PAGER_PLAYLOAD_RESUME_PLAY = "video_pager_playload_resume_play"
const val VIDEO_PAGER_PAYLOAD_FOLLOW = "VIDEO_PAGER_PAYLOAD_FOLLOW"
class VideoPageAdapter(layoutResId: Int, data: MutableList<VideoPageEntity>) : BaseQuickExpandAdapter<VideoPageEntity, BaseViewHolder>(layoutResId, data) {

    private var mHorizonSelectedListener: HorizonSelectedListener? = null

    /**
     * convert reads this field on each full bind, so pagers bound before the listener is set keep
     * the previous value until they are bound again.
     */
    fun setHorizonSelectedListener(horizonSelectedListener: HorizonSelectedListener) {
        mHorizonSelectedListener = horizonSelectedListener
    }

    override fun convert(helper: BaseViewHolder, item: VideoPageEntity, position: Int, payloads: MutableList<Any>) {
        super.convert(helper, item, position, payloads)
        val videoPageView = helper.getView<VideoListPager>(R.id.video_list_pager_view)
        Log.e("dev_tag","videoPageAdapter [payload] position = ${position} payloads = ${payloads}")
        // With no payload there is no partial update to apply, so the method stops after the base
        // call.
        if (payloads.isEmpty()) {
            return
        }
        // Only the first payload is handled, and any further payloads in the same batch are
        // ignored.
        val payload = payloads[0]
        when (payload) {
            is String -> {
                if (payload == VIDEO_PAGER_PAYLOAD_FOLLOW) {
                    videoPageView.refreshFollowStatus()
                } else if (payload == "SCROLL_VERTICAL_GUIDE") {
                    videoPageView.hideVerticalScrollGuide()
                }
            }
            is PlayPayload -> {
                videoPageView.playCurrentFromPayload(payload)
            }
            is ResumePayload -> {
                videoPageView.resumeCurrentFromPayload()
            }
        }
    }

    override fun convert(helper: BaseViewHolder, item: VideoPageEntity) {
        val videoPageView = helper.getView<VideoListPager>(R.id.video_list_pager_view)
        videoPageView.setHorizonSelectedListener(mHorizonSelectedListener)
        videoPageView.setPageData(item, helper.adapterPosition)
    }

    override fun onViewRecycled(helper: BaseViewHolder) {
        super.onViewRecycled(helper)
        val viewOrNull = helper.getViewOrNull<VideoListPager>(R.id.video_list_pager_view)
        // getViewOrNull returns null when the layout lacks this id, in which case nothing is
        // cancelled.
        viewOrNull?.let { it.cancel() }
    }

}
const val PAGE_TYPE_MAIN: Int = 1000
const val PAGE_TYPE_DETAIL: Int = 1001
/**
 * This is 1002, one past the detail page type.
 */
const val PAGE_TYPE_FOLLOW: Int = PAGE_TYPE_DETAIL + 1

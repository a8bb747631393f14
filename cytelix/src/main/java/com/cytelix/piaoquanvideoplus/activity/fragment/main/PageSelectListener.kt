/*
 * Reacts to the recommend feed settling on a page: it updates the RecommendFragment's selected
 * position, releases players unless in full screen, starts the selected page, preloads the next
 * page's video and requests more videos near the end. All the state it reads and writes belongs to
 * the fragment.
 */
package com.cytelix.piaoquanvideoplus.activity.fragment.main

import android.util.Log
import com.cytelix.piaoquanvideoplus.Constants
import com.cytelix.piaoquanvideoplus.common.ScrollGuideHideEvent
import com.cytelix.piaoquanvideoplus.h5.redpacket.doAfterGetActivityInfo
import com.cytelix.piaoquanvideoplus.videoproxy.videoProxyPreload
import com.cytelix.piaoquanvideoplus.view.recycler.OnPagerListener
import com.shuyu.gsyvideoplayer.GSYVideoManager

import org.greenrobot.eventbus.EventBus

class PageSelectListener(private val fragment: RecommendFragment) : OnPagerListener {
    override fun onInitComplete() {
    }

    override fun onPageRelease(isNext: Boolean, position: Int) {
    }

    override fun onPageSelected(position: Int, isBottom: Boolean) {
        Log.e(
            "pagerLog",
            "page mSelectListPosition = ${fragment.mSelectListPosition} , position $position selected"
        )
        // Posts the hide event once, on the first move off page 0.
        if (!fragment.hasHideScrollGuide && fragment.mSelectListPosition == 0 && position > 0) {
            EventBus.getDefault().post(ScrollGuideHideEvent())
            fragment.hasHideScrollGuide = true
        }
        // Measured against the old position before it is overwritten: 3 to 4, or 3 to 3, counts as
        // scrollUp, while 4 to 3 does not.
        val scrollUp = position - fragment.mSelectListPosition >= 0
        fragment.mSelectListPosition = position
        if (!GSYVideoManager.isFullState(fragment.activity)) {
            val action = PageSelectedAction(this)
            doAfterGetActivityInfo(false, action)
            GSYVideoManager.releaseAllVideos()
        }

        if (fragment.mSelectListPosition < fragment.mVideoPageAdapter.data.size) {
            if (fragment.mVideoPageAdapter.getItem(fragment.mSelectListPosition) != null) {
                fragment.startPlay(if (scrollUp) 12 else 11, "userSlideSingle")
            }
            if (fragment.mSelectListPosition + 1 < fragment.mVideoPageAdapter.data.size) {
                fragment.mVideoPageAdapter.getItem(fragment.mSelectListPosition + 1).run {
                    videoProxyPreload(listVideos[this.currentPosition].videoPath)
                }
            }
            // With 10 items at position 7, 10 - 8 = 2 pages remain, so more load if 2 is within
            // DEFAULT_PRE_REQUEST_SIZE.
            if (scrollUp &&
                fragment.mVideoPageAdapter.data.size - (fragment.mSelectListPosition + 1) <= Constants.DEFAULT_PRE_REQUEST_SIZE
            ) {
                fragment.getVideos(loadMore = true)
            }
        }
    }

}

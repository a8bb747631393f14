/*
 * Reacts to page changes in the follow video pager. When a new, in-range page is selected, it
 * hides the update icon and records the position. Unless the player is in full screen, it also
 * runs the activity-info callback and releases players. It then starts playback, preloads the next
 * video and requests more pages near the end. The other callbacks do nothing.
 */
package com.cytelix.piaoquanvideoplus.activity.fragment.main

import android.view.View

import com.cytelix.piaoquanvideoplus.h5.redpacket.doAfterGetActivityInfo
import com.cytelix.piaoquanvideoplus.videoproxy.videoProxyPreload
import com.cytelix.piaoquanvideoplus.view.recycler.OnPagerListener
import com.shuyu.gsyvideoplayer.GSYVideoManager
import com.shuyu.gsyvideoplayer.utils.Debuger

import kotlinx.android.synthetic.main.fragment_follow.*

class VideoPagerListener(private val fragment: FollowFragment) : OnPagerListener {
    override fun onInitComplete() {
    }

    override fun onPageRelease(isNext: Boolean, position: Int) {
    }

    override fun onPageSelected(position: Int, isBottom: Boolean) {
        Debuger.printfError("nieqi", "page $position selected")
        // Reselecting the current page, or a position past the adapter data, is ignored.
        if (position == fragment.mSelectListPosition
            || position >= fragment.mVideoPageAdapter.data.size
        ) {
            return
        }
        fragment.update_follow_icon.visibility = View.GONE
        // Direction is computed before mSelectListPosition is overwritten, e.g. moving from 3 to 4
        // plays with reason 12, and from 4 to 3 with 11.
        val isNext = position - fragment.mSelectListPosition > 0
        fragment.mSelectListPosition = position
        if (!GSYVideoManager.isFullState(fragment.activity)) {
            doAfterGetActivityInfo(false, PageSelectedCallback(this))
            GSYVideoManager.releaseAllVideos()
        }
        if (fragment.mVideoPageAdapter.getItem(fragment.mSelectListPosition) != null) {
            fragment.startPlay(if (isNext) 12 else 11, "userSlideSingle")
        }
        if (fragment.mSelectListPosition + 1 < fragment.mVideoPageAdapter.data.size) {
            // Preloads the next item's current video, taken from its listVideos at
            // currentPosition.
            videoProxyPreload((fragment.mVideoPageAdapter.getItem(fragment.mSelectListPosition + 1).listVideos[fragment.mVideoPageAdapter.getItem(
                fragment.mSelectListPosition + 1
            ).currentPosition]).videoPath)
        }
        // Load the next page when close to the end of the list
        if (isNext && !fragment.mLoadMoreEnd && fragment.mVideoPageAdapter.data.size - fragment.mSelectListPosition < 2) {
            // With 10 items, selecting position 9 gives 10 - 9 = 1 < 2 and loads more, while
            // position 8 gives 2 and does not.
            fragment.getFollowVideos(true)
        }
    }
}

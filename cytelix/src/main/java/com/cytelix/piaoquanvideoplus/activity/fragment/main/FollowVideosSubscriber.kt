/*
 * Applies a page of followed videos to the fragment's video pager. A first-page response replaces
 * the adapter data, may show an update-count badge, rewinds to position 0 and starts playback. A
 * load-more response appends items, or marks the list as ended when empty. requestComplete then
 * clears the load-more flag, the refresh indicator and the loading layout.
 */
package com.cytelix.piaoquanvideoplus.activity.fragment.main

import android.view.View

import com.cytelix.piaoquanvideoplus.adapter.VideoPageEntity
import com.cytelix.piaoquanvideoplus.bean.VideoBean
import com.cytelix.piaoquanvideoplus.http.BaseResponseSubscriber
import com.cytelix.piaoquanvideoplus.util.ToastUtil
import com.cytelix.piaoquanvideoplus.videoproxy.videoProxyPreload
import com.shuyu.gsyvideoplayer.GSYVideoManager

import kotlinx.android.synthetic.main.fragment_follow.*

class FollowVideosSubscriber(internal val fragment: FollowFragment, private val loadMore: Boolean,
                             private val updateCount: Int) : BaseResponseSubscriber<List<VideoBean>>() {
    override fun responseOnNext(videoUpdate: List<VideoBean>?) {
        // An empty first page clears the list, and playback is released only when this page is on
        // screen.
        if (videoUpdate.isNullOrEmpty() && !loadMore) {
            if (fragment.isCurrentPageShow()) {
                GSYVideoManager.releaseAllVideos()
            }
            fragment.setListEmpty()
            fragment.mHasVideo = false
        }
        // Setting mLoadMoreEnd stops VideoPagerListener from requesting further pages.
        if (videoUpdate.isNullOrEmpty() && loadMore) {
            fragment.mLoadMoreEnd = true
        }
        if (!videoUpdate.isNullOrEmpty()) {
            fragment.mHasVideo = true
            val videoPageEntities = ArrayList<VideoPageEntity>()
            for ((i, v) in videoUpdate.withIndex()) {
                v.belongPageSource = "speedApp-follow"
                // On load-more, positions continue from the current adapter size, e.g. 10 existing
                // items and i = 0 gives 10. A first page starts at 0.
                videoPageEntities.add(
                    VideoPageEntity(v, 0, false,
                        (if (loadMore) fragment.mVideoPageAdapter.data.size else 0) + i,
                        pageType = 1002, listVideos = mutableListOf(v))
                )
                // Only the first two videos of a fresh page are preloaded through the video proxy.
                if (!loadMore && i < 2) {
                    videoProxyPreload(v.videoPath!!)
                }
            }
            if (loadMore) {
                fragment.mVideoPageAdapter.addData(videoPageEntities)
            } else {
                if (updateCount > 0) {
                    fragment.update_count_text.visibility = View.VISIBLE
                    // Counts above 99 are shown as 99, e.g. 150 becomes 99.
                    fragment.update_count_text.text =
                        if (updateCount > 0) "${Math.min(updateCount, 99)}条更新" else "暂无更新"
                    // Posts UpdateCountDismissRunnable on the fragment's dismiss handler 2500 ms
                    // later.
                    fragment.mUpdateCountDismissHandler.postDelayed(UpdateCountDismissRunnable(this), 2500)
                }
                val oldSize = fragment.mVideoPageAdapter.data.size
                if (fragment.isCurrentPageShow()) {
                    // Players are released before setNewData replaces the items. Playback then
                    // restarts at position 0 through startPlay.
                    GSYVideoManager.releaseAllVideos()
                }
                fragment.mVideoPageAdapter.setNewData(videoPageEntities)
                fragment.swipe_target.scrollToPosition(0)
                fragment.mSelectListPosition = 0
                fragment.startPlay(24, "autoStart")
            }
        }
    }

    override fun requestComplete() {
        super.requestComplete()
        fragment.mIsLoadingMore = false
        fragment.swipe_refresh_layout.isRefreshing = false
        fragment.loading_layout.visibility = View.GONE
    }

    override fun responseOnError(message: String?) {
        super.responseOnError(message)
        message?.let {
            ToastUtil.showToast(it)
        }
    }
}

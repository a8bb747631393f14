/*
 * Handles a batch of videos loaded for RecommendFragment: it clears the loading and refresh
 * indicators, tags each video and wraps it in a VideoPageEntity, then either replaces the list or
 * appends to it. A replace also shows the recommended-count banner, schedules its dismissal after
 * 2.5 s, scrolls to the top and restarts playback. It is invoked with the result, the server's
 * ExtData and whether the data came from the cache.
 */
package com.cytelix.piaoquanvideoplus.activity.fragment.main

import android.util.Log
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.cytelix.piaoquanvideoplus.R
import com.cytelix.piaoquanvideoplus.adapter.VideoPageEntity
import com.cytelix.piaoquanvideoplus.bean.ExtData
import com.cytelix.piaoquanvideoplus.bean.VideoBean
import com.cytelix.piaoquanvideoplus.videoproxy.videoProxyPreload
import com.cytelix.piaoquanvideoplus.view.BetterGesturesRecyclerView
import com.shuyu.gsyvideoplayer.GSYVideoManager

class VideoListCallback(
    val fragment: RecommendFragment,
    private val isLoadMore: Boolean,
    private val isPageFirstLoad: Boolean
) : (List<VideoBean>?, ExtData?, Boolean) -> Unit {
    override fun invoke(result: List<VideoBean>?, extData: ExtData?, isFromCache: Boolean) {
        // Reset first, so a null or empty result still clears the loading state and allows the
        // next load.
        fragment.mIsLoadingMore = false
        fragment.requireView().findViewById<RelativeLayout>(R.id.loading_layout).visibility = View.GONE
        fragment.requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).isRefreshing = false
        result?.let { t ->
            if (t.isNotEmpty()) {
                val list = arrayListOf<VideoPageEntity>()
                // Appended items continue the adapter's numbering: with 10 items already shown, a
                // load-more batch gets positions 10, 11 and on, while a replace starts at 0.
                val preCount = if (isLoadMore) fragment.mVideoPageAdapter.data.size else 0
                t.forEachIndexed { index, item ->
                    if (index == 0 && this.isPageFirstLoad && fragment.mVideoPageAdapter.data.size == 0) {
                        item.showScrollGuideIcon = true
                    }
                    item.belongPageSource = "speedApp-category"
                    item.extData = extData
                    item.pageCategoryId = fragment.mPageCategoryId
                    // Only a non-load-more batch preloads its first two videos, and videoPath must
                    // be non-null here or the !! throws.
                    if (!isLoadMore && index < 2) {
                        videoProxyPreload(item.videoPath!!)
                    }
                    val itemEntity = VideoPageEntity(item, 0, false, preCount + index, listVideos = mutableListOf(item))
                    list.add(itemEntity)
                }
                Log.e("videoInject", "id = ${fragment.mPageCategoryId} mInsertedWhenRefreshing = ${fragment.mInsertedWhenRefreshing}")
                // The list is replaced unless this is a load-more or mInsertedWhenRefreshing is
                // set; in those cases the batch is appended and the flag cleared.
                if (!isLoadMore && !fragment.mInsertedWhenRefreshing) {
                    // Read before setNewData, so the start reason is 21 for a previously empty
                    // list and 24 otherwise.
                    val firstPage = fragment.mVideoPageAdapter.data.size <= 0
                    if (fragment.isCurrentPageShow()) {
                        GSYVideoManager.releaseAllVideos()
                    }
                    fragment.mVideoPageAdapter.setNewData(list)
                    fragment.resetUpdateCountDismissAnimation()
                    fragment.requireView().findViewById<TextView>(R.id.recommend_count_text).visibility = View.VISIBLE
                    fragment.requireView().findViewById<TextView>(R.id.recommend_count_text).text =
                        "已为您推荐${Math.min(list.size, 99)}条视频"
                    fragment.mUpdateCountDismissHandler.postDelayed(
                        UpdateCountDismissRunnable(this, extData, isFromCache),
                        2500L
                    )
                    fragment.requireView().findViewById<BetterGesturesRecyclerView>(R.id.swipe_target).scrollToPosition(0)
                    fragment.mSelectListPosition = 0
                    fragment.startPlay(if (firstPage) 21 else 24, "autoStart")
                } else {
                    fragment.mVideoPageAdapter.addData(list)
                    fragment.mInsertedWhenRefreshing = false
                }

                // Keeps pages ahead: with 8 items (lastIndex 7) at position 5 the gap is 2, so
                // another page is requested.
                if (fragment.mVideoPageAdapter.data.lastIndex - fragment.mSelectListPosition <= 2) {
                    fragment.getVideos(loadMore = true)
                }
            }
            if (isFromCache) {
                fragment.mPageNum++
            }
        }

    }
}

/*
 * Handles the list of followed users with new uploads, shown in the fragment's avatar list. On a
 * pull refresh, a non-empty list replaces the avatars. If refreshFollowVideos is set, it also
 * chains a follow-update summary request through FollowUpdateSummarySubscriber, which reads this
 * object's fragment and pullRefresh. An empty list hides the avatars, marks that there is no video
 * and stops refreshing and loading. Otherwise the response is a load-more page: users already in
 * the adapter are dropped and the rest appended, and load-more ends when nothing new remains.
 */
package com.cytelix.piaoquanvideoplus.activity.fragment.main

import android.view.View

import com.cytelix.piaoquanvideoplus.api.RequestService
import com.cytelix.piaoquanvideoplus.bean.UpdateFollower
import com.cytelix.piaoquanvideoplus.http.BaseResponseSubscriber
import com.cytelix.piaoquanvideoplus.util.Utils
import com.shuyu.gsyvideoplayer.GSYVideoManager

import kotlinx.android.synthetic.main.fragment_follow.*

class UpdateFollowersSubscriber(val fragment: FollowFragment, val pullRefresh: Boolean,
                                val refreshFollowVideos: Boolean) : BaseResponseSubscriber<List<UpdateFollower>>() {

    override fun responseOnNext(updateFollowers: List<UpdateFollower>?) {
        if (pullRefresh) {
            if (Utils.listNotEmpty(updateFollowers)) {
                fragment.avatar_list.visibility = View.VISIBLE
                fragment.avatar_list.scrollToPosition(0)
                // setNewInstance receives a mutable copy of the response list.
                fragment.mUpdateFollowerAdapter.setNewInstance(updateFollowers?.toMutableList())
                if (refreshFollowVideos) {
                    // The chained request is added to the fragment's mRxManager.
                    fragment.mRxManager.add(
                        RequestService.getInstance()
                            .getFollowUpdateInfo()
                            .subscribe(FollowUpdateSummarySubscriber(this))
                    )
                }
            } else {
                // Players are released only while this page is visible.
                if (fragment.isCurrentPageShow()) {
                    GSYVideoManager.releaseAllVideos()
                }
                fragment.mHasVideo = false
                fragment.swipe_refresh_layout.isRefreshing = false
                fragment.avatar_list.visibility = View.GONE
                fragment.setAvatarEmpty()
                fragment.loading_layout.visibility = View.GONE
            }
        } else {
            // Drop followers that are already shown in the avatar list
            val validData = ArrayList<UpdateFollower>()
            if (!updateFollowers.isNullOrEmpty()) {
                validData.addAll(updateFollowers)
                val iterator =  validData.iterator()
                while (iterator.hasNext()) {
                    val updateFollower = iterator.next()
                    // Matching is by uid against the adapter's current data only, so duplicates
                    // within the response itself are kept.
                    val remove = fragment.mUpdateFollowerAdapter.data.indexOfFirst {
                        it.uid == updateFollower.uid
                    } != -1
                    if (remove) {
                        iterator.remove()
                    }
                }
            }
            if (Utils.listNotEmpty(validData)) {
                fragment.mUpdateFollowerAdapter.addData(validData)
                fragment.mUpdateFollowerAdapter.loadMoreModule.loadMoreComplete()
            } else {
                // An empty result, including one where every user was already shown, ends
                // load-more.
                fragment.mUpdateFollowerAdapter.loadMoreModule.loadMoreEnd(true)
            }
        }
    }

    override fun responseOnError(message: String?) {
        super.responseOnError(message)
        // The refresh indicator is stopped for both kinds of request.
        fragment.swipe_refresh_layout.isRefreshing = false
        // A failed pull refresh only hides the loading layout; a failed load-more can be retried.
        if (pullRefresh) {
            fragment.loading_layout.visibility = View.GONE
        } else {
            fragment.mUpdateFollowerAdapter.loadMoreModule.loadMoreFail()
        }
    }
}

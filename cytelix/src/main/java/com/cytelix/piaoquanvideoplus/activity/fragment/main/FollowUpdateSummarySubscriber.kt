/*
 * On a follow-update summary, asks the fragment to reload followed videos with load-more off,
 * passing the parent's pull-refresh flag and the new-video count, or 0 when missing.
 */
package com.cytelix.piaoquanvideoplus.activity.fragment.main

import com.cytelix.piaoquanvideoplus.bean.FollowUpdateSummary
import com.cytelix.piaoquanvideoplus.http.BaseResponseSubscriber

class FollowUpdateSummarySubscriber(val parent: UpdateFollowersSubscriber) :
    BaseResponseSubscriber<FollowUpdateSummary>() {
    override fun responseOnNext(followUpdateSummary: FollowUpdateSummary?) {
        parent.fragment.getFollowVideos(false, parent.pullRefresh,
            followUpdateSummary?.countIdolsUploadNewVideo ?: 0)
    }

}

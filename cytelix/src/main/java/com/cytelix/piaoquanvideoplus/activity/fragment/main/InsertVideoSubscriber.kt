/*
 * Turns a user header response into a FollowedEvent on the default EventBus, pairing its follow
 * flag with the video uploader's uid, or 0 when the video has no user.
 */
package com.cytelix.piaoquanvideoplus.activity.fragment.main

import com.cytelix.piaoquanvideoplus.bean.UserMainHeaderBean
import com.cytelix.piaoquanvideoplus.bean.VideoBean
import com.cytelix.piaoquanvideoplus.common.FollowedEvent
import com.cytelix.piaoquanvideoplus.http.BaseResponseSubscriber

import org.greenrobot.eventbus.EventBus

class InsertVideoSubscriber(private val videoBean: VideoBean) : BaseResponseSubscriber<UserMainHeaderBean>() {
    override fun responseOnNext(t: UserMainHeaderBean) {
        EventBus.getDefault().post(FollowedEvent(videoBean.user?.uid ?: 0, t.isFollowed))
    }
}

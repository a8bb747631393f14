/*
 * Starts the update-count dismiss animation of whichever fragment it holds: the RecommendFragment
 * reached through a VideoListCallback, or the FollowFragment taken from a FollowVideosSubscriber.
 */
package com.cytelix.piaoquanvideoplus.activity.fragment.main

import com.cytelix.piaoquanvideoplus.bean.ExtData

class UpdateCountDismissRunnable(
    private val callback: VideoListCallback?,
    private val extData: ExtData?,
    private val isFromCache: Boolean
) : Runnable {
    private var followFragment: FollowFragment? = null

    /** The Follow feed's form: hides its update count. */
    constructor(subscriber: FollowVideosSubscriber) : this(null, null, false) {
        followFragment = subscriber.fragment
    }

    /**
     * Both calls are null-safe, so an absent source is skipped.
     */
    override fun run() {
        callback?.fragment?.updateCountDismissAnimation?.start()
        followFragment?.updateCountDismissAnimation?.start()
    }
}

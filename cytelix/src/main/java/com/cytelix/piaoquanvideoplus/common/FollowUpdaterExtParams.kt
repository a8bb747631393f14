package com.cytelix.piaoquanvideoplus.common

/**
 * Holds a button index and a followed user id, both defaulting to zero.
 */
data class FollowUpdaterExtParams(
    var buttonIndex: Int = 0,
    var followUserId: Int = 0
)

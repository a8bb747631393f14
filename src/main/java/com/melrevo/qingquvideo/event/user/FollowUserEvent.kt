package com.melrevo.qingquvideo.event.user

/**
 * [type] 1: the user is followed now, 2: no longer followed.
 */
data class FollowUserEvent(val userId: Int, val type: Int)

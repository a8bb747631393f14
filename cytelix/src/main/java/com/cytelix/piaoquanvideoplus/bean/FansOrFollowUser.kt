/*
 * One entry in the fan, follow and subscriber lists UserService loads.
 */
package com.cytelix.piaoquanvideoplus.bean

data class FansOrFollowUser(var uid: Int = 0, var nickName: String? = null, var avatarUrl: String? = null, var lastTimestamp: Long = 0)

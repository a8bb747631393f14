package com.melrevo.qingquvideo.bean

/**
 * A user as search and recommendation lists show him; the lists write [followed] and read [isFollowed].
 */
data class WxUserInfoSimpleVO(
    val uid: Int = 0,
    val avatarUrl: String? = null,
    val nickName: String = "",
    val videos: Int = 0,
    val fans: Int = 0,
    val tagNames: String? = null,
    var followed: Boolean = false
) {
    val isFollowed: Boolean get() = followed
}

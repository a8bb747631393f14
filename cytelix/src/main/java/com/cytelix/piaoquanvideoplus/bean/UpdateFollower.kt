package com.cytelix.piaoquanvideoplus.bean

/**
 * Every field has a default, so it can be built with no arguments and filled in later.
 */
data class UpdateFollower(
    // 头像地址
    var avatarUrl: String = "",
    // 是否是vip
    var vipStatus: Int = 0,
    //是否已经关注
    var isFollowed: Boolean = false,
    // 名称
    var nickName: String = "",
    //用户id
    var uid: Int = 0,
    //	是否相互关注
    var isBothFollow: Boolean = false,
    //	是否有更新
    var updated: Int = 0,
    // 时间戳
    var lastTimestamp: Long = 0L

)

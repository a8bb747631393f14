/*
 * Holds a user's profile as read-only values: follow relations, fan and idol counts, video and
 * play totals, and VIP status.
 */
package com.cytelix.piaoquanvideoplus.bean

data class User(
    val avatarUrl: String,
    val bothFollow: Boolean,
    val fans: Int,
    val followed: Boolean,
    val idols: Int,
    val introduction: Any,
    val nickName: String,
    val otherVideoShowCount: Int,
    val playCountTotal: Int,
    val positionType: Int,
    val sensitiveStatus: Int,
    val subscribeStatus: Int,
    val uid: Int,
    val userType: Int,
    val videos: Int,
    val vipDesc: Any,
    val vipStatus: Int
)

/*
 * Mutable holder for a WeChat user's profile, including nickname, location, avatar URL and ids.
 */
package com.melrevo.qingquvideo.bean

data class WXUserInfo(
    var openid: String,
    var nickname: String,
    var sex: Int,
    var province: String,
    var city: String,
    var country: String,
    var headimgurl: String,
    var unionid: String
)

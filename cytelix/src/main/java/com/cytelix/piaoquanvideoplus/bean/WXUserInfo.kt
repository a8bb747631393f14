/*
 * Holds WeChat user profile fields; missing values default to empty strings or zero, never null.
 */
package com.cytelix.piaoquanvideoplus.bean

data class WXUserInfo(
    var openid: String = "",
    var nickname: String = "",
    var sex: Int = 0,
    var province: String = "",
    var city: String = "",
    var country: String = "",
    var headimgurl: String = "",
    var unionid: String = ""
)

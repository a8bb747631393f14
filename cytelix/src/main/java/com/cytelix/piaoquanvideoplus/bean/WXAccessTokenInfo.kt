/*
 * Holds a WeChat access-token answer; every field defaults to empty or zero.
 */
package com.cytelix.piaoquanvideoplus.bean

data class WXAccessTokenInfo(
    var access_token: String = "",
    var expires_in: Int = 0,
    var refresh_token: String = "",
    var openid: String = "",
    var scope: String = "",
    var unionid: String = ""
)

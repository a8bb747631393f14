package com.melrevo.qingquvideo.bean

/**
 *
 *
 {
"access_token":"ACCESS_TOKEN",
"expires_in":7200,
"refresh_token":"REFRESH_TOKEN",
"openid":"OPENID",
"scope":"SCOPE",
"unionid": "o6_bmasdasdsad6_2sgVt7hMZOPfL"
}
 */
data class WXAccessTokenInfo(var access_token: String, var expires_in : Int, var refresh_token : String, var openid : String, var scope : String,var unionid:String)

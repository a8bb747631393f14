/*
 * The account generateVirtualUser returns: token, uid, nickname, avatar URL and mid.
 */
package com.cytelix.piaoquanvideoplus.bean

data class FakeUserAccount(var token: String = "", var uid: Int = 0, var nickName: String = "", var avatarUrl: String = "", var mid: String = "")

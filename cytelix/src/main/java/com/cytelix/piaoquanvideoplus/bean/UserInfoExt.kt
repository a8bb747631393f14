/*
 * What getUserInfoExt returns: only a share count, 0 by default.
 */
package com.cytelix.piaoquanvideoplus.bean

data class UserInfoExt(var shareCount: Int = 0)

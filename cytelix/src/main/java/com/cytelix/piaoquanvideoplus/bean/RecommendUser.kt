/*
 * One user from getRecommendUserCard; tagNames and videos may be null.
 */
package com.cytelix.piaoquanvideoplus.bean

data class RecommendUser(var uid: Int = 0, var nickName: String? = null, var avatarUrl: String? = null, var tagNames: List<String>? = null,
                         var videos: List<VideoBean>? = null)

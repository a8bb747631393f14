package com.melrevo.qingquvideo.bean

/**
 * A recommended user with the covers of up to three of his videos.
 */
data class RecommendUserBean(var wxUserInfoSimpleVO: WxUserInfoSimpleVO, var videoCoverVOs: List<VideoCoverVO>?) {
    data class VideoCoverVO(val videoId: Int = 0, val coverImgPath: String? = null)
}

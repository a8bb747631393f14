package com.cytelix.piaoquanvideoplus.common

/**
 * 获取该视频的所有评论数量事件
 */
data class VideoCommentCountEvent(var videoId: Int, var count: Int = 0)

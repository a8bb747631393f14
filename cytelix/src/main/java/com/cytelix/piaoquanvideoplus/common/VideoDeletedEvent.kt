package com.cytelix.piaoquanvideoplus.common

/**
 * 视频已删除事件
 */
data class VideoDeletedEvent(val videoId: Int)

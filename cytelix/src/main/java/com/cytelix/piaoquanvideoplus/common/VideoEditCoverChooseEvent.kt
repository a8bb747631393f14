package com.cytelix.piaoquanvideoplus.common

/**
 * 视频编辑页选择封面
 */
data class VideoEditCoverChooseEvent(val videoId: Int, val coverImagePath: String)

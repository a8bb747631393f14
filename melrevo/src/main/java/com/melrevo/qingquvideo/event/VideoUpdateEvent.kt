package com.melrevo.qingquvideo.event

/**
 * 刷新视频数据发射到页面事件
 */
data class VideoUpdateEvent(
        val videoId: Int,
        val title: String,
        val coverPath: String?,
        val groupId: Int?,
        val changedVideoGroup: Boolean
)

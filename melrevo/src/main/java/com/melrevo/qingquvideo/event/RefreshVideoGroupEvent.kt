package com.melrevo.qingquvideo.event

/**
 * 刷新视频分组通知事件
 */
data class RefreshVideoGroupEvent(
        val refreshVideoList: Boolean = false
)

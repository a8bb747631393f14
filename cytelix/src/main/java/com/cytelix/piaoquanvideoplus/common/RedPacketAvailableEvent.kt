package com.cytelix.piaoquanvideoplus.common

/**
 * 红包活动状态
 */
data class RedPacketAvailableEvent(val activityId: Int, val enable: Int)

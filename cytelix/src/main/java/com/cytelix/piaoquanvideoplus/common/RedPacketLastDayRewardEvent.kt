package com.cytelix.piaoquanvideoplus.common

/**
 * 当前最后一天红包金额
 */
data class RedPacketLastDayRewardEvent(val amount: Int)

package com.cytelix.piaoquanvideoplus.bean

/** The red-packet campaign as the popups show it; amounts in fen. */
data class ActivityInfo(
    var id: Int = 0,
    var enable: Int = 0,
    var activityTotalAmount: Long = 0,
    var guessAmount: Long = 0,
    var preFinishStatus: Int = 0,
    var preShareMoney: Long = 0,
    var preCalShareMoney: Long = 0
)

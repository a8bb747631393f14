package com.cytelix.piaoquanvideoplus.common

/**
 * 滑动引导/swipe guide
 */
data class ScrollGuideHideEvent(var position: Int = 0)

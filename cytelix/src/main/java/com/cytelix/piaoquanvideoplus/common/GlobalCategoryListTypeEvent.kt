package com.cytelix.piaoquanvideoplus.common

/**
 * Carries a single integer page type for listeners of this event.
 */
data class GlobalCategoryListTypeEvent(
    val pageType: Int
)

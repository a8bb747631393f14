package com.cytelix.piaoquanvideoplus.common

/**
 * Carries a full-screen flag, which is true when no argument is given.
 */
data class FullScreenEvent(var isFull: Boolean = true)

/*
 * Data holder with one Boolean, stop, defaulting to true.
 */
package com.cytelix.piaoquanvideoplus.common

data class StopRedPacketShakingAnimation(val stop:Boolean = true)

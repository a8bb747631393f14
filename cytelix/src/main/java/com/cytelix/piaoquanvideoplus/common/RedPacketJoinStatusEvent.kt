/*
 * Wraps one Boolean, isUnJoinUser, with data-class equality, copy and toString.
 */
package com.cytelix.piaoquanvideoplus.common

data class RedPacketJoinStatusEvent(val isUnJoinUser: Boolean)

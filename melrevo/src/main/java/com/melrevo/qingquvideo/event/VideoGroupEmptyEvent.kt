/*
 * Holds one group id, which defaults to 0 when omitted.
 */
package com.melrevo.qingquvideo.event

data class VideoGroupEmptyEvent(
        val groupId: Int = 0
)

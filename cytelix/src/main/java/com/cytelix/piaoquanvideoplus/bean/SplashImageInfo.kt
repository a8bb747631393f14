/*
 * Describes one splash picture with its id and the start and end of its effect period.
 */
package com.cytelix.piaoquanvideoplus.bean

data class SplashImageInfo(
    val id: Int,
    val effectStartTime: Long,
    val pictureUrl: String,
    val effectEndTime: Long
)

/*
 * Carries a page of followed videos together with an updated count; the list may be null despite
 * its empty default.
 */
package com.cytelix.piaoquanvideoplus.bean

data class SingleFollowData(
    var videoVOList: MutableList<VideoBean>? = mutableListOf(),
    var updatedCount: Int = 0
)

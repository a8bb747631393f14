package com.cytelix.piaoquanvideoplus.bean

/** How many new videos the followed users posted. */
data class FollowUpdateSummary(var countIdolsUploadNewVideo: Int = 0)

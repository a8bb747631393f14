/*
 * Holds one VideoBean together with an Int video group id.
 */
package com.melrevo.qingquvideo.event

import com.melrevo.qingquvideo.bean.VideoBean

data class VideoSendEvent(
        val videoBean: VideoBean,
        val videoGroupId: Int
)

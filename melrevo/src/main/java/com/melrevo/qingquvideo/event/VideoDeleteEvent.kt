/*
 * Immutable holder for one VideoBean, with data-class equality and copy.
 */
package com.melrevo.qingquvideo.event

import com.melrevo.qingquvideo.bean.VideoBean

data class VideoDeleteEvent(
        val videoBean: VideoBean
)

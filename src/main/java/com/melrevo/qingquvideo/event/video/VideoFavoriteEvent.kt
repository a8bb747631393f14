package com.melrevo.qingquvideo.event.video

import com.melrevo.qingquvideo.bean.VideoBean

/**
 * [type] 1: the video is a favourite now, 2: no longer.
 */
data class VideoFavoriteEvent(val videoId: Int, val type: Int, val videoBean: VideoBean?)

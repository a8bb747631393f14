package com.cytelix.piaoquanvideoplus.adapter

import com.cytelix.piaoquanvideoplus.bean.ExtData
import com.cytelix.piaoquanvideoplus.bean.VideoBean

/**
 * One page of a vertical video list: its top video and the videos one swipes through sideways
 * (listVideos, the one shown at currentPosition); position is the page's index in the list.
 */
data class VideoPageEntity(
    val topVideoBean: VideoBean,
    var currentPosition: Int = 0,
    var isRecommendShown: Boolean = false,
    var position: Int = 0,
    var extData: ExtData? = null,
    var recommendRequestCount: Int = 0,
    val listVideos: MutableList<VideoBean> = mutableListOf(topVideoBean),
    var needRequestRecommend: Boolean = false,
    var overrideLastTimeStamp: Boolean = false,
    val pageType: Int = PAGE_TYPE_MAIN
)

/** Starts the page's current video; autoType and triggerType go into the play report. */
data class PlayPayload(val autoType: Long, val triggerType: String)

/** Resumes the page's current video where it paused. */
class ResumePayload

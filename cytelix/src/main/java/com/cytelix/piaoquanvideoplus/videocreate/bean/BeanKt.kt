/*
 * Derives re-production and re-entry parameters from a VideoBean. A missing video or missing
 * project data falls back to an id of 0 and empty strings instead of failing.
 */
package com.cytelix.piaoquanvideoplus.videocreate.bean

import com.cytelix.piaoquanvideoplus.bean.VideoBean

fun buildReProduceParamsFromVideo(video: VideoBean?): ReProduceParams {
    val videoId = video?.id ?: 0
    val parentProjectId = video?.produceProjectDataV2?.projectId ?: ""
    // An empty or null rootProjectId falls back to projectId. For example, a rootProjectId of ""
    // with a projectId of "p1" gives "p1".
    val rootProjectId = if (video?.produceProjectDataV2?.rootProjectId.isNullOrEmpty()) {
        video?.produceProjectDataV2?.projectId ?: ""
    } else {
        video?.produceProjectDataV2?.rootProjectId ?: ""
    }
    return ReProduceParams(
        parentProjectId = parentProjectId,
        rootProjectId = rootProjectId,
        parentVideoId = videoId
    )
}

/**
 * Unlike buildReProduceParamsFromVideo, this function passes rootProjectId through without any
 * fallback to projectId.
 */
fun getReEntranceExtParams(
    video: VideoBean?,
    clickedVideoId: Int? = null
): Map<String, Any> {
    val projectId = video?.produceProjectDataV2?.projectId ?: ""
    val parentProjectId = video?.produceProjectDataV2?.parentProjectId ?: ""
    val rootProjectId = video?.produceProjectDataV2?.rootProjectId ?: ""
    val videoId = video?.id ?: 0

    val extData = mutableMapOf<String, Any>(
        "videoId" to videoId,
        "projectId" to projectId,
        "parentProjectId" to parentProjectId,
        "rootProjectId" to rootProjectId
    )
    // The clickedVideoId key is added only when a value is given, so by default the map holds four
    // keys.
    clickedVideoId?.let {
        extData["clickedVideoId"] = it
    }
    return extData
}

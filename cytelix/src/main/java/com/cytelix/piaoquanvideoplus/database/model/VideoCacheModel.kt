package com.cytelix.piaoquanvideoplus.database.model

import com.cytelix.piaoquanvideoplus.bean.VideoBean
import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable

/**
 * A recommended video of a category that the feed was given, with the recommend data it came
 * with. status: STATUS_PREVIEW while the video is in the current feed, STATUS_CACHED once a new
 * start has handed it over to be shown first again.
 */
@DatabaseTable(tableName = "video_cache")
class VideoCacheModel {
    @DatabaseField(generatedId = true)
    var id: Int = 0
    @DatabaseField
    var videoId: Int = 0
    @DatabaseField
    var categoryId: Int = 0
    @DatabaseField
    var recommendLogVO: String = ""
    @DatabaseField
    var recommendId: String = ""
    @DatabaseField
    var abInfoData: String = ""
    @DatabaseField
    var status: Int = STATUS_PREVIEW
    @DatabaseField
    var cacheTime: Long = 0

    /** Gives a video fetched again by id the recommend data it first came with. */
    fun syncToVideoBean(videoBean: VideoBean?) {
        videoBean ?: return
        videoBean.recommendLogVO = recommendLogVO
        videoBean.recommendId = recommendId
        videoBean.abInfoData = abInfoData
        videoBean.pageCategoryId = categoryId
    }

    companion object {
        const val STATUS_CACHED = 0
        const val STATUS_PREVIEW = 1
    }
}

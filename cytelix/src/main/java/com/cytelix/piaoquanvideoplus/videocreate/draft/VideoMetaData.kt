/*
 * Holds a draft video's overall properties: tail status, cover, total duration, title and frame
 * size.
 */
package com.cytelix.piaoquanvideoplus.videocreate.draft

data class VideoMetaData(
    //视频片尾状态
    var appendTailStatus: Int? = 0,
    //视频封面地址
    var coverUrl: String? = null,
    //视频总时长
    var duration: Long? = 0,
    //视频标题
    var title: String? = null,
    //视频高度
    var videoHeight: Int? = 0,
    //视频宽度
    var videoWidth: Int? = 0,
)

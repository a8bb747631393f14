/*
 * Holds a draft's sections, system parameters and video metadata, and can produce the JSON for a
 * default, empty draft.
 */
package com.cytelix.piaoquanvideoplus.videocreate.draft

import com.cytelix.piaoquanvideoplus.util.JsonUtil

/**
 * 草稿数据
 */
data class SDraftData(
    //片段列表
    var sections: MutableList<Section>? = null,
    //系统参数
    var systemParam: SystemParam? = null,
    //视频元数据
    var videoMetaData: VideoMetaData? = null,
) {

    /**
     * Ignores this instance's fields: it builds a new draft with blank metadata, an empty section
     * list and fixed system parameters, then serializes that.
     */
    fun getDefaultSDataJson(): String {
        val sDraftData = SDraftData()
        val videoMetaData = VideoMetaData()
        sDraftData.videoMetaData = videoMetaData
        var systemParam = SystemParam(appType = 13, platform = "android", versionCode = 2)
        sDraftData.systemParam = systemParam
        sDraftData.sections = ArrayList<Section>()
        return JsonUtil.t2Json2(sDraftData)
    }
}

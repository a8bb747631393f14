/*
 * Describes one section of a draft's timeline. Its extra data is stored as a JSON string and
 * converted to and from a SectionExtData object through JsonUtil.
 */
package com.cytelix.piaoquanvideoplus.videocreate.draft

import com.cytelix.piaoquanvideoplus.util.JsonUtil

/**
 * 片段信息
 */
data class Section(
    //是否添加自动效果
    var addAutoEffect: Int? = 0,
    //片段时长
    var duration: Long = 0,
    //片段在工程时间线上开始时刻
    var projectTimelineIn: Long? = 0,
    //片段在工程时间线上结束时刻
    var projectTimelineOut: Long? = 0,
    //片段附属信息
    var sectionExtData: String? = null,
    //片段序号
    var sectionIndex: Int? = 0,
    //片段描述
    var sectionText: String? = null,
    //片段时间线信息
    var sectionTimeline: SectionTimeline? = null,
    //片段类型，默认 normal
    var sectionType: String? = "normal",
    //片段在工程中时间线
    var timeline: Int? = 0,
) {

    /**
     * Parses the stored string on each call, so changes to the returned object reach this section
     * only after being passed to setSectionExDataObj.
     */
    fun getSectionExtDataObj(): SectionExtData? {
        return JsonUtil.json2Bean(this.sectionExtData, SectionExtData::class.java)
    }

    /**
     * Replaces the stored string with the object's JsonUtil serialization.
     */
    fun setSectionExDataObj(sectionExtData: SectionExtData?){
        this.sectionExtData = JsonUtil.t2Json2(sectionExtData)
    }

}

package com.melrevo.qingquvideo.common

import com.melrevo.qingquvideo.common.sqlite.BrowseVideoTable

/**
 * A row of the browse table: a video seen on a page ([sourcePage]) and its report status. Rows read back hold
 * their columns as SQLite gives them (INTEGER as Long).
 */
class BrowseVideo(val map: MutableMap<String, Any?>) {
    val _id: Any? get() = map[BrowseVideoTable.ID]
    val videoId: Int get() = (map[BrowseVideoTable.VIDEO_ID] as Number).toInt()
    var reportStatus: Int
        get() = (map[BrowseVideoTable.REPORT_STATUS] as Number).toInt()
        set(value) = map.set(BrowseVideoTable.REPORT_STATUS, value)

    constructor(videoId: Int, sourcePage: String) : this(hashMapOf(
        BrowseVideoTable.VIDEO_ID to videoId,
        BrowseVideoTable.REPORT_STATUS to REPORT_STATUS_NOT,
        BrowseVideoTable.SOURCE_PAGE to sourcePage))

    companion object {
        const val TABLE_NAME = BrowseVideoTable.TABLE_NAME
    }
}

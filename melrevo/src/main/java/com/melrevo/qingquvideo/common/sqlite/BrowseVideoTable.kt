/*
 * Table and column names for browsed-video rows, used by the schema code.
 */
package com.melrevo.qingquvideo.common.sqlite

object BrowseVideoTable {
    const val TABLE_NAME = "BrowseVideoTable"
    const val ID = "_id"
    const val VIDEO_ID = "videoId"
    const val REPORT_STATUS = "reportStatus"
    const val SOURCE_PAGE = "sourcePage"
}

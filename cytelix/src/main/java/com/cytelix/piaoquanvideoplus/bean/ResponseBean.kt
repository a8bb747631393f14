/*
 * Integer codes for report kinds and for the sort order of video rankings.
 */
package com.cytelix.piaoquanvideoplus.bean

const val REPORT_TYPE_REASON = 1
const val REPORT_TYPE_BLANK = 2

// 视频榜单排序规则 1：热门 2:最新
const val VIDEO_SORT_TYPE_HOT = 1
const val VIDEO_SORT_TYPE_NEW = 2

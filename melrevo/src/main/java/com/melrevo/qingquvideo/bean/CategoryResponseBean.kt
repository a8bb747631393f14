package com.melrevo.qingquvideo.bean

/**
 * Entries may be null, so callers must skip them.
 */
data class CategoryResponseBean(val appName: String, val cateGoryList: List<VideoCategoryBean?>)

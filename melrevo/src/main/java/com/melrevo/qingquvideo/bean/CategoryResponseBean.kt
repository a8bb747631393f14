/*
 * Pairs an app name with its list of video categories.
 */
package com.melrevo.qingquvideo.bean

data class CategoryResponseBean(val appName: String, val cateGoryList: List<VideoCategoryBean>)

/*
 * Pairs a count with a mutable list of video results.
 */
package com.melrevo.qingquvideo.bean

data class SearchVideoResultBean(
    var count: Int,
    var videos: MutableList<VideoBean>
)

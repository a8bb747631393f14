/*
 * Groups a mutable list of video cover image strings with a MediaInfoBean.
 */
package com.melrevo.qingquvideo.bean

data class VideoFramesBean (val videoCoverImages:MutableList<String>, val mediaInfoBean : MediaInfoBean)

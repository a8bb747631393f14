/*
 * Holds a video path and its cover image strings, empty by default.
 */
package com.cytelix.piaoquanvideoplus.bean

data class VideoFramesBean(var videoPath: String? = null, var videoCoverImages: List<String> = arrayListOf())

package com.cytelix.piaoquanvideoplus.bean

data class VideoFramesBean(var videoPath: String? = null, var coverImagePaths: List<String> = arrayListOf())

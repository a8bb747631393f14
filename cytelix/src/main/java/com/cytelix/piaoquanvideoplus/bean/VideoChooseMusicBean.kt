package com.cytelix.piaoquanvideoplus.bean

data class VideoChooseMusicBean(var musicId: String? = null, var musicName: String? = null, var musicUrl: String? = null, var duration: Long = 0)

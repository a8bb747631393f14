package com.cytelix.piaoquanvideoplus.bean

/** A favourited background music. */
data class FavoriteBean(var id: Long = 0, var bgm: VideoChooseMusicBean? = null, var lastTimestamp: Long = 0)

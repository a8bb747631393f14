package com.cytelix.piaoquanvideoplus.bean

/** A piece of background music as the server lists it (duration in s; musicPath the original, accompanimentPath without voice). */
data class VideoChooseMusicBean(
    var musicId: String? = null,
    var musicName: String? = null,
    var musicUrl: String? = null,
    var duration: Long = 0,
    var musicPath: String? = null,
    var accompanimentPath: String? = null,
    var coverUrl: String? = null,
    var singer: String? = null,
    var originType: Int = 0,
    var favorited: Boolean = false
)

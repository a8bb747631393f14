package com.cytelix.piaoquanvideoplus.bean

/** A favourites folder or a works collection. */
data class GroupBean(var id: Int = 0, var name: String? = null, var videos: Int = 0, var coverImgPath: String? = null)

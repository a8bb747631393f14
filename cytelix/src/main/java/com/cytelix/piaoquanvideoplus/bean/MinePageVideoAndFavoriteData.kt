package com.cytelix.piaoquanvideoplus.bean

/** The Mine tab's first page: the counts and the first videos of works and favourites. */
data class MinePageVideoAndFavoriteData(
    var videos: Int = 0,
    var favoriteCount: Int = 0,
    var videoList: MutableList<VideoBean> = arrayListOf(),
    var favoriteList: MutableList<VideoBean> = arrayListOf()
)

package com.melrevo.qingquvideo.bean

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * The answer to favoriteVideo: the group ([id], [collectionName]) the video went into.
 */
@Parcelize
data class FavoriteGroupResultBean(var videoId: Int = 0, val id: Int = 0, val collectionName: String = "") : Parcelable

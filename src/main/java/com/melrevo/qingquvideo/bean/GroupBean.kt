package com.melrevo.qingquvideo.bean

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * A video collection or a favourite group: its name, id, number of videos and cover.
 */
@Parcelize
data class GroupBean(
    var collectionName: String = "",
    var id: Int = 0,
    var videos: Int = 0,
    var coverImagePath: String? = null
) : Parcelable

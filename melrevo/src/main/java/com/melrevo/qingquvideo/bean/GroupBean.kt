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
) : Parcelable {
    /** One group is one id: the pagers keep a group's page while its name, count or cover change. */
    override fun equals(other: Any?) = other is GroupBean && other.id == id

    override fun hashCode() = id
}

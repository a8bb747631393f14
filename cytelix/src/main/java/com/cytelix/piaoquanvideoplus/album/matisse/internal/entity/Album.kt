package com.cytelix.piaoquanvideoplus.album.matisse.internal.entity

import android.content.Context
import android.net.Uri
import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/** A bucket of the media store (ALBUM_ID_ALL: every bucket), with its cover and its item count. */
@Parcelize
class Album(val id: String, val coverUri: Uri?, private val displayName: String, var count: Long) : Parcelable {
    val isAll: Boolean
        get() = id == ALBUM_ID_ALL

    fun getDisplayName(context: Context): String = if (isAll) "全部" else displayName

    companion object {
        const val ALBUM_ID_ALL = "-1"
    }
}

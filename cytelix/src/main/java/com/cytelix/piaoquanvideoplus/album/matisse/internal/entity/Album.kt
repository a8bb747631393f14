package com.cytelix.piaoquanvideoplus.album.matisse.internal.entity

import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.Parcelable
import com.cytelix.piaoquanvideoplus.album.matisse.internal.loader.AlbumLoader
import kotlinx.android.parcel.Parcelize

/** A bucket of the media store (ALBUM_ID_ALL: every bucket; ALBUM_ID_VIDEO: every video), with its cover and its item count. */
@Parcelize
class Album(val id: String, var coverUri: Uri?, private val displayName: String, var count: Long) : Parcelable {
    val isAll: Boolean
        get() = id == ALBUM_ID_ALL

    fun isVideo(): Boolean = id == ALBUM_ID_VIDEO

    fun getDisplayName(context: Context): String = when {
        isAll -> "全部"
        isVideo() -> "视频"
        else -> displayName
    }

    override fun toString(): String = "Album(id=$id, name=$displayName, count=$count, cover=$coverUri)"

    companion object {
        const val ALBUM_ID_ALL = "-1"
        const val ALBUM_ID_VIDEO = "-2"

        /** The album of the cursor's row (an AlbumLoader cursor). */
        @JvmStatic
        fun valueOf(cursor: Cursor): Album {
            val cover = cursor.getString(cursor.getColumnIndexOrThrow(AlbumLoader.COLUMN_URI))
            return Album(cursor.getString(cursor.getColumnIndexOrThrow(AlbumLoader.COLUMN_BUCKET_ID)),
                if (cover.isNullOrEmpty()) null else Uri.parse(cover),
                cursor.getString(cursor.getColumnIndexOrThrow(AlbumLoader.COLUMN_BUCKET_DISPLAY_NAME)) ?: "",
                cursor.getLong(cursor.getColumnIndexOrThrow(AlbumLoader.COLUMN_COUNT)))
        }

        /** Buckets the editor doesn't offer: those without a name. */
        @JvmStatic
        fun isIgnoreAlbum(name: String?): Boolean = name.isNullOrBlank()
    }
}

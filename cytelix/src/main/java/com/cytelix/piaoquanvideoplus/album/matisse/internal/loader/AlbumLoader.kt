/*
 * Builds the album list as an in-memory cursor from one query of all media, in the columns that
 * Album.valueOf reads.
 */
package com.cytelix.piaoquanvideoplus.album.matisse.internal.loader

import android.content.Context
import android.database.Cursor
import android.database.MatrixCursor
import com.cytelix.piaoquanvideoplus.album.matisse.internal.entity.Album

/** The albums of the device's images and videos: "all" first, then (if asked) "videos", then each bucket. */
object AlbumLoader {
    const val COLUMN_BUCKET_ID = "bucket_id"
    const val COLUMN_BUCKET_DISPLAY_NAME = "bucket_display_name"
    const val COLUMN_URI = "uri"
    const val COLUMN_COUNT = "count"

    @JvmStatic
    fun load(context: Context, withVideoAlbum: Boolean): Cursor {
        val media = AlbumMediaLoader.queryAll(context)
        val cursor = MatrixCursor(arrayOf(COLUMN_BUCKET_ID, COLUMN_BUCKET_DISPLAY_NAME, COLUMN_URI, COLUMN_COUNT))
        // The "all" and "videos" rows carry an empty name, which Album.getDisplayName replaces,
        // and the first item's uri as cover, or null when there is none.
        cursor.addRow(arrayOf(Album.ALBUM_ID_ALL, "", media.firstOrNull()?.item?.uri?.toString(), media.size.toLong()))
        if (withVideoAlbum) {
            val videos = media.filter { it.item.isVideo() }
            cursor.addRow(arrayOf(Album.ALBUM_ID_VIDEO, "", videos.firstOrNull()?.item?.uri?.toString(), videos.size.toLong()))
        }
        // groupBy keeps the order in which buckets first appear: items in buckets A, A, B give row
        // A with count 2, then row B with count 1.
        media.groupBy { it.bucketId }.forEach { (id, items) ->
            cursor.addRow(arrayOf(id, items[0].bucketName, items[0].item.uri.toString(), items.size.toLong()))
        }
        return cursor
    }
}

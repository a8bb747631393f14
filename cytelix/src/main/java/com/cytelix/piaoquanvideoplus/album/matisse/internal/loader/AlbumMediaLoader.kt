package com.cytelix.piaoquanvideoplus.album.matisse.internal.loader

import android.content.Context
import android.database.Cursor
import android.database.MatrixCursor
import android.provider.MediaStore
import com.cytelix.piaoquanvideoplus.album.matisse.internal.entity.Album
import com.cytelix.piaoquanvideoplus.album.matisse.internal.entity.Item

/** The images and videos of one album, newest first, leaving out the excluded albums' items. */
object AlbumMediaLoader {
    private val excludeAlbumIds = mutableSetOf<String>()

    class Entry(val bucketId: String, val bucketName: String, val item: Item)

    @JvmStatic
    fun addExcludeAlbumId(id: String) {
        excludeAlbumIds.add(id)
    }

    /** Every image and video of the media store with its bucket, newest first. */
    internal fun queryAll(context: Context): List<Entry> {
        val entries = mutableListOf<Entry>()
        context.contentResolver.query(MediaStore.Files.getContentUri("external"), null, null, null,
            MediaStore.MediaColumns.DATE_MODIFIED + " DESC")?.use { cursor ->
            val bucket = cursor.getColumnIndex(MediaStore.MediaColumns.BUCKET_ID)
            val name = cursor.getColumnIndex(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME)
            while (cursor.moveToNext()) {
                val item = Item.valueOf(cursor)
                if (!item.isImage() && !item.isVideo()) continue
                entries.add(Entry(if (bucket < 0) "" else cursor.getString(bucket) ?: "",
                    if (name < 0) "" else cursor.getString(name) ?: "", item))
            }
        }
        return entries
    }

    /** The album's items as a cursor that Item.valueOf reads. */
    @JvmStatic
    fun load(context: Context, album: Album): Cursor {
        val cursor = MatrixCursor(arrayOf(MediaStore.Files.FileColumns._ID, MediaStore.MediaColumns.MIME_TYPE,
            MediaStore.MediaColumns.SIZE, MediaStore.MediaColumns.WIDTH, MediaStore.MediaColumns.HEIGHT,
            MediaStore.Video.VideoColumns.DURATION))
        queryAll(context).filter {
            it.bucketId !in excludeAlbumIds && when {
                album.isAll -> true
                album.isVideo() -> it.item.isVideo()
                else -> it.bucketId == album.id
            }
        }.forEach {
            val item = it.item
            cursor.addRow(arrayOf(item.id, item.mimeType, item.size, item.width, item.height, item.duration))
        }
        return cursor
    }
}

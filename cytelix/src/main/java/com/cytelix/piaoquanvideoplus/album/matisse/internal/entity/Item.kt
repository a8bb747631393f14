/*
 * Holds one media store row, read by valueOf, and derives its uri. A uri set later (a file's)
 * wins; otherwise the id is appended to the content uri of the item's kind. The kind comes from
 * the MIME type's prefix: image, video or, for anything else, the generic files table.
 */
package com.cytelix.piaoquanvideoplus.album.matisse.internal.entity

import android.content.ContentUris
import android.database.Cursor
import android.net.Uri
import android.os.Parcelable
import android.provider.MediaStore
import com.cytelix.piaoquanvideoplus.album.matisse.MimeType
import kotlinx.android.parcel.Parcelize

/** One image or video of the device's media store. */
@Parcelize
class Item(val id: Long, val mimeType: String, val size: Long, val width: Int = 0, val height: Int = 0, val duration: Long = 0,
           private var fileUri: Uri? = null) : Parcelable {
    /** The media store's uri of the item, unless it was given another (a file's). */
    var uri: Uri
        set(value) { fileUri = value }
        get() = fileUri ?: ContentUris.withAppendedId(
            when {
                isImage() -> MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                isVideo() -> MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                else -> MediaStore.Files.getContentUri("external")
            }, id)

    val contentUri: Uri
        get() = uri

    fun isImage() = MimeType.isImage(mimeType)

    fun isVideo() = MimeType.isVideo(mimeType)

    fun isGif() = MimeType.isGif(mimeType)

    companion object {
        /** The item of the cursor's row (a MediaStore.Files query). */
        @JvmStatic
        fun valueOf(cursor: Cursor): Item {
            // A missing column gives 0 instead of an error, so an image without duration gets 0.
            // Only the MIME type column must exist, and a null type becomes "".
            fun long(column: String) = cursor.getColumnIndex(column).let { if (it < 0) 0L else cursor.getLong(it) }
            return Item(long(MediaStore.Files.FileColumns._ID),
                cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.MIME_TYPE)) ?: "",
                long(MediaStore.MediaColumns.SIZE), long(MediaStore.MediaColumns.WIDTH).toInt(),
                long(MediaStore.MediaColumns.HEIGHT).toInt(), long(MediaStore.Video.VideoColumns.DURATION))
        }
    }
}

/*
 * Carries one media item's paths, URLs, timing, size, dimensions and display settings, and
 * flattens it to and from an Android Parcel. writeToParcel and CREATOR.createFromParcel must
 * handle the fields in the same order, because a Parcel is read back by position, not by name.
 */
package com.cytelix.piaoquanvideoplus.videocreate.draft

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable

data class MediaEntity(
    var coversImageUrl: String,
    var downloadPath: String,
    var duration: Long,
    var endTime: Int,
    var fitType: Int,
    var gifUrl: String,
    var height: Int,
    var imageUrl: String,
    var isShortestGif: Boolean,
    var mAfterTranscodingPath: String,
    var mimeType: String,
    var scaleType: String,
    var size: Long,
    var startTime: Int,
    var uri: Uri,
    var videoUrl: String,
    var volume: Int,
    var width: Int
) : Parcelable {
    /**
     * Writes the fields in constructor order, which is exactly the order createFromParcel reads
     * them, so moving one write shifts every later read.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(coversImageUrl)
        parcel.writeString(downloadPath)
        parcel.writeLong(duration)
        parcel.writeInt(endTime)
        parcel.writeInt(fitType)
        parcel.writeString(gifUrl)
        parcel.writeInt(height)
        parcel.writeString(imageUrl)
        // The Boolean is stored as an int: true becomes 1 and false becomes 0, and the reader
        // treats any nonzero value as true.
        parcel.writeInt(if (isShortestGif) 1 else 0)
        parcel.writeString(mAfterTranscodingPath)
        parcel.writeString(mimeType)
        parcel.writeString(scaleType)
        parcel.writeLong(size)
        parcel.writeInt(startTime)
        // Uri writes itself inline here, and Uri.CREATOR reads it back from this same position.
        uri.writeToParcel(parcel, 0)
        parcel.writeString(videoUrl)
        parcel.writeInt(volume)
        parcel.writeInt(width)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<MediaEntity> {
        override fun createFromParcel(parcel: Parcel): MediaEntity {
            // Every !! throws if the parcel holds a null string in that slot.
            val entity = MediaEntity(
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readLong(),
                parcel.readInt(),
                parcel.readInt(),
                parcel.readString()!!,
                parcel.readInt(),
                parcel.readString()!!,
                parcel.readInt() != 0,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readLong(),
                parcel.readInt(),
                Uri.CREATOR.createFromParcel(parcel),
                parcel.readString()!!,
                parcel.readInt(),
                parcel.readInt()
            )
            return entity;
        }

        override fun newArray(size: Int): Array<MediaEntity?> {
            return arrayOfNulls(size)
        }
    }
}

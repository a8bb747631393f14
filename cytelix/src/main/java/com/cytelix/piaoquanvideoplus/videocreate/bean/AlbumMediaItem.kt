/*
 * Represents a media entry picked from the album, described by its mime type, byte size and
 * content Uri. The isImage, isGif and isVideo flags are all derived from mimeType through
 * MimeType. The file path is resolved from the Uri through PathUtils on every read, and the cover
 * falls back to that path when converUri is null. Equality and hashing use width, height,
 * duration, mimeType, size and uri. The item is parcelled as a marker followed by mimeType, size,
 * uri, width and height.
 */
package com.cytelix.piaoquanvideoplus.videocreate.bean

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import com.cytelix.piaoquanvideoplus.App
import com.cytelix.piaoquanvideoplus.album.matisse.MimeType
import com.cytelix.piaoquanvideoplus.album.matisse.internal.utils.PathUtils
import java.io.Serializable

class AlbumMediaItem : MediaItemEntity(), Parcelable, Serializable {
    /**
     * This getter always returns 1 for every instance of this class.
     */
    override val itemType: Int
        get() = 1
    /**
     * 类型
     */
    var mimeType: String? = null

    /**
     * 大小
     */
    var size:Long = 0
    /**
     * uri
     */
    var uri: Uri? = null
    /**
     * 是否是图片
     */
    override val isImage: Boolean get() {
        // A gif mime type makes isImage false, whatever MimeType.isImage says about it.
        return (!isGif && MimeType.isImage(mimeType))
    }
    /**
     * 是否是动图
     */
    override val isGif: Boolean get() {
        return MimeType.isGif(mimeType)
    }
    /**
     * 是否是视频
     */
    override val isVideo: Boolean get() {
        return MimeType.isVideo(mimeType)
    }
    /**
     * 获取地址路径
     */
    override val path: String
        get() {
            // The path is resolved again on each access and is not cached. A null result becomes
            // an empty string.
            val path = PathUtils.getPath(App.get(), uri);
            return path.orEmpty()
        }
    /**
     * 获取封面
     */
    override val coverPath: String
        get() = converUri ?: path

    /**
     * This hash combines the same fields that equals compares, using a multiplier of 31, so equal
     * items always produce equal hashes.
     */
    override fun hashCode(): Int {
        var result = width
        result = 31 * result + height
        result = 31 * result + duration.hashCode()
        result = 31 * result + (mimeType?.hashCode() ?: 0)
        result = 31 * result + size.hashCode()
        result = 31 * result + (uri?.hashCode() ?: 0)
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Comparing javaClass means an instance of a subclass is never equal to an AlbumMediaItem.
        if (javaClass != other?.javaClass) return false

        other as AlbumMediaItem

        if (width != other.width) return false
        if (height != other.height) return false
        if (duration != other.duration) return false
        if (mimeType != other.mimeType) return false
        if (size != other.size) return false
        if (uri != other.uri) return false

        return true
    }

    override fun toString(): String {
        return "AlbumMediaItem(mimeType=$mimeType, size=$size, uri=$uri)"
    }

    /**
     * The copy is a new instance with the listed fields assigned. It shares the same Uri object,
     * which is immutable on Android.
     */
    override fun copy(): MediaItemEntity {
        val albumMediaItem = AlbumMediaItem()
        albumMediaItem.width = width
        albumMediaItem.height = height
        albumMediaItem.duration = duration
        albumMediaItem.mimeType = mimeType
        albumMediaItem.size = size
        albumMediaItem.uri = uri
        albumMediaItem.fitType = fitType
        return albumMediaItem
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * A marker int, then the fields that createFromParcel reads back in the same order.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(1)
        parcel.writeString(mimeType)
        parcel.writeLong(size)
        parcel.writeParcelable(uri, flags)
        parcel.writeInt(width)
        parcel.writeInt(height)
    }

    /**
     * Naming the companion CREATOR exposes it as the static CREATOR field that Parcel looks up
     * when recreating the object.
     */
    companion object CREATOR : Parcelable.Creator<AlbumMediaItem> {
        override fun createFromParcel(parcel: Parcel): AlbumMediaItem? {
            // A non-zero marker yields an item read from the fields that follow; zero yields null.
            if (parcel.readInt()!=0){
                return AlbumMediaItem().apply {
                    mimeType = parcel.readString()
                    size = parcel.readLong()
                    // The Uri is read back with Uri's own class loader, matching the
                    // writeParcelable call in writeToParcel.
                    uri = parcel.readParcelable<Uri>(Uri::class.java.classLoader)
                    width = parcel.readInt()
                    height = parcel.readInt()
                }
            }
            return null
        }

        override fun newArray(size: Int): Array<AlbumMediaItem?> {
            return arrayOfNulls(size)
        }
    }
}

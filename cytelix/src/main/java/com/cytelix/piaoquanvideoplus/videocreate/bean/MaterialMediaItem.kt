/*
 * Models one network media material: an image, GIF or video URL, optionally tied to an outside
 * channel and id, plus the local path once it has been downloaded. The type predicates check which
 * URL fields are non-empty. path, coverPath, getUrl and materialKey are all derived from those
 * checks. The companion resolves a download address, either directly from getUrl or through a
 * service call whose failures go to the downloader's fail notification. Parcelling, equality and
 * copy each handle their own subset of fields.
 */
package com.cytelix.piaoquanvideoplus.videocreate.bean

import android.os.Parcel
import android.os.Parcelable
import com.cytelix.piaoquanvideoplus.api.CreateService
import com.cytelix.piaoquanvideoplus.http.BaseResponseSubscriber
import com.cytelix.piaoquanvideoplus.http.RxManager
import com.cytelix.piaoquanvideoplus.videocreate.media.MediaMaterialDownloader
import java.io.Serializable

class MaterialMediaItem : MediaItemEntity(), Parcelable, Serializable {
    var imageUrl: String? = ""//图片
    var coversImageUrl: String? = ""//视频封面
    var videoUrl: String? = ""//视频
    var gifUrl: String? = ""
    var downloadPath: String = ""//下载好的本地地址

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<MaterialMediaItem?> = Creator()

        /**
         * Maps the outSideChannel string to a kind; materialType picks the non-default constant
         * only on an exact string match.
         */
        enum class NetMaterialType(val channel: String) {
            Douyin("DOUYIN"),
            Default("default")
        }

        /**
         * Delivers a download URL through the callback. Default items call it at once with
         * getUrl(). Other items ask the service for the address list of their channel and id, and
         * pass on the first entry. An empty list or an error never calls the callback; the failure
         * is reported under materialKey instead.
         */
        fun getMaterialMediaDownloadUrl(
            materialMediaItem: MaterialMediaItem,
            urlCallback: (downloadUrl: String?) -> Unit
        ) {
            if (materialMediaItem.materialType == NetMaterialType.Default) {
                urlCallback(materialMediaItem.getUrl())
            } else {
                RxManager().add(
                    CreateService.getInstance()
                        .getVideoAddressById(materialMediaItem.outSideChannel, materialMediaItem.outSideVideoId)
                        .subscribe(object : BaseResponseSubscriber<List<String>>() {
                            override fun responseOnNext(t: List<String>) {
                                if (t.isNotEmpty()) {
                                    urlCallback(t[0])
                                } else {
                                    MediaMaterialDownloader.notifyDownloadFail(materialMediaItem.materialKey, "获取下载地址失败")
                                }

                            }

                            // Runs the base handler first, then reports the failure with the
                            // service message appended.
                            override fun responseOnError(message: String?) {
                                super.responseOnError(message)
                                MediaMaterialDownloader.notifyDownloadFail(
                                    materialMediaItem.materialKey,
                                    "获取下载地址失败：$message"
                                )
                            }
                        })
                )
            }
        }
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one side without the
     * other shifts every later read.
     */
    class Creator : Parcelable.Creator<MaterialMediaItem?> {
        /**
         * Reads the flag written by writeToParcel: 0 gives null, anything else gives an item read
         * from the fields that follow.
         */
        override fun createFromParcel(parcel: Parcel): MaterialMediaItem? =
            if (parcel.readInt() != 0) MaterialMediaItem().also {
                it.imageUrl = parcel.readString()
                it.coversImageUrl = parcel.readString()
                it.videoUrl = parcel.readString()
                it.gifUrl = parcel.readString()
                // A null string becomes empty because downloadPath is non-null.
                it.downloadPath = parcel.readString() ?: ""
                it.outSideChannel = parcel.readString()
                it.outSideVideoId = parcel.readString()
                it.width = parcel.readInt()
                it.height = parcel.readInt()
            } else null

        override fun newArray(size: Int) = arrayOfNulls<MaterialMediaItem>(size)
    }


    override val isGif: Boolean
        get() = gifUrl?.isNotEmpty() ?: false

    override val isImage: Boolean
        get() = imageUrl?.isNotEmpty() ?: false

    /**
     * Elvis binds tighter than ||, so this is true when either the outside id or the video URL is
     * non-empty; an outside id alone counts as video.
     */
    override val isVideo: Boolean
        get() = outSideVideoId?.isNotEmpty() ?: false || videoUrl?.isNotEmpty() ?: false

    override val itemType: Int
        get() = 2

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // The leading flag is always 1, so createFromParcel always builds an item. Duration,
        // cropping times, fitType and volume are not written and come back at their defaults.
        parcel.writeInt(1)
        parcel.writeString(imageUrl)
        parcel.writeString(coversImageUrl)
        parcel.writeString(videoUrl)
        parcel.writeString(gifUrl)
        parcel.writeString(downloadPath)
        parcel.writeString(outSideChannel)
        parcel.writeString(outSideVideoId)
        parcel.writeInt(width)
        parcel.writeInt(height)
    }

    override fun describeContents(): Int {
        return 0
    }

    override val path: String
        get() = downloadPath

    /**
     * Checks GIF before image, the reverse of getUrl, so an item with both a GIF and an image URL
     * shows the GIF as its cover but downloads the image.
     */
    override val coverPath: String
        get() = if (isGif) {
            gifUrl ?: ""
        } else if (isImage) {
            imageUrl ?: ""
        } else if (isVideo) {
            coversImageUrl ?: ""
        } else {
            ""
        }

    /**
     * The !! on imageUrl and gifUrl do not throw because isImage and isGif require non-null,
     * non-empty values; returns empty when no type matches.
     */
    fun getUrl(): String {
        return if (isImage) {
            imageUrl!!
        } else if (isGif) {
            gifUrl!!
        } else if (isVideo) {
            videoUrl!!
        } else {
            ""
        }
    }

    var outSideChannel: String? = ""//外部素材渠道
    var outSideVideoId: String? = ""//外部素材id

    /**
     * A null or any other channel string falls back to Default.
     */
    val materialType
        get() = if (outSideChannel == NetMaterialType.Douyin.channel) {
            NetMaterialType.Douyin
        } else {
            NetMaterialType.Default
        }
    /**
     * Identifies the item in download failure reports. An outside id "123" gives "123" even when
     * URLs are set; otherwise the media URL from getUrl is used.
     */
    val materialKey: String
        get() = if (outSideVideoId?.isNotEmpty() == true) {
            outSideVideoId!!
        } else {
            getUrl()
        }

    /**
     * Compares size, duration and the URL, channel and id fields; downloadPath is not compared, so
     * an item equals itself before and after download.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as MaterialMediaItem

        if (width != other.width) return false
        if (height != other.height) return false
        if (duration != other.duration) return false
        if (imageUrl != other.imageUrl) return false
        if (coversImageUrl != other.coversImageUrl) return false
        if (videoUrl != other.videoUrl) return false
        if (gifUrl != other.gifUrl) return false
        if (outSideChannel != other.outSideChannel) return false
        if (outSideVideoId != other.outSideVideoId) return false

        return true
    }

    /**
     * Folds the same fields as equals with factor 31, null counting as 0; width 2 and height 3
     * give 31*2+3 = 65 before duration is mixed in.
     */
    override fun hashCode(): Int {
        var result = width
        result = 31 * result + height
        result = 31 * result + duration.hashCode()
        result = 31 * result + (imageUrl?.hashCode() ?: 0)
        result = 31 * result + (coversImageUrl?.hashCode() ?: 0)
        result = 31 * result + (videoUrl?.hashCode() ?: 0)
        result = 31 * result + (gifUrl?.hashCode() ?: 0)
        result = 31 * result + (outSideChannel?.hashCode() ?: 0)
        result = 31 * result + (outSideVideoId?.hashCode() ?: 0)
        return result
    }

    /**
     * Copies size, duration, URLs, local path, fitType, volume, channel and id into a new
     * instance; cropping times, scaleType and the other base fields keep their defaults.
     */
    override fun copy(): MediaItemEntity {
        return MaterialMediaItem().also {
            it.width = width
            it.height = height
            it.duration = duration

            it.imageUrl = imageUrl
            it.coversImageUrl = coversImageUrl
            it.videoUrl = videoUrl
            it.gifUrl = gifUrl
            it.downloadPath = downloadPath
            it.fitType = fitType
            it.volume = volume

            it.outSideChannel = outSideChannel
            it.outSideVideoId = outSideVideoId
        }
    }

    override fun toString(): String {
        return "MaterialMediaItem(imageUrl=$imageUrl, coversImageUrl=$coversImageUrl, videoUrl=$videoUrl, gifUrl=$gifUrl, downloadPath='$downloadPath')"
    }
}

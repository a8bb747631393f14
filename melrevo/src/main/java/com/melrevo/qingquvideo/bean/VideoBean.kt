/*
 * Holds one video's server-side metadata together with client-side playback and reporting state,
 * and moves it across Android Parcels. writeToParcel emits every constructor field in declaration
 * order, and Creator.createFromParcel reads them back positionally into the constructor. The two
 * sides therefore form one wire format and must be changed together. Nested beans are written with
 * a presence flag so they can be null. The object also serves as a multi-type list entry, and it
 * exposes display dimensions corrected for rotation.
 */
package com.melrevo.qingquvideo.bean

import android.os.Parcel
import android.os.Parcelable
import com.chad.library.adapter.base.entity.MultiItemEntity
import com.melrevo.qingquvideo.ui.main.home.adapter.VIDEO_LIST_ITEM_VIDEO

/**
 * Constructor parameter order is load-bearing, because Creator passes its reads positionally.
 * Inserting or reordering a parameter also shifts what each read lands in.
 */
data class VideoBean (
    var sendBeforeDay: Int = 0,

    var playBeforeDay: Int = 0,

    var gmtCreateDescr: String = "",

    var changedBy: Int= 0,

    var coverImg: CoverImageBean? = null,

    var favorited: Boolean = false,

    var favoriteds: Int = 0,

    var fileExtensions: String? = null,

    var gmtCreate: String? = null,

    var gmtCreateTimestamp: Long = 0,

    var gmtModifie: String? = null,

    var gmtModifiedTimestamp:Long = 0,

    var height: Int = 0,

    var id: Int = 0,

    var playCount: Int = 0,

    var playTime: Long = 0,

    var rotate: String? = null,

    var shareCount: Int = 0,

    var shareCountFriend: Int = 0,

    var shareImgPath: String? = null,

    var status: Int = 0,

    var thumbnailImagePath: String? = null,

    var title: String? = null,

    var totalTime: Int = 0,

    var transcodeDoneDateTime: String? = null,

    var transcodeStatus: Int = 0,

    var uid: Int = 0,

    var user: VideoCreatorBean? = null,

    var videoPath: String? = null,

    var width: Int = 0,

    //流相关
    var playingPosition: Int = 0,//视频播放位置

    /**
     * 最后一次计时的时间点
     */
    var lastTimestamp: Long = 0,

    /**
     * 视频可见时间开始记录 在视频显示时记录当前时间
     */
    var listVisibleStartTime: Long = 0,
    var hasReportRealPlay: Boolean = false, //是否上报了真实播放

    var hasReportSemiRealPlay: Boolean =  false,

    var extData: ExtData? = null,
//----以下为客户端自定义数据-------------------------------------
    var pageCategoryId: Int = -1
) :Parcelable, MultiItemEntity {

    /**
     * Always 0, so no special contents such as file descriptors are flagged.
     */
    override fun describeContents() = 0

    /**
     * Every instance reports the same view type, so a multi-item adapter always binds it with the
     * video layout.
     */
    public override fun getItemType(): Int {
        return VIDEO_LIST_ITEM_VIDEO
    }

    /**
     * Any added field must be written here and read in Creator at the same position. Otherwise
     * every later read picks up the wrong bytes.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeInt(sendBeforeDay)
        writeInt(playBeforeDay)
        writeString(gmtCreateDescr)
        writeInt(changedBy)
        // A nullable nested bean is encoded as an int flag: 0 means null, and 1 is followed by the
        // bean's own parcel data. The reader checks this flag before calling the bean's CREATOR.
        coverImg.let { itt->
            if(itt == null){
                writeInt(0)
            } else {
                writeInt(1)
                itt.writeToParcel(dest, 0)
            }
        }
        // Booleans travel as ints 1 or 0. The reader treats any non-zero value as true.
        writeInt((if(favorited) 1 else 0))
        writeInt(favoriteds)
        writeString(fileExtensions)
        writeString(gmtCreate)
        writeLong(gmtCreateTimestamp)
        writeString(gmtModifie)
        writeLong(gmtModifiedTimestamp)
        writeInt(height)
        writeInt(id)
        writeInt(playCount)
        writeLong(playTime)
        writeString(rotate)
        writeInt(shareCount)
        writeInt(shareCountFriend)
        writeString(shareImgPath)
        writeInt(status)
        writeString(thumbnailImagePath)
        writeString(title)
        writeInt(totalTime)
        writeString(transcodeDoneDateTime)
        writeInt(transcodeStatus)
        writeInt(uid)
        user.let { itt->
            if(itt == null){
                writeInt(0)
            } else {
                writeInt(1)
                itt.writeToParcel(dest, 0)
            }
        }
        writeString(videoPath)
        writeInt(width)
        writeInt(playingPosition)
        writeLong(lastTimestamp)
        writeLong(listVisibleStartTime)
        writeInt((if(hasReportRealPlay) 1 else 0))
        writeInt((if(hasReportSemiRealPlay) 1 else 0))
        extData.let { itt->
            if(itt == null){
                writeInt(0)
            } else {
                writeInt(1)
                itt.writeToParcel(dest, 0)
            }
        }
        // This client-only value is written last, so its default of -1 survives the round trip
        // unchanged.
        writeInt(pageCategoryId)
    }


    //真实的宽高 ，需要旋转一下才是正确的宽高
    val realWidth: Int get(){
        // Only the exact strings "90" and "270" swap the axes. For example, width 1920, height
        // 1080 and rotate "90" give realWidth 1080. A null rotate or "180" keeps the stored width.
        return if(rotate=="90"||rotate=="270"){
            height
        } else {
            width
        }
    }

    /**
     * Mirrors realWidth: with the same example, realHeight is 1920.
     */
    val realHeight: Int get(){
        return if(rotate=="90"||rotate=="270"){
            width
        } else {
            height
        }
    }

    class Creator : Parcelable.Creator<VideoBean> {
        /**
         * The `!!` on the third read relies on gmtCreateDescr being non-null when written. A
         * parcel carrying null there makes this call throw.
         */
        override fun createFromParcel(source: Parcel): VideoBean = VideoBean(
            source.readInt(),
            source.readInt(),
            source.readString()!!,
            source.readInt(),
            if (0 != source.readInt()) CoverImageBean.CREATOR.createFromParcel(source) else null,
            0 != source.readInt(),
            source.readInt(),
            source.readString(),
            source.readString(),
            source.readLong(),
            source.readString(),
            source.readLong(),
            source.readInt(),
            source.readInt(),
            source.readInt(),
            source.readLong(),
            source.readString(),
            source.readInt(),
            source.readInt(),
            source.readString(),
            source.readInt(),
            source.readString(),
            source.readString(),
            source.readInt(),
            source.readString(),
            source.readInt(),
            source.readInt(),
            if (0 != source.readInt()) VideoCreatorBean.CREATOR.createFromParcel(source) else null,
            source.readString(),
            source.readInt(),
            source.readInt(),
            source.readLong(),
            source.readLong(),
            0 != source.readInt(),
            0 != source.readInt(),
            if (0 != source.readInt()) ExtData.CREATOR.createFromParcel(source) else null,
            source.readInt()
        )

        /**
         * Creates an empty array whose slots are filled by the framework when it unparcels a list
         * of these.
         */
        override fun newArray(size: Int): Array<VideoBean?> = arrayOfNulls(size)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<VideoBean> = Creator()
    }
}

/*
 * Holds a creator's profile fields and lets Android pass them between components as a Parcelable.
 * writeToParcel flattens each field into a Parcel in a fixed order, and the CREATOR companion
 * rebuilds an instance by reading that same order back. Booleans travel as ints, 1 for true and 0
 * for false. Adding, removing or reordering a property needs the same change in both writeToParcel
 * and createFromParcel.
 */
package com.melrevo.qingquvideo.bean

import android.os.Parcel
import android.os.Parcelable

/**
 * Every property has a default, so an empty instance has null strings, false flags and zero
 * numbers.
 */
data class VideoCreatorBean(
        var accessToken: String? = null,
        var avatarUrl: String? = null,
        var bothFollow: Boolean = false,
        var fans: Int = 0,
        var followed: Boolean = false,
        var followedTimestamp: Int = 0,
        var forbidden: Boolean = false,
        var form: Int = 0,
        var gmtCreate: String? = null,
        var gmtCreateTimestamp: Long = 0L,
        var gmtModified: String? = null,
        var gmtModifiedTimestamp: Long = 0L,
        var id: Int = 0,
        var idols: Int = 0,
        var lastLoginDatetime: String? = null,
        var lastLoginTimestamp: Long = 0,
        var nickName: String? = null,
        var openId: String? = null,
        var status: Int = 0,
        var uid: Int = 0,
        var unionId: String? = null,
        var videos: Int = 0
) : Parcelable {


    companion object CREATOR : Parcelable.Creator<VideoCreatorBean> {
        // Reads the fields in the same order writeToParcel writes them
        override fun createFromParcel(parcel: Parcel): VideoCreatorBean {
            // Arguments are positional and follow the constructor order, so one read of the wrong
            // type or in the wrong place shifts every later field.
            return VideoCreatorBean(
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readInt() != 0,
                    parcel.readInt(),
                    parcel.readInt() != 0,
                    parcel.readInt(),
                    parcel.readInt() != 0,
                    parcel.readInt(),
                    parcel.readString(),
                    parcel.readLong(),
                    parcel.readString(),
                    parcel.readLong(),
                    parcel.readInt(),
                    parcel.readInt(),
                    parcel.readString(),
                    parcel.readLong(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readInt(),
                    parcel.readInt(),
                    parcel.readString(),
                    parcel.readInt()
            )
        }

        /**
         * Parcel fills this array of null slots when it reads an array of creators.
         */
        override fun newArray(size: Int): Array<VideoCreatorBean?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * Zero means the parcel carries no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(accessToken)
        parcel.writeString(avatarUrl)
        parcel.writeInt(if (bothFollow) 1 else 0)
        parcel.writeInt(fans)
        parcel.writeInt(if (followed) 1 else 0)
        // followedTimestamp is an Int while the other timestamps are Longs, so its read must stay
        // readInt.
        parcel.writeInt(followedTimestamp)
        parcel.writeInt(if (forbidden) 1 else 0)
        parcel.writeInt(form)
        parcel.writeString(gmtCreate)
        parcel.writeLong(gmtCreateTimestamp)
        parcel.writeString(gmtModified)
        parcel.writeLong(gmtModifiedTimestamp)
        parcel.writeInt(id)
        parcel.writeInt(idols)
        parcel.writeString(lastLoginDatetime)
        parcel.writeLong(lastLoginTimestamp)
        parcel.writeString(nickName)
        parcel.writeString(openId)
        parcel.writeInt(status)
        parcel.writeInt(uid)
        parcel.writeString(unionId)
        parcel.writeInt(videos)
    }
}

/*
 * Holds a user's avatar URL, nickname and uid, and makes them Parcelable so they can be written to
 * and rebuilt from an Android Parcel.
 */
package com.melrevo.qingquvideo.bean

import android.os.Parcel
import android.os.Parcelable

data class UserIdolVO(
    var avatarUrl: String = "",
    var nickName: String = "",
    var uid: Int = 0
) : Parcelable {
    /**
     * Reads the fields in the same order writeToParcel writes them, and a null string in the
     * parcel throws here.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readInt()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(avatarUrl)
        parcel.writeString(nickName)
        parcel.writeInt(uid)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<UserIdolVO> {
        override fun createFromParcel(parcel: Parcel): UserIdolVO = UserIdolVO(parcel)

        override fun newArray(size: Int): Array<UserIdolVO?> = arrayOfNulls(size)
    }
}

/*
 * Holds a followed user's avatar, name and id and passes them through an Android Parcel; the
 * Creator rebuilds the object from what writeToParcel wrote.
 */
package com.cytelix.piaoquanvideoplus.bean

import android.os.Parcel
import android.os.Parcelable

data class UserIdolVO(
    var avatarUrl: String = "",
    var nickName: String = "",
    var uid: Int = 0
) : Parcelable {
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(avatarUrl)
        parcel.writeString(nickName)
        parcel.writeInt(uid)
    }


    override fun describeContents(): Int { return 0 }

    companion object {
        // 定义 CREATOR 成员变量
        @JvmField
        val CREATOR = Creator()
    }

    class Creator : Parcelable.Creator<UserIdolVO> {
        override fun createFromParcel(parcel: Parcel): UserIdolVO {
            // Reads the two strings and then the int in write order; !! throws if a string comes
            // back null, although both fields are non-null Strings when written.
            return UserIdolVO(
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readInt()
            )
        }

        override fun newArray(size: Int): Array<UserIdolVO?> {
            return arrayOfNulls(size)
        }
    }
}

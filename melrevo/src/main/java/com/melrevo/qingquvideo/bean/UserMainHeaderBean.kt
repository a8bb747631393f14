/*
 * Holds a user's profile header data (avatar, fan, idol and video counts, follow state, nickname,
 * interest tags and uid) and makes it Parcelable.
 */
package com.melrevo.qingquvideo.bean

import android.os.Parcel
import android.os.Parcelable

data class UserMainHeaderBean(
    var avatarUrl: String = "",     //头像
    var fans: Int = 0,      //粉丝
    var idols: Int = 0,     //偶像
    var isFollowed: Boolean = false,    //是否已关注
    var nickName: String = "",      //昵称
    var tagNames: String = "",      //兴趣标签
    var uid: Int = 0,       //用户id
    var videos: Int = 0     //视频数量
) : Parcelable {
    /**
     * Reads the fields in exactly the order writeToParcel writes them, since any mismatch shifts
     * every later value, and a null string in the parcel throws.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readInt(),
        parcel.readInt(),
        parcel.readInt() != 0,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readInt(),
        parcel.readInt()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(avatarUrl)
        parcel.writeInt(fans)
        parcel.writeInt(idols)
        // The follow state is stored as the int 1 or 0, and the constructor reads any nonzero int
        // back as true.
        parcel.writeInt(if (isFollowed) 1 else 0)
        parcel.writeString(nickName)
        parcel.writeString(tagNames)
        parcel.writeInt(uid)
        parcel.writeInt(videos)
    }

    /**
     * Returns 0 because no file descriptors are written.
     */
    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<UserMainHeaderBean> {
        override fun createFromParcel(parcel: Parcel): UserMainHeaderBean {
            return UserMainHeaderBean(parcel)
        }

        override fun newArray(size: Int): Array<UserMainHeaderBean?> {
            return arrayOfNulls(size)
        }
    }
}

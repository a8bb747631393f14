/*
 * Carries two ints, sex and ageRegionCode, which both default to 1, and passes them through an
 * Android Parcel by writing and reading them in the same order.
 */
package com.cytelix.piaoquanvideoplus.bean

import android.os.Parcel
import android.os.Parcelable

data class UserExtInfoVO(
    // 性别
    val sex: Int = 1,
    // 年龄地区码
    val ageRegionCode: Int = 1
) : Parcelable {
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(sex)
        parcel.writeInt(ageRegionCode)
    }

    override fun describeContents(): Int { return 0 }

    companion object {
        // 定义 CREATOR 成员变量
        @JvmField
        val CREATOR = Creator()
    }

    class Creator : Parcelable.Creator<UserExtInfoVO> {
        /**
         * Reads back in write order, so the first int becomes sex and the second becomes
         * ageRegionCode; reordering either side would swap the two fields.
         */
        override fun createFromParcel(parcel: Parcel): UserExtInfoVO {
            return UserExtInfoVO(
                parcel.readInt(),
                parcel.readInt()
            )
        }

        override fun newArray(size: Int): Array<UserExtInfoVO?> {
            return arrayOfNulls(size)
        }
    }
}

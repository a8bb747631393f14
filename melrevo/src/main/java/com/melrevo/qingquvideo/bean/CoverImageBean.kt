/*
 * Carries a cover image path, its width and height, and a thumbnail path, and can be passed
 * through a Parcel.
 */
package com.melrevo.qingquvideo.bean

import android.os.Parcel
import android.os.Parcelable

data class CoverImageBean(var coverImgPath: String?,
                          var width: Int = 0,
                          var height: Int = 0,
                          var thumbnailImagePath: String?) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    /**
     * The fields are written in constructor order, and createFromParcel must read them back in
     * exactly this order and type.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.apply {
            writeString(coverImgPath)
            writeInt(width)
            writeInt(height)
            writeString(thumbnailImagePath)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<CoverImageBean> = Creator()
    }

    class Creator : Parcelable.Creator<CoverImageBean> {
        /**
         * Either path may come back null, which the nullable constructor parameters accept.
         */
        override fun createFromParcel(parcel: Parcel) =
                CoverImageBean(parcel.readString(),
                        parcel.readInt(),
                        parcel.readInt(),
                        parcel.readString())

        override fun newArray(size: Int): Array<CoverImageBean?> = arrayOfNulls(size)
    }
}

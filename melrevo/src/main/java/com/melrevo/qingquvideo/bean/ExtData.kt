/*
 * Holds two strings, abInfoData and abtestData, and passes them through a Parcel. writeToParcel
 * frames them with a leading int, which the Creator checks to return either null or a filled
 * instance.
 */
package com.melrevo.qingquvideo.bean

import android.os.Parcel
import android.os.Parcelable

class ExtData() : Parcelable {

    var abInfoData: String = ""
    var abtestData: String = ""

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Writes a non-zero marker followed by both strings, which the Creator reads back.
        parcel.writeInt(1)
        parcel.writeString(abInfoData)
        parcel.writeString(abtestData)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ExtData> = Creator()
    }

    class Creator : Parcelable.Creator<ExtData> {
        override fun createFromParcel(parcel: Parcel): ExtData? {
            // A marker of 0 returns null without reading the strings, and any other value reads
            // both strings in the order they were written.
            return if (parcel.readInt() == 0) {
                null
            } else {
                ExtData().apply {
                    // A string that reads back as null becomes empty, which keeps both fields
                    // non-null.
                    abInfoData = parcel.readString() ?: ""
                    abtestData = parcel.readString() ?: ""
                }
            }
        }

        override fun newArray(size: Int): Array<ExtData?> {
            return arrayOfNulls(size)
        }
    }

}

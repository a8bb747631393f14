package com.cytelix.piaoquanvideoplus.videocreate

import android.os.Parcel
import android.os.Parcelable
import java.io.Serializable

/** A material (image, video, audio) stored on OSS, as the produce backend knows it. */
data class OssMaterial(
    var materialId: Long = 0,
    var materialType: Int = 0,
    var ossObjectKey: String? = null,
    var contentMd5: String? = null
) : Parcelable, Serializable {
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(materialId)
        parcel.writeInt(materialType)
        parcel.writeString(ossObjectKey)
        parcel.writeString(contentMd5)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<OssMaterial> {
        override fun createFromParcel(parcel: Parcel) = OssMaterial(parcel.readLong(), parcel.readInt(), parcel.readString(), parcel.readString())

        override fun newArray(size: Int) = arrayOfNulls<OssMaterial>(size)
    }
}

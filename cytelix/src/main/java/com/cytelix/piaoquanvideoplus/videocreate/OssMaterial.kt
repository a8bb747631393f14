/*
 * Carries one stored material record between screens, either as a Parcelable or through Java
 * serialization. writeToParcel and createFromParcel must use the same field order: id, type, URL,
 * MD5, object key.
 */
package com.cytelix.piaoquanvideoplus.videocreate

import android.os.Parcel
import android.os.Parcelable
import java.io.Serializable

/** A material (image, video, audio) stored on OSS, as the produce backend knows it (saveMaterial's answer). */
data class OssMaterial(
    var materialId: Long? = null,
    var materialType: String? = null,
    var materialUrl: String? = null,
    var contentMd5: String? = null,
    var ossObjectKey: String? = null
) : Parcelable, Serializable {
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // writeValue keeps a null id as null, and readValue with the Long class loader reads it
        // back as a Long?.
        parcel.writeValue(materialId)
        parcel.writeString(materialType)
        parcel.writeString(materialUrl)
        parcel.writeString(contentMd5)
        parcel.writeString(ossObjectKey)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<OssMaterial> {
        /**
         * Arguments are read in the order writeToParcel wrote them, so adding a field means
         * changing both methods.
         */
        override fun createFromParcel(parcel: Parcel) = OssMaterial(
            parcel.readValue(Long::class.java.classLoader) as Long?, parcel.readString(), parcel.readString(),
            parcel.readString(), parcel.readString()
        )

        override fun newArray(size: Int) = arrayOfNulls<OssMaterial>(size)
    }
}

/*
 * Holds one sentence of text with its voice file path, a voice duration defaulting to 2000, and an
 * optional OssMaterial, and lets it pass through a Parcel or Java serialization. The Parcel
 * constructor reads the fields in the same order writeToParcel writes them, so the two must change
 * together.
 */
package com.cytelix.piaoquanvideoplus.videocreate

import android.os.Parcel
import android.os.Parcelable

import java.io.Serializable

data class SentenceText(
    val text: String,
    var voicePath: String = "",
    var voiceDuration: Int = 2000,
    var mMaterialInfo: OssMaterial? = null,
) : Parcelable, Serializable {
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readInt(),
        if (parcel.readInt() != 0) {
            OssMaterial.CREATOR.createFromParcel(parcel)
        } else {
            null
        },
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(text)
        parcel.writeString(voicePath)
        parcel.writeInt(voiceDuration)
        if (mMaterialInfo != null) {
            parcel.writeInt(1)
            mMaterialInfo?.writeToParcel(parcel, 0)
        } else {
            parcel.writeInt(0)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<SentenceText> {
        override fun createFromParcel(parcel: Parcel): SentenceText {
            return SentenceText(parcel)
        }

        override fun newArray(size: Int): Array<SentenceText?> {
            return arrayOfNulls(size)
        }
    }
}

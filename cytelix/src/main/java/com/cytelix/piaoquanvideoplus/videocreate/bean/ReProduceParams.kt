/*
 * Carries the parent and root project ids, the parent video id and a mutable project id between
 * Android components as a Parcelable. The Creator reads the fields in the same order that
 * writeToParcel writes them.
 */
package com.cytelix.piaoquanvideoplus.videocreate.bean

import android.os.Parcel
import android.os.Parcelable

data class ReProduceParams(
    val parentProjectId: String = "",
    val rootProjectId: String = "",
    val parentVideoId: Int = 0,
    var projectId: String = ""
) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(parentProjectId)
        parcel.writeString(rootProjectId)
        parcel.writeInt(parentVideoId)
        parcel.writeString(projectId)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ReProduceParams> = Creator()
    }

    class Creator : Parcelable.Creator<ReProduceParams> {
        /**
         * The !! reads rely on writeToParcel having written the non-null String fields.
         */
        override fun createFromParcel(parcel: Parcel): ReProduceParams = ReProduceParams(
            parcel.readString()!!,
            parcel.readString()!!,
            parcel.readInt(),
            parcel.readString()!!
        )

        override fun newArray(size: Int): Array<ReProduceParams?> = Array(size) { null }
    }
}

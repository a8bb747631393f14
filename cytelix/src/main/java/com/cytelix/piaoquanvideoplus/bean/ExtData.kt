package com.cytelix.piaoquanvideoplus.bean

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/** The envelope's extData: how many videos to ask for ahead and the A/B data of the answer. */
@Parcelize
data class ExtData(var preRequestSize: Int = 0, var abInfoData: String? = null) : Parcelable

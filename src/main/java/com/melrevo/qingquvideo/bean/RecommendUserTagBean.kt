package com.melrevo.qingquvideo.bean

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class RecommendUserTagBean(val tagId: Int = 0, val tagName: String = "") : Parcelable

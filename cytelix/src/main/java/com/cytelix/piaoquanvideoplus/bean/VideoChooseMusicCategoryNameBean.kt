package com.cytelix.piaoquanvideoplus.bean

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/** A category of background music (one page of the music chooser). */
@Parcelize
data class VideoChooseMusicCategoryNameBean(var id: Int = 0, var cateName: String = "") : Parcelable

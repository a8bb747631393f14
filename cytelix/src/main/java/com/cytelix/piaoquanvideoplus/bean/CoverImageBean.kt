/*
 * Nullable cover image path with width and height, parcelable inside VideoBean's parcel.
 */
package com.cytelix.piaoquanvideoplus.bean

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * Parcelize generates the Parcelable code from the three constructor properties.
 */
@Parcelize
data class CoverImageBean(var coverImgPath: String? = null, var width: Int = 0, var height: Int = 0) : Parcelable

package com.cytelix.piaoquanvideoplus.bean

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/** The author of a video as the feeds carry it. */
@Parcelize
data class VideoCreatorBean(
    var uid: Int = 0,
    var nickName: String? = null,
    var avatarUrl: String? = null,
    var followed: Boolean = false,
    var subscribeStatus: Int = 0
) : Parcelable

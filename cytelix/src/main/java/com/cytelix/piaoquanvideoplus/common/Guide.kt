package com.cytelix.piaoquanvideoplus.common

import android.app.Activity
import com.cytelix.piaoquanvideoplus.util.PrefUtils

/** The user turned the phone to watch full screen: the rotate guide has done its job. */
fun setRotateGuide(activity: Activity) {
    PrefUtils.putBoolean(activity, "ROTATE_GUIDE_SHOWN", true)
}

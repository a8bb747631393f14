package com.cytelix.piaoquanvideoplus.activity.manage

/** Gets the result of an activity started through [StartActivityForResultManager]. */
interface OnResultListener<T> {
    fun onActivityResult(requestCode: Int, resultCode: Int, data: T)
}

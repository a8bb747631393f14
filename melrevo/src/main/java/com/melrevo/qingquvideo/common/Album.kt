package com.melrevo.qingquvideo.common

import android.app.Activity
import android.content.Context
import com.melrevo.qingquvideo.ui.UploadVideoActivity
import com.melrevo.qingquvideo.view.GroupView
import com.zhihu.matisse.Matisse
import com.zhihu.matisse.MimeType

/**
 * Lets the user pick one picture or video ([types]) from the device; the result comes to the activity's
 * onActivityResult under [requestCode]. [singleMediaType] and [capture] are the picker's options for showing one
 * media type only and for taking a new picture.
 */
fun openAlbum(activity: Activity, types: Set<MimeType>, singleMediaType: Boolean, capture: Boolean = false, requestCode: Int = 23) {
    Matisse.from(activity).choose(types).maxSelectable(1).forResult(requestCode)
}

/**
 * Opens the upload of a new video into the chosen collection.
 */
fun enterUploadVideoActivity(context: Context?, groupDataWrapper: GroupView.GroupDataWrapper?) {
    context?.let { UploadVideoActivity.launchActivity(it, groupDataWrapper) }
}

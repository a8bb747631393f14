package com.melrevo.qingquvideo.push

import android.content.Context
import com.melrevo.qingquvideo.ui.VideoDetailActivity

/**
 * A tapped push notification about a video opens its detail page ([newTask] when started from outside an activity).
 */
fun startVideoDetailFromPush(context: Context, videoId: Int, targetUid: Int, newTask: Boolean = false) {
    VideoDetailActivity.launchActivity(context, videoId, targetUid, "pqvideoApp-push", newTask)
}

/**
 * Meizu's receiver opens it once the app's screens exist.
 */
fun startVideoDetail4Mz(context: Context, videoId: Int, targetUid: Int) {
    startVideoDetailFromPush(context, videoId, targetUid, true)
}

/*
 * Opens a video detail screen from a Meizu pass-through push. Here every extra arrives as a
 * string. The ids are parsed to integers, and the screen opens only when type equals "1".
 */
package com.melrevo.qingquvideo.push.meizu

import android.app.Activity
import android.os.Bundle
import com.shuyu.gsyvideoplayer.utils.Debuger
import com.melrevo.qingquvideo.push.startVideoDetailFromPush

/**
 * 魅族 透传 转跳
 */
class MZPushTranslateActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val type = intent.getStringExtra("type")
        // A null or absent type fails this comparison, so no screen opens.
        if (type == 1.toString()) {
            val userIdStr = intent.getStringExtra("targetUid")
            val videoIdStr = intent.getStringExtra("videoId")
            // -1 stays when parsing fails. If targetUid is "abc", videoId also stays -1, because
            // the try block exits at the first exception.
            var userId = -1
            var videoId = -1
            try {
                userId = userIdStr.toInt()
                videoId = videoIdStr.toInt()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            Debuger.printfError("MZPushTranslateActivity", "MZPushTranslateActivity : userId = $userId , videoId = $videoId")
            // This call is still made with the -1 values when parsing failed.
            startVideoDetailFromPush(this, videoId, userId)
        }
        finish()
    }
}

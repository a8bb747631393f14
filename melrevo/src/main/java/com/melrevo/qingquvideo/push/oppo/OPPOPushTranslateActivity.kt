/*
 * Opens a video detail screen from an OPPO pass-through push. When type is "1", it parses the
 * string extras to integers, forwards them, and then finishes.
 */
package com.melrevo.qingquvideo.push.oppo

import android.app.Activity
import android.os.Bundle
import com.melrevo.qingquvideo.push.startVideoDetailFromPush

/**
 * OPPO 透传 转跳
 */
class OPPOPushTranslateActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val type = intent.getStringExtra("type")
        if (type == 1.toString()) {
            val videoId = intent.getStringExtra("videoId").toInt()
            val userId = intent.getStringExtra("targetUid").toInt()
            // Passes false for the fourth parameter, which the Huawei and Meizu handlers leave at
            // its default.
            startVideoDetailFromPush(this, videoId, userId,false)
        }
        finish()
    }
}

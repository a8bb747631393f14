/*
 * Opens a video detail screen from a Huawei pass-through push. It reads integer extras, calls
 * startVideoDetailFromPush only when type is 1, and then closes itself.
 */
package com.melrevo.qingquvideo.push.huawei

import android.app.Activity
import android.os.Bundle
import com.shuyu.gsyvideoplayer.utils.Debuger
import com.melrevo.qingquvideo.push.startVideoDetailFromPush

/**
 * 华为 透传 转跳
 */
class HWPushTranslateActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Debuger.printfError("HUAWEIPushRevicer", "HWPushTranslateActivity : taskId = $taskId")
        // A missing extra reads as 0, so an intent without a type skips the jump.
        val type = intent.getIntExtra("type", 0)
        if (type == 1) {
            val userId = intent.getIntExtra("targetUid", 0)
            val videoId = intent.getIntExtra("videoId", 0)
            Debuger.printfError("HUAWEIPushRevicer", "HWPushTranslateActivity : userId = $userId , videoId = $videoId")
            startVideoDetailFromPush(this, videoId, userId)
        }
        // finish runs on every path, so this activity never stays open after forwarding.
        finish()
    }
}

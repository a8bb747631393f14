package com.cytelix.piaoquanvideoplus.push

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.cytelix.piaoquanvideoplus.App
import com.cytelix.piaoquanvideoplus.MainActivity
import com.cytelix.piaoquanvideoplus.activity.VideoDetailActivity

/**
 * Opened by a push (pushscheme://com.cytelix/pushrouter?type=..&targetId=..): a video push (type 1)
 * opens the video, over the main screen when the app wasn't running.
 */
class PushRouterActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val uri = intent.data
        val type = uri?.getQueryParameter("type")?.toIntOrNull() ?: intent.getIntExtra("type", 0)
        val targetId = uri?.getQueryParameter("targetId") ?: intent.getStringExtra("targetId")
        if (App.get().activities.none { it is MainActivity }) {
            startActivity(Intent(this, MainActivity::class.java))
        }
        if (type == 1) {
            targetId?.toIntOrNull()?.let { VideoDetailActivity.launchVideoDetailFromMessageByVideoId(this, it) }
        }
        finish()
    }
}

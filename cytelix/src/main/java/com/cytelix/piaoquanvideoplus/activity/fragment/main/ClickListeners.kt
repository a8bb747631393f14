package com.cytelix.piaoquanvideoplus.activity.fragment.main

import android.view.View
import com.cytelix.piaoquanvideoplus.activity.user.LoginActivity
import com.cytelix.piaoquanvideoplus.util.ToastUtil

/** The debug label of the recommend feed: shows the id and recommend data of the video on screen. */
class RecommendDebugClickListener(private val fragment: RecommendFragment) : View.OnClickListener {
    override fun onClick(v: View) {
        fragment.findCurrentViewBean(fragment.requireView()) {
            ToastUtil.showToast("videoId=${it.id} recommendId=${it.recommendId} recommendLogVO=${it.recommendLogVO}")
        }
    }
}

/** The Follow tab's login button (logged out): opens the login screen as a tab login. */
object LoginButtonClickListener : View.OnClickListener {
    override fun onClick(v: View) {
        LoginActivity.launchActivity(v.context, true, "", true, "speedApp-follow")
    }
}

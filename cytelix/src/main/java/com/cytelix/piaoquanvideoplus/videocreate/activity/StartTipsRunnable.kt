/*
 * Runnable whose run only calls startTips on the tips view it was built with.
 */
package com.cytelix.piaoquanvideoplus.videocreate.activity

import com.cytelix.piaoquanvideoplus.videocreate.view.VideoCreateTipsView

internal class StartTipsRunnable(private val tipsView: VideoCreateTipsView) : Runnable {
    override fun run() {
        tipsView.startTips()
    }

}

/*
 * Routes choices from the background music options window back to the activity: cancelling deletes
 * the music, re-selecting deletes it and then opens the music picker, and both dismiss the window.
 */
package com.cytelix.piaoquanvideoplus.videocreate.activity

import com.cytelix.piaoquanvideoplus.videocreate.view.BgMusicOptionsWindow

class BgMusicOptionsListener(
    private val activity: VideoCreateActivity,
    private val bgMusicOptionsWindow: BgMusicOptionsWindow
) : BgMusicOptionsWindow.OnOptionBgMusicWindowListener {
    override fun onCancelBgMusic() {
        activity.deleteBgMusic()
        bgMusicOptionsWindow.dismiss()
    }

    override fun onReSelectBgMusic() {
        activity.deleteBgMusic()
        activity.openChooseMusicUI()
        bgMusicOptionsWindow.dismiss()
    }

    override fun onDismiss() {

    }

}

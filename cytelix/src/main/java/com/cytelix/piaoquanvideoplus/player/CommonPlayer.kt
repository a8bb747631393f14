package com.cytelix.piaoquanvideoplus.player

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.util.AttributeSet
import com.cytelix.piaoquanvideoplus.bean.VideoBean
import com.shuyu.gsyvideoplayer.GSYVideoManager
import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer

/** The app's video player: a GSY player that knows which video it plays. */
class CommonPlayer : StandardGSYVideoPlayer {
    var videoBean: VideoBean = VideoBean()

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    /** Sets the video up (cached while playing) without starting it. */
    fun setUpVideo(videoBean: VideoBean) {
        this.videoBean = videoBean
        setUp(videoBean.videoPath ?: "", true, videoBean.title ?: "")
    }

    /** Goes on playing: resumes a paused video, starts one that isn't playing. */
    fun resumePlay() {
        if (currentState == CURRENT_STATE_PAUSE) onVideoResume() else if (!isInPlayingState) startPlayLogic()
    }

    /** The screen turned: landscape shows the video full screen, portrait brings it back. */
    fun onConfigurationChanged(activity: Activity, newConfig: Configuration, orientationUtils: ExpandOrientationUtils,
                               hideActionBar: Boolean, hideStatusBar: Boolean) {
        if (!orientationUtils.isEnable) return
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE && !isIfCurrentIsFullscreen) {
            // the copy's shrink button turns the phone upright, as the player's own button turns it sideways
            startWindowFullscreen(activity, hideActionBar, hideStatusBar).fullscreenButton.setOnClickListener { orientationUtils.resolveByClick() }
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            // the full-screen copy over the activity, not this player, is the one in full screen
            GSYVideoManager.backFromWindowFull(activity)
        }
    }
}

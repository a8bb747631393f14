package com.cytelix.piaoquanvideoplus.common.video

import com.cytelix.piaoquanvideoplus.bean.VideoBean

/** Takes a video to show next in the recommend feed (the last watched one at a start). */
interface VideoInjector {
    fun inject(videoBean: VideoBean)
}

var currentVideoInjector: VideoInjector? = null

fun setVideoInjectorInstance(injector: VideoInjector?) {
    currentVideoInjector = injector
}

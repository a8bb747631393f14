/*
 * Keeps one player's saved state and its callback in static fields so that another player can copy
 * it. savePlayState fills both fields, clonePlayState applies the snapshot to a non-null player,
 * and release clears both.
 */
package com.melrevo.player.util;

import com.shuyu.gsyvideoplayer.listener.VideoAllCallBack;
import com.shuyu.gsyvideoplayer.utils.Debuger;
import com.melrevo.player.CommonVideoPlayer;

/**
 * 保存和恢复播放器切换时的播放状态
 */
public class SwitchUtil {

    public static CommonVideoPlayer sSwitchVideo;

    public static VideoAllCallBack sVideoAllCallBack;

    public static void savePlayState(CommonVideoPlayer videoPlayer) {

        sSwitchVideo = videoPlayer.saveState();

        sVideoAllCallBack = videoPlayer.getVideoAllCallBack();

        Debuger.printfError("switch", "sSwitchVideo = " + sSwitchVideo);
    }

    public static void clonePlayState(CommonVideoPlayer videoPlayer) {
        if (videoPlayer != null) {
            videoPlayer.cloneState(sSwitchVideo);
        }
    }

    public static void release() {
        sSwitchVideo = null;
        sVideoAllCallBack = null;
    }


}

/*
 * This single instance holds one flag for the whole process, telling whether the player is in full
 * screen.
 */
package com.cytelix.piaoquanvideoplus.player;

import com.shuyu.gsyvideoplayer.utils.Debuger;

/**
 * 状态管理帮助类，单例
 */

public class GsyVideoStatusManager {

    private static GsyVideoStatusManager gsyVideoStatusManager;

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized GsyVideoStatusManager instance() {
        if (gsyVideoStatusManager == null) {
            gsyVideoStatusManager = new GsyVideoStatusManager();
        }
        return gsyVideoStatusManager;
    }

    private GsyVideoStatusManager() {

    }

    private boolean isFullScreen;

    //是否全屏
    public boolean isFullScreen() {
        // Every read logs an empty error line through GSY's Debuger before returning the flag.
        Debuger.printfError("");
        return isFullScreen;
    }

    public void setFullScreen(boolean fullScreen) {
        isFullScreen = fullScreen;
    }
}

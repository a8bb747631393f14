/*
 * Static, process-wide playback switch: whether 4G playback is allowed, false at start and again
 * after reset.
 */
package com.melrevo.player;

/**
 * @描述：播放设置类 用于配置播放的相关状态
 */
public class PlayConfigurations {

    private static boolean allow4G = false;    //是否允许4G网络

    /**
     * 重置播放状态
     */
    public static void reset() {
        allow4G = false;
    }

    public static boolean isAllow4G() {
        return allow4G;
    }

    public static void setAllow4G(boolean allow4G) {
        PlayConfigurations.allow4G = allow4G;
    }
}

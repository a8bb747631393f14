// Stand-in for GSYVideoPlayer's GSYVideoManager: the one "media player" of the process. It decodes nothing; it keeps which
// player view holds it (listener), the one before (lastListener), that player's list tag and position, and passes the static
// pause/resume/release/fullscreen calls on to that player.
package com.shuyu.gsyvideoplayer;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.shuyu.gsyvideoplayer.listener.GSYMediaPlayerListener;
import com.shuyu.gsyvideoplayer.utils.CommonUtil;
import com.shuyu.gsyvideoplayer.video.base.GSYBaseVideoPlayer;

public class GSYVideoManager {

    /** Id of the fullscreen player view that startWindowFullscreen adds over an activity's content. */
    public static final int FULLSCREEN_ID = 0x7f0f5901;

    private static GSYVideoManager videoManager;

    private GSYMediaPlayerListener listener;
    private GSYMediaPlayerListener lastListener;
    private String playTag = "";
    private int playPosition = -22;
    private boolean playing;

    public static synchronized GSYVideoManager instance() {
        if (videoManager == null) {
            videoManager = new GSYVideoManager();
        }
        return videoManager;
    }

    public GSYMediaPlayerListener listener() {
        return listener;
    }

    public void setListener(GSYMediaPlayerListener listener) {
        this.listener = listener;
    }

    public GSYMediaPlayerListener lastListener() {
        return lastListener;
    }

    public void setLastListener(GSYMediaPlayerListener lastListener) {
        this.lastListener = lastListener;
    }

    public String getPlayTag() {
        return playTag;
    }

    public void setPlayTag(String playTag) {
        this.playTag = playTag;
    }

    public int getPlayPosition() {
        return playPosition;
    }

    public void setPlayPosition(int playPosition) {
        this.playPosition = playPosition;
    }

    public boolean isPlaying() {
        return playing;
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
    }

    /** Stops whatever plays: its player returns to its normal state. */
    public static void releaseAllVideos() {
        GSYVideoManager manager = instance();
        GSYMediaPlayerListener current = manager.listener;
        manager.listener = null;
        if (current != null) {
            current.onCompletion();
        }
        manager.playTag = "";
        manager.playPosition = -22;
        manager.playing = false;
    }

    public static void onPause() {
        if (instance().listener != null) {
            instance().listener.onVideoPause();
        }
    }

    public static void onResume() {
        if (instance().listener != null) {
            instance().listener.onVideoResume();
        }
    }

    public static void onResume(boolean seek) {
        if (instance().listener != null) {
            instance().listener.onVideoResume(seek);
        }
    }

    /** Leaves fullscreen if the context's activity shows a fullscreen player; true if it did. */
    public static boolean backFromWindowFull(Context context) {
        Activity activity = CommonUtil.scanForActivity(context);
        if (activity == null) return false;
        ViewGroup content = activity.findViewById(android.R.id.content);
        View full = content == null ? null : content.findViewById(FULLSCREEN_ID);
        if (full instanceof GSYBaseVideoPlayer) {
            ((GSYBaseVideoPlayer) full).onBackFullscreen();
            return true;
        }
        return false;
    }

    public static boolean isFullState(Activity activity) {
        if (activity == null) return false;
        ViewGroup content = activity.findViewById(android.R.id.content);
        return content != null && content.findViewById(FULLSCREEN_ID) != null;
    }
}

// Stand-in for GSYVideoPlayer's GSYMediaPlayerListener: what GSYVideoManager tells the player that currently holds it.
package com.shuyu.gsyvideoplayer.listener;

public interface GSYMediaPlayerListener {
    void onPrepared();

    void onAutoCompletion();

    /** Another video took over, or all videos were released. */
    void onCompletion();

    void onBackFullscreen();

    void onVideoPause();

    void onVideoResume();

    void onVideoResume(boolean seek);
}

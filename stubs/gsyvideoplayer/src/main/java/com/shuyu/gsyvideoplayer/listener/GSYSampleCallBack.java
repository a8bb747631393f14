// Stand-in for GSYVideoPlayer's GSYSampleCallBack: a VideoAllCallBack whose methods do nothing, for callers to override.
package com.shuyu.gsyvideoplayer.listener;

/**
 * Covers only the callbacks declared here, while the library's class also overrides its seekbar,
 * blank-area and touch-seek callbacks.
 */
public class GSYSampleCallBack implements VideoAllCallBack {
    @Override public void onStartPrepared(String url, Object... objects) { }
    @Override public void onPrepared(String url, Object... objects) { }
    @Override public void onClickStartIcon(String url, Object... objects) { }
    @Override public void onClickStartThumb(String url, Object... objects) { }
    @Override public void onClickStop(String url, Object... objects) { }
    @Override public void onClickStopFullscreen(String url, Object... objects) { }
    @Override public void onClickResume(String url, Object... objects) { }
    @Override public void onClickResumeFullscreen(String url, Object... objects) { }
    @Override public void onAutoComplete(String url, Object... objects) { }
    @Override public void onEnterFullscreen(String url, Object... objects) { }
    @Override public void onQuitFullscreen(String url, Object... objects) { }
    @Override public void onPlayError(String url, Object... objects) { }
}

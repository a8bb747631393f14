// Stand-in for GSYVideoPlayer's GSYVideoOptionBuilder: collects a player's options and sets them on it in build().
package com.shuyu.gsyvideoplayer.builder;

import com.shuyu.gsyvideoplayer.listener.GSYVideoProgressListener;
import com.shuyu.gsyvideoplayer.listener.VideoAllCallBack;
import com.shuyu.gsyvideoplayer.video.base.GSYBaseVideoPlayer;

public class GSYVideoOptionBuilder {
    private String mUrl;
    private String mVideoTitle = "";
    private boolean mCacheWithPlay;
    private boolean mSetUpLazy;
    private boolean mIsTouchWiget = true;
    private boolean mIsTouchWigetFull = true;
    private boolean mRotateViewAuto = true;
    private boolean mLockLand;
    private boolean mRotateWithSystem = true;
    private boolean mShowFullAnimation = true;
    private boolean mAutoFullWithSize;
    private boolean mNeedLockFull;
    private boolean mShowPauseCover = true;
    private boolean mStartAfterPrepared = true;
    private String mPlayTag = "";
    private int mPlayPosition = -22;
    private GSYVideoProgressListener mGSYVideoProgressListener;
    private VideoAllCallBack mVideoAllCallBack;

    public GSYVideoOptionBuilder setUrl(String url) { mUrl = url; return this; }
    public GSYVideoOptionBuilder setVideoTitle(String videoTitle) { mVideoTitle = videoTitle; return this; }
    public GSYVideoOptionBuilder setCacheWithPlay(boolean cacheWithPlay) { mCacheWithPlay = cacheWithPlay; return this; }
    public GSYVideoOptionBuilder setSetUpLazy(boolean setUpLazy) { mSetUpLazy = setUpLazy; return this; }
    public GSYVideoOptionBuilder setIsTouchWiget(boolean isTouchWiget) { mIsTouchWiget = isTouchWiget; return this; }
    public GSYVideoOptionBuilder setIsTouchWigetFull(boolean isTouchWigetFull) { mIsTouchWigetFull = isTouchWigetFull; return this; }
    public GSYVideoOptionBuilder setRotateViewAuto(boolean rotateViewAuto) { mRotateViewAuto = rotateViewAuto; return this; }
    public GSYVideoOptionBuilder setLockLand(boolean lockLand) { mLockLand = lockLand; return this; }
    public GSYVideoOptionBuilder setRotateWithSystem(boolean rotateWithSystem) { mRotateWithSystem = rotateWithSystem; return this; }
    public GSYVideoOptionBuilder setShowFullAnimation(boolean showFullAnimation) { mShowFullAnimation = showFullAnimation; return this; }
    public GSYVideoOptionBuilder setAutoFullWithSize(boolean autoFullWithSize) { mAutoFullWithSize = autoFullWithSize; return this; }
    public GSYVideoOptionBuilder setNeedLockFull(boolean needLockFull) { mNeedLockFull = needLockFull; return this; }
    public GSYVideoOptionBuilder setShowPauseCover(boolean showPauseCover) { mShowPauseCover = showPauseCover; return this; }
    public GSYVideoOptionBuilder setStartAfterPrepared(boolean startAfterPrepared) { mStartAfterPrepared = startAfterPrepared; return this; }
    public GSYVideoOptionBuilder setPlayTag(String playTag) { mPlayTag = playTag; return this; }
    public GSYVideoOptionBuilder setPlayPosition(int playPosition) { mPlayPosition = playPosition; return this; }
    public GSYVideoOptionBuilder setGSYVideoProgressListener(GSYVideoProgressListener listener) { mGSYVideoProgressListener = listener; return this; }
    public GSYVideoOptionBuilder setVideoAllCallBack(VideoAllCallBack videoAllCallBack) { mVideoAllCallBack = videoAllCallBack; return this; }

    /** Sets every option on the player, then sets its url and title up (lazily or not: the stand-in prepares nothing early). */
    public void build(GSYBaseVideoPlayer player) {
        player.setPlayTag(mPlayTag);
        player.setPlayPosition(mPlayPosition);
        player.setIsTouchWiget(mIsTouchWiget);
        player.setIsTouchWigetFull(mIsTouchWigetFull);
        player.setRotateViewAuto(mRotateViewAuto);
        player.setLockLand(mLockLand);
        player.setRotateWithSystem(mRotateWithSystem);
        player.setShowFullAnimation(mShowFullAnimation);
        player.setAutoFullWithSize(mAutoFullWithSize);
        player.setNeedLockFull(mNeedLockFull);
        player.setShowPauseCover(mShowPauseCover);
        player.setStartAfterPrepared(mStartAfterPrepared);
        player.setGSYVideoProgressListener(mGSYVideoProgressListener);
        player.setVideoAllCallBack(mVideoAllCallBack);
        // Always calls setUp, so the value stored by setSetUpLazy has no effect; the library's
        // builder calls setUpLazy when that flag is set. It also applies options this stub lacks,
        // such as the cache path and headers.
        player.setUp(mUrl, mCacheWithPlay, mVideoTitle);
    }
}

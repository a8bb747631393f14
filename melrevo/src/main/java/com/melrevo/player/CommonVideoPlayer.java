package com.melrevo.player;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melrevo.base.util.Utils;
import com.shuyu.gsyvideoplayer.listener.VideoAllCallBack;
import com.shuyu.gsyvideoplayer.utils.CommonUtil;
import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer;

import imageloader.libin.com.images.loader.ImageLoader;

/**
 * The app's player (lists and the detail page): a cover with the title, play count and duration, a progress
 * bar outside the player, a share cover shown when a video ends, and the hand-over of its state between the
 * list and the detail page (saveState / cloneState).
 */
public class CommonVideoPlayer extends StandardGSYVideoPlayer {
    /** Told when this player starts and when it stops because another one took over. */
    public interface ExtraListener {
        void startPlay();

        void stopPlayByRelease(int currentPlayingPosition);
    }

    private ExtraListener extraListener;
    private View progressBar;
    private View progressContainer;
    private boolean needReleaseSurface = true;

    public CommonVideoPlayer(Context context) {
        super(context);
    }

    public CommonVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public int getLayoutId() {
        return R.layout.layout_common_video_player;
    }

    public void setExtraListener(ExtraListener extraListener) {
        this.extraListener = extraListener;
    }

    /**
     * Fits the player to the screen's width with the video's aspect (height between 0.4 and 1.25 of the
     * width); returns its width and height.
     */
    public int[] setVideoSize(int videoWidth, int videoHeight) {
        int width = CommonUtil.getScreenWidth(getContext());
        int height = videoWidth > 0 && videoHeight > 0 ? width * videoHeight / videoWidth : width * 9 / 16;
        height = Math.max(width * 2 / 5, Math.min(height, width * 5 / 4));
        ViewGroup.LayoutParams params = getLayoutParams();
        if (params != null) {
            params.width = width;
            params.height = height;
            setLayoutParams(params);
        }
        return new int[]{width, height};
    }

    /** The cover: its image, the title, the play count and the duration (ms). */
    public void loadCoverImage(String url, int placeholder, String title, int playCount, int totalMs) {
        ImageLoader.with(getContext()).url(url).into(getCoverImage());
        ((TextView) findViewById(R.id.player_cover_title)).setText(title);
        ((TextView) findViewById(R.id.player_cover_play_count)).setText(Utils.formatCount(playCount) + "次播放");
        ((TextView) findViewById(R.id.player_cover_duration)).setText(CommonUtil.stringForTime(totalMs));
    }

    /** The progress bar outside the player, shown while it plays. */
    public void setProgressBar(View progressBar, View progressContainer) {
        this.progressBar = progressBar;
        this.progressContainer = progressContainer;
    }

    public ImageView getCoverImage() {
        return findViewById(R.id.player_cover_image);
    }

    /** Plays from position (ms). */
    public void startPlay(int position) {
        setSeekOnStart(position);
        startPlayLogic();
    }

    public View getPageBackButton() {
        return findViewById(R.id.player_page_back);
    }

    public View getShareCoverBackButton() {
        return findViewById(R.id.player_share_cover_back);
    }

    public View getCoverShareWechatView() {
        return findViewById(R.id.player_cover_share_wechat);
    }

    public View getCoverShareMomentView() {
        return findViewById(R.id.player_cover_share_moment);
    }

    /** Takes the playback over that another player (the list's) handed on. */
    public void setSurfaceToPlay() {
        getGSYVideoManager().setListener(this);
        setStateAndUi(CURRENT_STATE_PLAYING);
    }

    public void performClickStartIcon() {
        clickStartIcon();
    }

    /** false: leaving the page keeps the playback for the player that handed it on. */
    public void setNeedReleaseSurface(boolean needReleaseSurface) {
        this.needReleaseSurface = needReleaseSurface;
    }

    /** Turned to landscape: fullscreen; back to portrait: out of it. */
    public void onConfigurationChanged(Activity activity, Configuration newConfig, ExpandOrientationUtils orientationUtils, boolean actionBar, boolean statusBar) {
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE && !isIfCurrentIsFullscreen()) {
            startWindowFullscreen(activity, actionBar, statusBar);
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT && orientationUtils != null) {
            com.shuyu.gsyvideoplayer.GSYVideoManager.backFromWindowFull(activity);
        }
    }

    public VideoAllCallBack getVideoAllCallBack() {
        return mVideoAllCallBack;
    }

    /** A copy of this player's state, for the page that takes the playback over. */
    public CommonVideoPlayer saveState() {
        CommonVideoPlayer copy = new CommonVideoPlayer(getContext());
        copy.cloneState(this);
        return copy;
    }

    public void cloneState(CommonVideoPlayer from) {
        if (from == null) return;
        mUrl = from.mUrl;
        mTitle = from.mTitle;
        mCache = from.mCache;
        mPlayTag = from.mPlayTag;
        mPlayPosition = from.mPlayPosition;
        mCurrentPosition = from.mCurrentPosition;
        mCurrentState = from.mCurrentState;
        mVideoAllCallBack = from.mVideoAllCallBack;
        mGSYVideoProgressListener = from.mGSYVideoProgressListener;
    }

    @Override
    protected void setStateAndUi(int state) {
        super.setStateAndUi(state);
        boolean playing = state == CURRENT_STATE_PLAYING || state == CURRENT_STATE_PAUSE;
        if (progressContainer != null) progressContainer.setVisibility(playing ? VISIBLE : GONE);
        if (progressBar != null) progressBar.setVisibility(playing ? VISIBLE : GONE);
        // the player's own title (unless a page hides it for good) only while the cover, with its own title, is away
        if (mTitleTextView.getVisibility() != GONE) mTitleTextView.setVisibility(mThumbImageViewLayout.getVisibility() == VISIBLE ? INVISIBLE : VISIBLE);
        View shareCover = findViewById(R.id.player_share_cover);
        if (shareCover != null) shareCover.setVisibility(state == CURRENT_STATE_AUTO_COMPLETE ? VISIBLE : GONE);
        if (state == CURRENT_STATE_PLAYING && extraListener != null) extraListener.startPlay();
    }

    @Override
    public void onCompletion() {
        int position = mCurrentPosition;
        super.onCompletion();
        if (extraListener != null) extraListener.stopPlayByRelease(position);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (needReleaseSurface && !isIfCurrentIsFullscreen()) release();
    }
}

// Stand-in for GSYVideoPlayer's player view (GSYVideoView, GSYVideoControlView and GSYBaseVideoPlayer in one): a FrameLayout
// with a start button, thumb (cover) layer, title, back and fullscreen buttons. It decodes nothing: setUp/startPlayLogic,
// pause, resume, release and fullscreen move it through the GSY states and report them to VideoAllCallBack and to
// GSYVideoManager. A subclass may give its own layout (getLayoutId); its views with the ids "start", "thumb", "title",
// "back", "fullscreen" and "surface_container" are then used, and the missing ones are made in code.
package com.shuyu.gsyvideoplayer.video.base;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.shuyu.gsyvideoplayer.GSYVideoManager;
import com.shuyu.gsyvideoplayer.listener.GSYMediaPlayerListener;
import com.shuyu.gsyvideoplayer.listener.GSYVideoProgressListener;
import com.shuyu.gsyvideoplayer.listener.GSYVideoShotListener;
import com.shuyu.gsyvideoplayer.listener.VideoAllCallBack;
import com.shuyu.gsyvideoplayer.utils.CommonUtil;

public class GSYBaseVideoPlayer extends FrameLayout implements GSYMediaPlayerListener {

    public static final int CURRENT_STATE_NORMAL = 0;
    public static final int CURRENT_STATE_PREPAREING = 1;
    public static final int CURRENT_STATE_PLAYING = 2;
    public static final int CURRENT_STATE_PLAYING_BUFFERING_START = 3;
    public static final int CURRENT_STATE_PAUSE = 5;
    public static final int CURRENT_STATE_AUTO_COMPLETE = 6;
    public static final int CURRENT_STATE_ERROR = 7;

    protected int mCurrentState = -1;
    protected String mUrl;
    protected String mTitle = "";
    protected boolean mCache;
    protected String mPlayTag = "";
    protected int mPlayPosition = -22;
    protected long mSeekOnStart = -1;
    protected int mCurrentPosition;
    protected boolean mIfCurrentIsFullscreen;
    protected boolean mIsTouchWiget = true;
    protected boolean mIsTouchWigetFull = true;
    protected boolean mRotateViewAuto = true;
    protected boolean mLockLand;
    protected boolean mRotateWithSystem = true;
    protected boolean mShowFullAnimation = true;
    protected boolean mAutoFullWithSize;
    protected boolean mNeedLockFull;
    protected boolean mShowPauseCover = true;
    protected boolean mStartAfterPrepared = true;
    /**
     * The defaults here are platform icons, while GSYVideoPlayer uses its own enlarge and shrink
     * drawables.
     */
    protected int mEnlargeImageRes = android.R.drawable.ic_menu_zoom;
    protected int mShrinkImageRes = android.R.drawable.ic_menu_close_clear_cancel;

    protected VideoAllCallBack mVideoAllCallBack;
    protected GSYVideoProgressListener mGSYVideoProgressListener;

    protected View mStartButton;
    protected ImageView mFullscreenButton;
    protected ImageView mBackButton;
    protected TextView mTitleTextView;
    protected ViewGroup mThumbImageViewLayout;
    protected View mThumbImageView;
    protected ViewGroup mTextureViewContainer;

    /** On a fullscreen copy: the player it was made from. */
    protected GSYBaseVideoPlayer mSmallPlayer;

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public GSYBaseVideoPlayer(Context context) {
        super(context);
        init(context);
    }

    public GSYBaseVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public GSYBaseVideoPlayer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /** A layout resource of the subclass, or 0 for the views made in code. */
    public int getLayoutId() {
        return 0;
    }

    protected void init(Context context) {
        if (getLayoutId() != 0) {
            LayoutInflater.from(context).inflate(getLayoutId(), this);
        }
        mTextureViewContainer = findByName("surface_container", ViewGroup.class);
        if (mTextureViewContainer == null) {
            mTextureViewContainer = new FrameLayout(context);
            addView(mTextureViewContainer, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        mThumbImageViewLayout = findByName("thumb", ViewGroup.class);
        if (mThumbImageViewLayout == null) {
            mThumbImageViewLayout = new FrameLayout(context);
            addView(mThumbImageViewLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        mStartButton = findByName("start", View.class);
        if (mStartButton == null) {
            ImageView start = new ImageView(context);
            start.setImageResource(android.R.drawable.ic_media_play);
            mStartButton = start;
            addView(start, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, android.view.Gravity.CENTER));
        }
        mTitleTextView = findByName("title", TextView.class);
        if (mTitleTextView == null) {
            mTitleTextView = new TextView(context);
            addView(mTitleTextView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, android.view.Gravity.TOP | android.view.Gravity.CENTER_HORIZONTAL));
        }
        mBackButton = findByName("back", ImageView.class);
        if (mBackButton == null) {
            mBackButton = new ImageView(context);
            mBackButton.setImageResource(android.R.drawable.ic_menu_revert);
            addView(mBackButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, android.view.Gravity.TOP | android.view.Gravity.START));
        }
        mFullscreenButton = findByName("fullscreen", ImageView.class);
        if (mFullscreenButton == null) {
            mFullscreenButton = new ImageView(context);
            int id = getResources().getIdentifier("fullscreen", "id", context.getPackageName()); // GSY's id, from the app's resources
            if (id != 0) mFullscreenButton.setId(id);
            mFullscreenButton.setContentDescription("全屏");
            addView(mFullscreenButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, android.view.Gravity.BOTTOM | android.view.Gravity.END));
        }
        mFullscreenButton.setImageResource(mIfCurrentIsFullscreen ? getShrinkImageRes() : getEnlargeImageRes());
        mStartButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                clickStartIcon();
            }
        });
        mThumbImageViewLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCurrentState == CURRENT_STATE_NORMAL || mCurrentState == CURRENT_STATE_AUTO_COMPLETE) {
                    startPlayLogic();
                }
            }
        });
        mBackButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mIfCurrentIsFullscreen) onBackFullscreen();
            }
        });
    }

    private <T extends View> T findByName(String name, Class<T> type) {
        int id = getResources().getIdentifier(name, "id", getContext().getPackageName());
        View v = id == 0 ? null : findViewById(id);
        return type.isInstance(v) ? type.cast(v) : null;
    }

    // ---- set-up and play logic

    public boolean setUp(String url, boolean cacheWithPlay, String title) {
        mUrl = url;
        // cacheWithPlay is only stored and copied to a fullscreen copy, and nothing here caches;
        // GSYVideoPlayer caches the stream while it plays when this is true.
        mCache = cacheWithPlay;
        mTitle = title == null ? "" : title;
        mTitleTextView.setText(mTitle);
        if (mCurrentState < 0 || !isInPlayingState()) {
            setStateAndUi(CURRENT_STATE_NORMAL);
        }
        return true;
    }

    /** Starts "playback": reports the thumb start, then prepares. */
    public void startPlayLogic() {
        if (mVideoAllCallBack != null) {
            mVideoAllCallBack.onClickStartThumb(mUrl, mTitle, this);
        }
        prepareVideo();
    }

    /** Takes GSYVideoManager over (the player that held it completes) and reports prepared once the main looper runs. */
    protected void prepareVideo() {
        GSYVideoManager manager = getGSYVideoManager();
        if (manager.listener() != null && manager.listener() != this) {
            manager.listener().onCompletion();
        }
        manager.setListener(this);
        manager.setPlayTag(mPlayTag);
        manager.setPlayPosition(mPlayPosition);
        if (mVideoAllCallBack != null) {
            mVideoAllCallBack.onStartPrepared(mUrl, mTitle, this);
        }
        if (TextUtils.isEmpty(mUrl)) {
            setStateAndUi(CURRENT_STATE_ERROR);
            if (mVideoAllCallBack != null) mVideoAllCallBack.onPlayError(mUrl, mTitle, this);
            return;
        }
        setStateAndUi(CURRENT_STATE_PREPAREING);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (getGSYVideoManager().listener() == GSYBaseVideoPlayer.this) {
                    onPrepared();
                }
            }
        });
    }

    protected void clickStartIcon() {
        if (mCurrentState == CURRENT_STATE_NORMAL || mCurrentState == CURRENT_STATE_ERROR || mCurrentState < 0) {
            if (mVideoAllCallBack != null) mVideoAllCallBack.onClickStartIcon(mUrl, mTitle, this);
            prepareVideo();
        } else if (mCurrentState == CURRENT_STATE_PLAYING) {
            onVideoPause();
            if (mVideoAllCallBack != null) {
                if (mIfCurrentIsFullscreen) mVideoAllCallBack.onClickStopFullscreen(mUrl, mTitle, this);
                else mVideoAllCallBack.onClickStop(mUrl, mTitle, this);
            }
        } else if (mCurrentState == CURRENT_STATE_PAUSE) {
            if (mVideoAllCallBack != null) {
                if (mIfCurrentIsFullscreen) mVideoAllCallBack.onClickResumeFullscreen(mUrl, mTitle, this);
                else mVideoAllCallBack.onClickResume(mUrl, mTitle, this);
            }
            onVideoResume(false);
        } else if (mCurrentState == CURRENT_STATE_AUTO_COMPLETE) {
            prepareVideo();
        }
    }

    protected void setStateAndUi(int state) {
        mCurrentState = state;
        boolean showThumb = state == CURRENT_STATE_NORMAL || state == CURRENT_STATE_AUTO_COMPLETE || state == CURRENT_STATE_ERROR
                || (state == CURRENT_STATE_PAUSE && mShowPauseCover);
        mThumbImageViewLayout.setVisibility(showThumb ? VISIBLE : INVISIBLE);
        if (mStartButton instanceof ImageView) {
            ((ImageView) mStartButton).setImageResource(state == CURRENT_STATE_PLAYING
                    ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
        }
        if (getGSYVideoManager().listener() == this) {
            getGSYVideoManager().setPlaying(state == CURRENT_STATE_PLAYING);
        }
    }

    // ---- GSYMediaPlayerListener

    @Override
    public void onPrepared() {
        if (mCurrentState != CURRENT_STATE_PREPAREING) return;
        if (mSeekOnStart > 0) {
            mCurrentPosition = (int) mSeekOnStart;
            mSeekOnStart = -1;
        }
        setStateAndUi(mStartAfterPrepared ? CURRENT_STATE_PLAYING : CURRENT_STATE_PAUSE);
        if (mVideoAllCallBack != null) {
            mVideoAllCallBack.onPrepared(mUrl, mTitle, this);
        }
    }

    @Override
    public void onAutoCompletion() {
        mCurrentPosition = 0;
        setStateAndUi(CURRENT_STATE_AUTO_COMPLETE);
        if (mVideoAllCallBack != null) {
            mVideoAllCallBack.onAutoComplete(mUrl, mTitle, this);
        }
    }

    @Override
    public void onCompletion() {
        setStateAndUi(CURRENT_STATE_NORMAL);
        if (getGSYVideoManager().listener() == this) {
            getGSYVideoManager().setListener(null);
        }
        if (mIfCurrentIsFullscreen && getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }

    /** On a fullscreen copy: removes it from the activity and hands its state back to the player it came from. */
    @Override
    public void onBackFullscreen() {
        if (!mIfCurrentIsFullscreen) return;
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
        GSYBaseVideoPlayer small = mSmallPlayer;
        if (small != null) {
            small.mCurrentPosition = mCurrentPosition;
            small.mVideoAllCallBack = mVideoAllCallBack;
            small.mGSYVideoProgressListener = mGSYVideoProgressListener;
            if (getGSYVideoManager().listener() == this) {
                getGSYVideoManager().setListener(small);
            }
            small.setStateAndUi(mCurrentState);
        }
        if (mVideoAllCallBack != null) {
            mVideoAllCallBack.onQuitFullscreen(mUrl, mTitle, this);
        }
    }

    @Override
    public void onVideoPause() {
        if (mCurrentState == CURRENT_STATE_PLAYING || mCurrentState == CURRENT_STATE_PREPAREING) {
            setStateAndUi(CURRENT_STATE_PAUSE);
        }
    }

    @Override
    public void onVideoResume() {
        onVideoResume(true);
    }

    @Override
    public void onVideoResume(boolean seek) {
        if (mCurrentState == CURRENT_STATE_PAUSE) {
            setStateAndUi(CURRENT_STATE_PLAYING);
        }
    }

    /** Lets the manager go if this player holds it. */
    public void release() {
        if (getGSYVideoManager().listener() == this) {
            GSYVideoManager.releaseAllVideos();
        }
    }

    // ---- fullscreen

    /** Adds a copy of this player (same class, made with its Context constructor) over the activity's content. */
    public GSYBaseVideoPlayer startWindowFullscreen(Context context, boolean actionBar, boolean statusBar) {
        Activity activity = CommonUtil.scanForActivity(context);
        ViewGroup content = activity.findViewById(android.R.id.content);
        View old = content.findViewById(GSYVideoManager.FULLSCREEN_ID);
        if (old != null) content.removeView(old);
        CommonUtil.hideSupportActionBar(context, actionBar, statusBar);
        GSYBaseVideoPlayer full;
        try {
            full = getClass().getConstructor(Context.class).newInstance(activity);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(getClass().getName() + " needs a (Context) constructor for fullscreen", e);
        }
        full.setId(GSYVideoManager.FULLSCREEN_ID);
        full.mIfCurrentIsFullscreen = true;
        full.mSmallPlayer = this;
        full.mUrl = mUrl;
        full.mTitle = mTitle;
        full.mTitleTextView.setText(mTitle);
        full.mCache = mCache;
        full.mPlayTag = mPlayTag;
        full.mPlayPosition = mPlayPosition;
        full.mCurrentPosition = mCurrentPosition;
        full.mAutoFullWithSize = mAutoFullWithSize;
        full.mShowPauseCover = mShowPauseCover;
        full.mVideoAllCallBack = mVideoAllCallBack;
        full.mGSYVideoProgressListener = mGSYVideoProgressListener;
        full.mFullscreenButton.setImageResource(full.getShrinkImageRes());
        full.mFullscreenButton.setOnClickListener(v -> full.onBackFullscreen()); // the shrink button leaves fullscreen
        content.addView(full, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        if (getGSYVideoManager().listener() == this) {
            getGSYVideoManager().setListener(full);
            getGSYVideoManager().setLastListener(this);
        }
        full.setStateAndUi(mCurrentState < 0 ? CURRENT_STATE_NORMAL : mCurrentState);
        if (mVideoAllCallBack != null) {
            mVideoAllCallBack.onEnterFullscreen(mUrl, mTitle, full);
        }
        return full;
    }

    public boolean isIfCurrentIsFullscreen() {
        return mIfCurrentIsFullscreen;
    }

    public void setIfCurrentIsFullscreen(boolean ifCurrentIsFullscreen) {
        mIfCurrentIsFullscreen = ifCurrentIsFullscreen;
    }

    /** With no decoded video size, the size the builder declared (setAutoFullWithSize) decides. */
    public boolean isVerticalFullByVideoSize() {
        return mAutoFullWithSize;
    }

    // ---- state

    public int getCurrentState() {
        return mCurrentState;
    }

    public boolean isInPlayingState() {
        return mCurrentState >= 0 && mCurrentState != CURRENT_STATE_NORMAL
                && mCurrentState != CURRENT_STATE_AUTO_COMPLETE && mCurrentState != CURRENT_STATE_ERROR;
    }

    /**
     * No playback advances this stored value: it is zero after completion, the seek-on-start value
     * after prepare, or whatever was copied to or from a fullscreen copy. GSYVideoPlayer asks the
     * media player for the live position.
     */
    public int getCurrentPositionWhenPlaying() {
        return mCurrentPosition;
    }

    /**
     * onPrepared only copies a positive value into the position field and resets this one to -1,
     * so no seek takes place; GSYVideoPlayer seeks the player to it on start.
     */
    public void setSeekOnStart(long seekOnStart) {
        mSeekOnStart = seekOnStart;
    }

    public GSYVideoManager getGSYVideoManager() {
        return GSYVideoManager.instance();
    }

    /** A picture of what the view shows (no video frame is decoded). */
    public void taskShotPic(GSYVideoShotListener listener) {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, getWidth()), Math.max(1, getHeight()), Bitmap.Config.ARGB_8888);
        draw(new Canvas(bitmap));
        listener.getBitmap(bitmap);
    }

    // ---- views

    public View getStartButton() {
        return mStartButton;
    }

    public ImageView getFullscreenButton() {
        return mFullscreenButton;
    }

    public ImageView getBackButton() {
        return mBackButton;
    }

    public TextView getTitleTextView() {
        return mTitleTextView;
    }

    public void setThumbImageView(View view) {
        mThumbImageViewLayout.removeAllViews();
        mThumbImageView = view;
        mThumbImageViewLayout.addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public View getThumbImageView() {
        return mThumbImageView;
    }

    public int getEnlargeImageRes() {
        return mEnlargeImageRes;
    }

    public void setEnlargeImageRes(int enlargeImageRes) {
        mEnlargeImageRes = enlargeImageRes;
    }

    public int getShrinkImageRes() {
        return mShrinkImageRes;
    }

    public void setShrinkImageRes(int shrinkImageRes) {
        mShrinkImageRes = shrinkImageRes;
    }

    // ---- options (GSYVideoOptionBuilder)

    public void setVideoAllCallBack(VideoAllCallBack videoAllCallBack) {
        mVideoAllCallBack = videoAllCallBack;
    }

    /**
     * The listener is stored and copied between the small and fullscreen players but never called,
     * since nothing plays here; GSYVideoPlayer reports progress to it during playback.
     */
    public void setGSYVideoProgressListener(GSYVideoProgressListener listener) {
        mGSYVideoProgressListener = listener;
    }

    public String getPlayTag() {
        return mPlayTag;
    }

    public void setPlayTag(String playTag) {
        mPlayTag = playTag;
    }

    public int getPlayPosition() {
        return mPlayPosition;
    }

    public void setPlayPosition(int playPosition) {
        mPlayPosition = playPosition;
    }

    /**
     * The flag is only stored and no touch gestures are handled in this stub, whereas
     * GSYVideoPlayer uses it to allow sliding for progress, volume and brightness in the normal
     * view.
     */
    public void setIsTouchWiget(boolean isTouchWiget) {
        mIsTouchWiget = isTouchWiget;
    }

    /**
     * Like the flag above, this one is only stored; GSYVideoPlayer uses it for the same gestures
     * in fullscreen.
     */
    public void setIsTouchWigetFull(boolean isTouchWigetFull) {
        mIsTouchWigetFull = isTouchWigetFull;
    }

    /**
     * The flag is only stored, and this stub never rotates the screen, unlike GSYVideoPlayer's
     * fullscreen handling, which uses it for orientation.
     */
    public void setRotateViewAuto(boolean rotateViewAuto) {
        mRotateViewAuto = rotateViewAuto;
    }

    /**
     * The flag is only stored, and no landscape lock happens in this stub.
     */
    public void setLockLand(boolean lockLand) {
        mLockLand = lockLand;
    }

    /**
     * The flag is only stored, and nothing here follows the system rotation setting.
     */
    public void setRotateWithSystem(boolean rotateWithSystem) {
        mRotateWithSystem = rotateWithSystem;
    }

    /**
     * The flag is only stored; startWindowFullscreen adds the copy at once with no animation,
     * unlike GSYVideoPlayer's animated switch.
     */
    public void setShowFullAnimation(boolean showFullAnimation) {
        mShowFullAnimation = showFullAnimation;
    }

    public void setAutoFullWithSize(boolean autoFullWithSize) {
        mAutoFullWithSize = autoFullWithSize;
    }

    /**
     * The flag is only stored, and this stub's fullscreen view has no lock button.
     */
    public void setNeedLockFull(boolean needLockFull) {
        mNeedLockFull = needLockFull;
    }

    public void setShowPauseCover(boolean showPauseCover) {
        mShowPauseCover = showPauseCover;
    }

    public void setStartAfterPrepared(boolean startAfterPrepared) {
        mStartAfterPrepared = startAfterPrepared;
    }
}

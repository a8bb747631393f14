/*
 * Turns device tilt and fullscreen-button taps into requested screen orientations for one attached
 * activity and video player, through a single shared instance. attach stores both and starts an
 * OrientationEventListener whose callback filters each reading (debounce, system auto-rotate
 * switch, background state, current activity, playing video) and then maps the angle to landscape,
 * reverse landscape or portrait. resolveByClick and backToProtVideo change orientation directly
 * and set mClick, which makes the sensor callback hold off until the device angle agrees with the
 * chosen state. mIsLand is the shared record of the last requested orientation, read by the
 * callback, the click methods and callers through the getters.
 */
package com.cytelix.piaoquanvideoplus.player;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.provider.Settings;
import android.view.OrientationEventListener;

import com.cytelix.piaoquanvideoplus.App;
import com.cytelix.piaoquanvideoplus.MainActivity;
import com.cytelix.piaoquanvideoplus.base.BaseActivity;
import com.cytelix.piaoquanvideoplus.common.GuideKt;
import com.shuyu.gsyvideoplayer.utils.CommonUtil;
import com.shuyu.gsyvideoplayer.utils.Debuger;
import com.shuyu.gsyvideoplayer.video.base.GSYBaseVideoPlayer;

public class ExpandOrientationUtils {
    //横屏切换判断时间间隔
    private static final long ROT_TIME_DI = 1000;
    /**
     * Created lazily by getInstance and never cleared, so its fields, including mIsLand and the
     * click flags, carry over between attach calls.
     */
    private static ExpandOrientationUtils sExpandOrientationUtils;
    private OrientationEventListener orientationEventListener;
    /**
     * Set to 0 whenever landscape is requested and to 1 for portrait; it starts at 1 to match an
     * unrotated screen and is only read through getScreenType.
     */
    private int screenType = 1;
    private Activity activity;
    private GSYBaseVideoPlayer gsyVideoPlayer;
    //是否点击了，暂停了点击
    private boolean mClick = false;
    //是否点击了点击横屏
    private boolean mClickLand = false;

    //是否点击竖屏
    private boolean mClickPort;
    //当前横、竖屏状态 1为正向重力，0为正常状态，2为反向重力
    private int mIsLand;
    //最近旋转的时间节点，防抖使用
    private long lastRottime;
    /**
     * Checked at the top of every sensor callback as well as used to switch the listener, so a
     * false value drops readings even while the listener runs.
     */
    private boolean mEnable = true;
    /**
     * When true, sensor rotation is ignored while the system auto-rotate switch is off; when
     * false, that switch is not consulted.
     */
    private boolean mRotateWithSystem = false;

    public static ExpandOrientationUtils getInstance() {
        if (sExpandOrientationUtils == null) {
            sExpandOrientationUtils = new ExpandOrientationUtils();
        }
        return sExpandOrientationUtils;
    }

    /**
     * 绑定activity和播放器，并初始化监听
     */
    public void attach(Activity activity, GSYBaseVideoPlayer gsyVideoPlayer) {
        // Must run before the sensor can act; it replaces the stored activity and player and
        // builds a new listener through init, leaving the orientation state as it was.
        this.activity = activity;
        this.gsyVideoPlayer = gsyVideoPlayer;
        init();
    }

    private void init() {
        try {
            orientationEventListener = new OrientationEventListener(activity) {
                @Override
                public void onOrientationChanged(int rotation) {
                    // -1 is OrientationEventListener.ORIENTATION_UNKNOWN, reported when the device
                    // lies close to flat and no angle can be judged.
                    if (rotation == -1) {
                        return;
                    }
                    if (!mEnable) {
                        return;
                    }
                    long currentTimeMillis = System.currentTimeMillis();
                    if (currentTimeMillis - lastRottime < ROT_TIME_DI) {
                        return;
                    }
                    // The system auto-rotate switch is read on every reading; a missing setting
                    // counts as off through the default 0.
                    boolean autoRotateOn = (Settings.System.getInt(activity.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 1);
                    //跟随系统设置时，系统的旋转屏幕开关关闭则不处理
                    if (!autoRotateOn && mRotateWithSystem) {
                        return;
                    }
                    //按视频尺寸竖屏全屏时不处理
                    if (gsyVideoPlayer != null && gsyVideoPlayer.isVerticalFullByVideoSize()) {
                        return;
                    }
                    //在后台时不处理
                    if (App.get().getIsBackground()) {
                        return;
                    }
                    Activity curActivity = App.get().getCurrentActivity();
                    if (null == curActivity) {
                        return;
                    }
                    //播放器所在的activity必须是当前activity
                    if (CommonUtil.scanForActivity(gsyVideoPlayer.getContext()) != curActivity) {
                        return;
                    }
                    // Only MainActivity and BaseActivity subclasses can report a video page; any
                    // other activity leaves this false and blocks rotation.
                    boolean ispageHasVideo = false;
                    //当前页面是否有视频
                    if (curActivity instanceof MainActivity) {
                        ispageHasVideo = ((MainActivity) curActivity).pageHasVideo();
                    } else if (curActivity instanceof BaseActivity) {
                        ispageHasVideo = ((BaseActivity) curActivity).pageHasVideo();
                    }

                    //如果没有播放则不走这里
                    if (gsyVideoPlayer != null && ispageHasVideo && gsyVideoPlayer.isInPlayingState() && !App.get().getIsBackground())
                    {
                        //判断角度上横上竖的角度
                        if (rotation <= 350 && rotation >= 10) {
                            if (rotation > 260 && rotation < 280) {
                                // While a tap is pending the sensor requests nothing; the tap is
                                // released only when mIsLand is already 1 or mClickPort is set,
                                // and mClickLand then marks that landscape was reached so the
                                // sensor takes over again.
                                if (mClick) {
                                    if (mIsLand == 1 || mClickPort) {
                                        mClickLand = true;
                                        mClick = false;
                                        mIsLand = 1;
                                    } else {
                                        return;
                                    }
                                } else {
                                    // Already in forward landscape, so there is no new request and
                                    // the debounce time stays unchanged.
                                    if (mIsLand == 1) {
                                        return;
                                    }
                                    // Stamping the time only here makes the debounce run from the
                                    // last real change, e.g. a turn at 270 degrees blocks every
                                    // reading for the next 1000 ms.
                                    lastRottime = currentTimeMillis;
                                    //正向
                                    screenType = 0;
                                    // Angles near 270 request SCREEN_ORIENTATION_LANDSCAPE and set
                                    // mIsLand to 1, and the fullscreen button switches to the
                                    // shrink image.
                                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                                    GuideKt.setRotateGuide(activity);
                                    if (gsyVideoPlayer.getFullscreenButton() != null)
                                        gsyVideoPlayer.getFullscreenButton().setImageResource(gsyVideoPlayer.getShrinkImageRes());
                                    mIsLand = 1;
                                    mClick = false;
                                }
                            } else if (rotation > 80 && rotation < 100) {
                                if (mClick) {
                                    if (mIsLand == 2 || mClickPort) {
                                        mClickLand = true;
                                        mClick = false;
                                        mIsLand = 2;
                                    } else {
                                        return;
                                    }
                                } else {
                                    if (mIsLand == 2) {
                                        return;
                                    }
                                    lastRottime = currentTimeMillis;
                                    //反向
                                    screenType = 0;
                                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                                    GuideKt.setRotateGuide(activity);
                                    if (gsyVideoPlayer.getFullscreenButton() != null)
                                        gsyVideoPlayer.getFullscreenButton().setImageResource(gsyVideoPlayer.getShrinkImageRes());
                                    mIsLand = 2;
                                    mClick = false;
                                }
                            }
                        } else {
                            // The same pending-tap rule for portrait: the tap is released once
                            // mIsLand is 0 or less or mClickLand is set, and mClickPort then
                            // records that portrait was reached.
                            if (mClick) {
                                if (mIsLand <= 0 || mClickLand) {
                                    mClickPort = true;
                                    mClick = false;
                                    mIsLand = 0;
                                } else {
                                    return;
                                }
                            } else {
                                // Portrait is requested only when leaving a landscape state, i.e.
                                // mIsLand 1 or 2.
                                if (mIsLand <= 0) {
                                    return;
                                }
                                lastRottime = currentTimeMillis;
                                //竖屏
                                screenType = 1;
                                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                                // In portrait the button image depends on whether the player is
                                // still fullscreen, unlike the landscape branches, which always
                                // show shrink.
                                if (gsyVideoPlayer.getFullscreenButton() != null) {
                                    if (gsyVideoPlayer.isIfCurrentIsFullscreen()) {
                                        //如果现在在全屏，那就显示缩小按钮
                                        gsyVideoPlayer.getFullscreenButton().setImageResource(gsyVideoPlayer.getShrinkImageRes());
                                    } else {
                                        //如果不在全屏，就显示放大按钮
                                        gsyVideoPlayer.getFullscreenButton().setImageResource(gsyVideoPlayer.getEnlargeImageRes());
                                    }

                                }
                                mIsLand = 0;
                                mClick = false;
                            }
                        }
                    }
                }
            };
            // mEnable is set back to true each time a listener is built, so attach undoes an
            // earlier setEnable(false) or releaseListener.
            mEnable = true;
            orientationEventListener.enable();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 全屏按键监听，用于处理横竖屏显示问题
     */
    public void resolveByClick() {
        // A tap in portrait is ignored while the player already fills the screen vertically
        // because of the video's size.
        if (mIsLand == 0 && gsyVideoPlayer != null && gsyVideoPlayer.isVerticalFullByVideoSize()) {
            return;
        }

        // Marks a pending tap so the sensor callback does not at once reverse the orientation
        // chosen here.
        mClick = true;
        // From portrait a tap always goes to forward landscape (mIsLand 1), never reverse; from
        // either landscape value, 1 or 2, it returns to portrait.
        if (mIsLand == 0) {
            screenType = 0;
            if (activity != null) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
            if (gsyVideoPlayer != null) {
                if (gsyVideoPlayer.getFullscreenButton() != null)
                    gsyVideoPlayer.getFullscreenButton().setImageResource(gsyVideoPlayer.getShrinkImageRes());
            }
            mIsLand = 1;
            // Clearing mClickLand keeps a portrait reading from releasing the tap, so holding the
            // phone upright does not undo the switch to landscape.
            mClickLand = false;
        } else {
            screenType = 1;
            if (activity != null) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
            if (gsyVideoPlayer != null) {
                if (gsyVideoPlayer.getFullscreenButton() != null) {
                    if (gsyVideoPlayer.isIfCurrentIsFullscreen()) {
                        //如果现在在全屏，那就显示缩小按钮
                        gsyVideoPlayer.getFullscreenButton().setImageResource(gsyVideoPlayer.getShrinkImageRes());
                    } else {
                        //如果不在全屏，就显示放大按钮
                        gsyVideoPlayer.getFullscreenButton().setImageResource(gsyVideoPlayer.getEnlargeImageRes());
                    }

                }

            }
            mIsLand = 0;
            // Clearing mClickPort keeps a landscape reading from releasing the tap, so a phone
            // held sideways stays in portrait after the tap.
            mClickPort = false;
        }
    }

    /**
     * 用于页面退出的时候返回竖屏
     *
     * @return 需要延时的时间
     */
    public int backToProtVideo() {
        // Acts only when a landscape state is recorded and returns 500 so the caller can wait for
        // the portrait switch before leaving; it returns 0 when nothing changed.
        if (mIsLand > 0 && activity != null) {
            // Set as in resolveByClick so the sensor does not turn back to landscape while the
            // page closes; the button here always gets the enlarge image.
            mClick = true;
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            if (gsyVideoPlayer != null) {
                if (gsyVideoPlayer.getFullscreenButton() != null)
                    gsyVideoPlayer.getFullscreenButton().setImageResource(gsyVideoPlayer.getEnlargeImageRes());
            }
            mIsLand = 0;
            mClickPort = false;
            return 500;
        }
        return 0;
    }

    public boolean isEnable() {
        return mEnable;
    }

    /**
     * 是否开启监听
     */
    public void setEnable(boolean enable) {
        // Every change is logged through GSYVideoPlayer's Debuger.
        Debuger.printfError(this + "enable = " + enable);
        try {
            mEnable = enable;
            if (orientationEventListener != null) {
                if (mEnable) {
                    orientationEventListener.enable();
                } else {
                    orientationEventListener.disable();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 释放监听，界面退出的时候调用
     */
    public void releaseListener() {
        try {
            // The listener object is kept, so setEnable(true) can restart it, while attach builds
            // a new one.
            mEnable = false;
            if (orientationEventListener != null) {
                orientationEventListener.disable();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isClick() {
        return mClick;
    }

    public void setClick(boolean click) {
        mClick = click;
    }

    public boolean isClickLand() {
        return mClickLand;
    }

    public void setClickLand(boolean clickLand) {
        mClickLand = clickLand;
    }

    public int getIsLand() {
        return mIsLand;
    }

    public void setIsLand(int isLand) {
        mIsLand = isLand;
    }

    public boolean isClickPort() {
        return mClickPort;
    }

    public void setClickPort(boolean clickPort) {
        mClickPort = clickPort;
    }

    public int getScreenType() {
        return screenType;
    }

    public void setScreenType(int screenType) {
        this.screenType = screenType;
    }

    public boolean isRotateWithSystem() {
        return mRotateWithSystem;
    }

    public void setRotateWithSystem(boolean rotateWithSystem) {
        mRotateWithSystem = rotateWithSystem;
    }
}

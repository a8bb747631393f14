package com.cytelix.piaoquanvideoplus;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.DisplayMetrics;

import com.cytelix.piaoquanvideoplus.util.PrefUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The application: keeps the started activities (the top one, whether the app is in the
 * background), the screen size, the play id sent with the reports, the clipboard data that the
 * recommend feed sends, and starts the third-party SDKs once the user has agreed to the protocol.
 */
public class App extends Application {
    public static App instance;
    /** Set from the backend's config (videoproxy getSysConfig). */
    public static boolean enablePlayerProxy = false;
    /** A/B test data the TokenInterceptor sends with each request. */
    public static final Map<String, Object> sAbInfoDataMap = new HashMap<>();

    public final List<Activity> activities = new ArrayList<>();
    private Activity topActivity;
    private int startedCount = 0;
    /** True until the start has asked for the permissions the device id needs. */
    private boolean isRequestingPermissions = true;
    private final String playId = UUID.randomUUID().toString();
    private int screenWidth;
    private int screenHeight;
    private int h5MsgVid = 0;
    private String cutBoard = "";
    private String cutBoardInfo = "";

    public static App get() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                activities.add(activity);
                topActivity = activity;
            }

            @Override
            public void onActivityStarted(Activity activity) {
                startedCount++;
            }

            @Override
            public void onActivityResumed(Activity activity) {
                topActivity = activity;
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
                startedCount--;
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                activities.remove(activity);
                if (topActivity == activity) {
                    topActivity = activities.isEmpty() ? null : activities.get(activities.size() - 1);
                }
            }
        });
        if (PrefUtils.getBoolean(this, "APP_AGREE_USER_PROTOCOL", false)) {
            thirdSDKInit();
        }
    }

    /** Starts the SDKs that may only run after the user agreed to the protocol (SplashActivity). */
    public void thirdSDKInit() {
        com.cytelix.piaoquanvideoplus.common.WxApiKt.getSWxApi();
    }

    public Activity getTopActivity() {
        return topActivity;
    }

    public Activity getCurrentActivity() {
        return topActivity;
    }

    public boolean getIsBackground() {
        return startedCount <= 0;
    }

    public boolean isRequestingPermissions() {
        return isRequestingPermissions;
    }

    public void setRequestingPermissions(boolean requestingPermissions) {
        isRequestingPermissions = requestingPermissions;
    }

    public String getPlayId() {
        return playId;
    }

    public int getScreenWidth() {
        return screenWidth;
    }

    public int getScreenHeight() {
        return screenHeight;
    }

    public int getH5MsgVid() {
        return h5MsgVid;
    }

    public void setH5MsgVid(int h5MsgVid) {
        this.h5MsgVid = h5MsgVid;
    }

    public String getCutBoard() {
        return cutBoard;
    }

    public void setCutBoard(String cutBoard) {
        this.cutBoard = cutBoard;
    }

    public String getCutBoardInfo() {
        return cutBoardInfo;
    }

    public void setCutBoardInfo(String cutBoardInfo) {
        this.cutBoardInfo = cutBoardInfo;
    }
}

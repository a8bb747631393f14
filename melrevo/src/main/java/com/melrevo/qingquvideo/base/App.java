package com.melrevo.qingquvideo.base;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.melrevo.qingquvideo.bean.ABTestData;
import com.melrevo.qingquvideo.bean.ExtData;
import com.melrevo.qingquvideo.push.PushConstantKt;
import com.melrevo.qingquvideo.ui.MainActivity;
import com.huawei.hms.aaid.HmsInstanceId;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The application: the open activities, the A/B test data sent with every request (TokenInterceptor) and the
 * SDK set-up.
 */
public class App extends Application {
    private static App instance;

    /** The A/B tests the user is in, by test key; sent as abInfoData. */
    public static final Map<String, ABTestData> sAbInfoDataMap = new ConcurrentHashMap<>();

    /** The activities that exist now, the newest last. */
    public final List<Activity> activities = new ArrayList<>();

    private Runnable onMainActivityCreated;

    public static App get() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                activities.add(activity);
                if (activity instanceof MainActivity && onMainActivityCreated != null) {
                    onMainActivityCreated.run();
                }
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                activities.remove(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }
        });
        initMiPush();
        initHuaweiPush();
    }

    /** Runs once the main screen is created (a push that came before it waits for it). */
    public void setOnMainActivityCreated(Runnable listener) {
        onMainActivityCreated = listener;
    }

    public void clearOnMainActivityCreatedListener() {
        onMainActivityCreated = null;
    }

    /** Registers with Xiaomi's push service (again once PermissionActivity got the permissions it asks for). */
    public void initMiPush() {
        MiPushClient.registerPush(this, PushConstantKt.XIAO_MI_PUSH_APPID, PushConstantKt.XIAO_MI_PUSH_APPKEY);
    }

    /** Asks HMS for this device's push token (a blocking call); HMS hands it to HUAWEIPushRevicer.onToken, which registers it. */
    private void initHuaweiPush() {
        new Thread(() -> HmsInstanceId.getInstance(this).getToken(PushConstantKt.HUAWEI_PUSH_APPID, "HCM")).start();
    }

    /**
     * Adds the A/B tests of a server answer's extData (abInfoData: a JSON object of test key → ABTestData);
     * only the test [key] unless it is empty.
     */
    public void appendAbInfoData(ExtData extData, String key) {
        if (extData == null || TextUtils.isEmpty(extData.getAbInfoData())) return;
        JSONObject tests = JSON.parseObject(extData.getAbInfoData());
        for (String testKey : tests.keySet()) {
            if (TextUtils.isEmpty(key) || key.equals(testKey)) {
                sAbInfoDataMap.put(testKey, JSON.parseObject(tests.getString(testKey), ABTestData.class));
            }
        }
    }
}

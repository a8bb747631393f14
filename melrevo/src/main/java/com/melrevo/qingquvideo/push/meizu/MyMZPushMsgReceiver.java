/*
 * Receives Meizu push callbacks. Most of them only log their arguments, while
 * onUpdateNotificationBuilder sets the status bar icon and onNotificationClicked turns a click on
 * a video notification into opening its detail screen. The click handler reads the custom JSON
 * content. If the app has no activities yet, it defers the navigation through a one-shot listener
 * on the App singleton that fires when the main activity is created.
 */
package com.melrevo.qingquvideo.push.meizu;

import android.content.Context;
import android.util.Log;

import com.meizu.cloud.pushinternal.DebugLogger;
import com.meizu.cloud.pushsdk.MzPushMessageReceiver;
import com.meizu.cloud.pushsdk.notification.PushNotificationBuilder;
import com.meizu.cloud.pushsdk.platform.message.PushSwitchStatus;
import com.meizu.cloud.pushsdk.platform.message.RegisterStatus;
import com.meizu.cloud.pushsdk.platform.message.SubAliasStatus;
import com.meizu.cloud.pushsdk.platform.message.SubTagsStatus;
import com.meizu.cloud.pushsdk.platform.message.UnRegisterStatus;
import com.melrevo.qingquvideo.R;
import com.melrevo.qingquvideo.base.App;
import com.melrevo.qingquvideo.push.PushKt;

import org.json.JSONException;
import org.json.JSONObject;

public class MyMZPushMsgReceiver extends MzPushMessageReceiver {

    @Override
    @Deprecated
    public void onRegister(Context context, String pushId) {
        // Registration results are only logged; this receiver sends no push id to the server.
        Log.i("MzPushMessageReceiver", "onRegister， pushId =  " + pushId);
    }

    @Override
    public void onMessage(Context context, String s) {
        Log.i("MzPushMessageReceiver", "onMessage " + s);
    }

    @Override
    @Deprecated
    public void onUnRegister(Context context, boolean b) {
    }

    @Override
    public void onUpdateNotificationBuilder(PushNotificationBuilder builder) {
        Log.i("MzPushMessageReceiver", "onUpdateNotificationBuilder ");
        // Notifications built through this builder show the launcher icon in the status bar.
        builder.setmStatusbarIcon(R.mipmap.ic_launcher);
    }

    @Override
    public void onRegisterStatus(Context context, RegisterStatus status) {
        // The status callbacks from here on only log the status object, while onPushStatus and
        // onUnRegister do nothing.
        Log.i("MzPushMessageReceiver", "onRegisterStatus " + status);
    }

    @Override
    public void onUnRegisterStatus(Context context, UnRegisterStatus status) {
        Log.i("MzPushMessageReceiver", "onUnRegisterStatus " + status);
    }

    @Override
    public void onSubTagsStatus(Context context, SubTagsStatus status) {
        Log.i("MzPushMessageReceiver", "onSubTagsStatus " + status);
    }

    @Override
    public void onSubAliasStatus(Context context, SubAliasStatus status) {
        Log.i("MzPushMessageReceiver", "onSubAliasStatus " + status);
    }

    @Override
    public void onNotificationArrived(Context context, String title, String content, String selfDefineContentString) {
        DebugLogger.i("MzPushMessageReceiver", "onNotificationArrived " +
                "title " + title + "content " + content + " selfDefineContentString " + selfDefineContentString);
    }

    @Override
    public void onNotificationClicked(Context context, String title, String content, String selfDefineContentString) {
        DebugLogger.i("MzPushMessageReceiver", "onNotificationClicked " +
                "title " + title + "content " + content + " selfDefineContentString " + selfDefineContentString);
        try {
            // selfDefineContentString must be a JSON object. Only type 1 is acted on, and optInt
            // gives 0 when targetUid or videoId is missing.
            JSONObject jsonObject = new JSONObject(selfDefineContentString);
            if (jsonObject.has("type")) {
                int type = jsonObject.optInt("type");
                if (type == 1) {
                    int targetUid = jsonObject.optInt("targetUid");
                    int videoId = jsonObject.optInt("videoId");
                    // A non-empty activity list on App means the UI is already running, so the
                    // detail screen can be started at once.
                    if (App.get().activities.size() > 0) {
                        PushKt.startVideoDetail4Mz(context, videoId, targetUid);
                    } else {
                        // 主界面尚未创建时，等其创建后再打开视频详情
                        App.get().setOnMainActivityCreated(() -> {
                            PushKt.startVideoDetail4Mz(context, videoId, targetUid);
                            // Clearing the listener after it runs keeps it from opening the same
                            // video again when the main activity is created later.
                            App.get().clearOnMainActivityCreatedListener();
                        });
                    }
                }
            }
        } catch (JSONException e) {
            // Invalid JSON is only printed, so the click opens nothing.
            e.printStackTrace();
        }
    }

    @Override
    public void onNotificationDeleted(Context context, String title, String content, String selfDefineContentString) {
        DebugLogger.i("MzPushMessageReceiver", "onNotificationDeleted " +
                "title " + title + "content " + content + " selfDefineContentString " + selfDefineContentString);
    }

    @Override
    public void onPushStatus(Context context, PushSwitchStatus status) {
    }
}

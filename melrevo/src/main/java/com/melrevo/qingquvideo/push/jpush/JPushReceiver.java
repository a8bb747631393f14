/*
 * Receives JPush broadcasts and dispatches on the intent action. Registration and custom-message
 * broadcasts are only logged, and a received notification has its title, text and extra logged. An
 * opened notification has its extra JSON read so a video detail screen can be opened. The
 * NotificationManager is looked up on the first broadcast and kept in a field for later ones.
 */
package com.melrevo.qingquvideo.push.jpush;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.melrevo.qingquvideo.push.PushKt;

import org.json.JSONObject;

/**
 * 自定义接收器
 */
public class JPushReceiver extends BroadcastReceiver {
    public static final String TAG = "JPushReceiver";
    private NotificationManager nm;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (null == nm) {
            nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        }

        Bundle bundle = intent.getExtras();
        Log.d(TAG, "onReceive - " + intent.getAction());

        // Actions are compared against the JPush action strings; an action not listed here is
        // logged and otherwise ignored.
        if ("cn.jpush.android.intent.REGISTRATION".equals(intent.getAction())) {
            Log.d(TAG,  "JPush 用户注册成功");

            if (null != bundle) {
                String regID = bundle.getString("cn.jpush.android.REGISTRATION_ID");
                Log.d(TAG, "registration_id = " + regID);
            }
        } else if ("cn.jpush.android.intent.MESSAGE_RECEIVED".equals(intent.getAction())) {
            Log.d(TAG,  "接受到推送下来的自定义消息");
        } else if ("cn.jpush.android.intent.NOTIFICATION_RECEIVED".equals(intent.getAction())) {
            Log.d(TAG,  "接受到推送下来的通知");

            receivingNotification(context, bundle);
        } else if ("cn.jpush.android.intent.NOTIFICATION_OPENED".equals(intent.getAction())) {
            Log.d(TAG,  "用户点击打开了通知");

            openNotification(context, bundle);
        } else {
            Log.d(TAG, "Unhandled intent - " + intent.getAction());
        }
    }


    /**
     * 打印通知的标题、内容和 extra 数据
     */
    private void receivingNotification(Context context, Bundle bundle){
        Log.d(TAG, " title : " + bundle.getString("cn.jpush.android.NOTIFICATION_CONTENT_TITLE"));
        Log.d(TAG, "message : " + bundle.getString("cn.jpush.android.ALERT"));
        Log.d(TAG, "extras : " + bundle.getString("cn.jpush.android.EXTRA"));
    }

    private void openNotification(Context context, Bundle bundle){
        String extras = bundle.getString("cn.jpush.android.EXTRA");
        try {
            // The extra must be a JSON object, and a type of 1 marks a video notification. optInt
            // yields 0 for a missing targetUid or videoId, and that 0 is passed on as is.
            JSONObject jsonObject = new JSONObject(extras);
            if (jsonObject.has("type")) {
                int type = jsonObject.optInt("type");
                if (type == 1) {
                    int targetUid = jsonObject.optInt("targetUid");
                    int videoId = jsonObject.optInt("videoId");

                    PushKt.startVideoDetailFromPush(context, videoId, targetUid, true);
                }
            }
        } catch (Exception e){
            // Any exception while parsing, such as a malformed or absent extra, is logged as a
            // warning, and the tap opens nothing.
            Log.w(TAG, "Unexpected: extras is not a valid json", e);
        }
    }

}

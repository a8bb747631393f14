/*
 * Handles Xiaomi push callbacks, and only notification clicks and permission requests do any work.
 * When a notification whose extra "type" is "1" is clicked, the "targetUid" and "videoId" extras
 * are parsed and the video detail screen is opened. A permission request starts PermissionActivity
 * in a new task, passing the requested permission names. The other callbacks are empty.
 */
package com.melrevo.qingquvideo.push.xiaomi;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.google.gson.Gson;
import com.shuyu.gsyvideoplayer.utils.Debuger;
import com.melrevo.qingquvideo.push.PushKt;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

public class MiPushMessageReceiver extends PushMessageReceiver {

    public String TAG = "MiPushMessageReceiver";
    @Override
    public void onReceiveRegisterResult(Context context, MiPushCommandMessage miCommandMessage) {
    }

    @Override
    public void onNotificationMessageArrived(Context context, MiPushMessage miPushMessage) {
    }

    @Override
    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
        // 处理消息
        Debuger.printfError("MiPushMessageReceiver", new Gson().toJson(message));
        // Only the exact string "1" matches here. A missing "type" key gives null and skips the
        // branch.
        String classify = message.getExtra().get("type");
        Boolean isDynamicMessage = String.valueOf(1).equals(classify);
        if (isDynamicMessage) {
            int targetUid = -1;
            int videoId = -1;
            String id = message.getExtra().get("targetUid");
            String videoid = message.getExtra().get("videoId");
            // Both parses share one try. If targetUid fails, videoId is never parsed and stays -1.
            // A null extra also throws NumberFormatException.
            try {
                targetUid = Integer.parseInt(id);
                videoId = Integer.parseInt(videoid);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            // This is reached even after a parse failure, with -1 for any id left unparsed.
            PushKt.startVideoDetailFromPush(context,videoId,targetUid,true);
        }

    }

    @Override
    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
    }

    @Override
    public void onCommandResult(Context context, MiPushCommandMessage message) {
    }

    @Override
    public void onRequirePermissions(Context context, String[] permissions) {
        super.onRequirePermissions(context, permissions);

        // Runtime permissions exist from API 23, so the activity starts only when both the device
        // and the app's target SDK are at least 23.
        if (Build.VERSION.SDK_INT >= 23 && context.getApplicationInfo().targetSdkVersion >= 23) {
            Intent intent = new Intent();
            intent.putExtra("permissions", permissions);
            intent.setComponent(new ComponentName(context.getPackageName(), PermissionActivity.class.getCanonicalName()));
            // NEW_TASK is required because a receiver context is not an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            context.startActivity(intent);
        }
    }
}

// Stand-in for Xiaomi MiPush's PushMessageReceiver: the receiver base the app extends. A tap on a MiPush notification
// reaches it as the service's com.xiaomi.mipush.RECEIVE_MESSAGE broadcast, whose string extras are the message's extra,
// and is handed to onNotificationMessageClicked.
package com.xiaomi.mipush.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class PushMessageReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (!"com.xiaomi.mipush.RECEIVE_MESSAGE".equals(intent.getAction())) return;
        MiPushMessage message = new MiPushMessage();
        if (intent.getExtras() != null) {
            for (String key : intent.getExtras().keySet()) message.getExtra().put(key, intent.getStringExtra(key));
        }
        onNotificationMessageClicked(context, message);
    }

    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
    }

    public void onNotificationMessageArrived(Context context, MiPushMessage message) {
    }

    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
    }

    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
    }

    public void onCommandResult(Context context, MiPushCommandMessage message) {
    }

    public void onRequirePermissions(Context context, String[] permissions) {
    }
}

// Stand-in for Huawei HMS Push's PushReceiver: the receiver base the app extends for token and notification events;
// no HMS push service runs here. A token broadcast (action com.huawei.android.push.intent.REGISTRATION, String extra
// "device_token"), as a push service would send it, is handed to onToken.
package com.huawei.hms.support.api.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class PushReceiver extends BroadcastReceiver {

    public enum Event {
        NOTIFICATION_OPENED, NOTIFICATION_CLICK_BTN
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("com.huawei.android.push.intent.REGISTRATION".equals(intent.getAction())) {
            onToken(context, intent.getStringExtra("device_token"), intent.getExtras());
        }
    }

    public void onEvent(Context context, Event event, Bundle extras) {
    }

    public void onToken(Context context, String token, Bundle extras) {
    }
}

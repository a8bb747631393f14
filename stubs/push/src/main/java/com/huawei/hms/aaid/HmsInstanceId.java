// Stand-in for Huawei HMS HmsInstanceId: the token it issues names this app on this
// device (the same app id, scope, package and device always get the same token), as HMS Core's would; like HMS Core, it
// also hands the token to the app's push receiver by its token broadcast (action com.huawei.android.push.intent.REGISTRATION).
package com.huawei.hms.aaid;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class HmsInstanceId {
    private final Context context;

    private HmsInstanceId(Context context) {
        this.context = context.getApplicationContext();
    }

    public static HmsInstanceId getInstance(Context context) {
        return new HmsInstanceId(context);
    }

    public String getToken(String appId, String scope) {
        String device = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        String name = appId + "/" + scope + "/" + context.getPackageName() + "/" + device;
        String token = UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
        Intent broadcast = new Intent("com.huawei.android.push.intent.REGISTRATION").setPackage(context.getPackageName()).putExtra("device_token", token);
        new Handler(Looper.getMainLooper()).post(() -> context.sendBroadcast(broadcast));
        return token;
    }
}

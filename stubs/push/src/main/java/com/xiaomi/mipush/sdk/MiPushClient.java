// Stand-in for Xiaomi MiPush's MiPushClient: there is no MiPush service on this device, so a registration is never
// answered.
package com.xiaomi.mipush.sdk;

import android.content.Context;

public class MiPushClient {
    public static void registerPush(Context context, String appId, String appKey) {
    }
}

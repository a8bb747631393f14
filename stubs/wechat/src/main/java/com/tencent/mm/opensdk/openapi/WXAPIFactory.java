// Stand-in for WeChat's app side, put in front of the served open SDK's factory: the IWXAPI it hands out talks to
// StandInWeChat (the WeChat app of this machine) instead of an installed WeChat.
package com.tencent.mm.opensdk.openapi;

import android.content.Context;

public class WXAPIFactory {
    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new StandInWeChat(context, appId);
    }
}

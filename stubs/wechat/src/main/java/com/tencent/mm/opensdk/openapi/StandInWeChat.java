// Stand-in for WeChat's app side (a sign-in and share service): WeChat is "installed"; an auth request is agreed to and
// answered with a code (WeChat's server trades it for the account's token: here the backend stand-in, whose openid
// follows from the code), a share request is answered as sent. The answer goes, as WeChat sends it, to the calling
// app's <package>.wxapi.WXEntryActivity, whose handleIntent hands it to the app's IWXAPIEventHandler.
// The WeChat account signed in here is the system property wechat.account (default "wechat-user").
package com.tencent.mm.opensdk.openapi;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.utils.ILog;

final class StandInWeChat implements IWXAPI {
    private static final String COMMAND_TYPE = "_wxapi_command_type";
    private final Context context;

    StandInWeChat(Context context, String appId) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    @Override public boolean registerApp(String appId) { return true; }

    @Override public boolean registerApp(String appId, long flags) { return true; }

    @Override public void unregisterApp() { }

    @Override public boolean isWXAppInstalled() { return true; }

    @Override public int getWXAppSupportAPI() { return 0x28000000; }

    @Override public boolean openWXApp() { return true; }

    @Override public boolean sendResp(BaseResp resp) { return true; }

    @Override public void detach() { }

    @Override public void setLogImpl(ILog log) { }

    @Override
    public boolean sendReq(BaseReq req) {
        BaseResp resp;
        if (req instanceof SendAuth.Req) {
            SendAuth.Resp auth = new SendAuth.Resp();
            auth.code = "code-" + System.getProperty("wechat.account", "wechat-user");
            auth.state = ((SendAuth.Req) req).state;
            resp = auth;
        } else if (req instanceof SendMessageToWX.Req) {
            resp = new SendMessageToWX.Resp();
        } else {
            return false;
        }
        resp.errCode = BaseResp.ErrCode.ERR_OK;
        resp.transaction = req.transaction;
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        bundle.putInt(COMMAND_TYPE, resp.getType());
        Context app = currentApplication();
        String pkg = app.getPackageName();
        Intent intent = new Intent().setComponent(new ComponentName(pkg, pkg + ".wxapi.WXEntryActivity")).putExtras(bundle)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        app.startActivity(intent);
        return true;
    }

    /** The app's process as it runs now (WeChat answers the running app), else the context the API was made with. */
    private Context currentApplication() {
        try {
            Object app = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
            if (app != null) return (Context) app;
        } catch (ReflectiveOperationException ignored) {
        }
        return context;
    }

    @Override
    public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
        Bundle extras = intent == null ? null : intent.getExtras();
        if (extras == null) return false;
        int type = extras.getInt(COMMAND_TYPE, 0);
        if (type == ConstantsAPI.COMMAND_SENDAUTH) handler.onResp(new SendAuth.Resp(extras));
        else if (type == ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX) handler.onResp(new SendMessageToWX.Resp(extras));
        else return false;
        return true;
    }
}

// Stand-in for the phone-number auth SDK's PhoneNumberAuthHelper: one-tap sign-in through the carrier gateway. Here the
// device's SIM stands for the gateway: where TelephonyManager reports a ready SIM whose number the app may read,
// checkEnvAvailable() is true and getLoginToken() shows a plain authorisation page (a dialog over the given activity:
// the layouts the app registered, the masked number, the login button); a tap on the button answers code "600000" with
// a token that carries the operator and the number, which the app's server trades for the number. Without such a SIM
// every token request fails through the listeners (code "600024": the environment does not support it).
package com.mobile.auth.gatewayauth;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class PhoneNumberAuthHelper {
    private static final String UNSUPPORTED = "{\"code\":\"600024\",\"msg\":\"phone-number sign-in is not available on this device\"}";
    private static PhoneNumberAuthHelper instance;

    private Context context;
    private TokenResultListener authListener;
    private AuthUIControlClickListener uiClickListener;
    private AuthUIConfig authUIConfig;
    private final List<AuthRegisterXmlConfig> xmlConfigs = new ArrayList<>();
    private boolean loggerEnable;
    private String authSDKInfo;
    private Dialog page;

    private PhoneNumberAuthHelper(Context context, TokenResultListener listener) {
        this.context = context.getApplicationContext();
        authListener = listener;
    }

    public static synchronized PhoneNumberAuthHelper getInstance(Context context, TokenResultListener listener) {
        if (instance == null) {
            instance = new PhoneNumberAuthHelper(context, listener);
        } else {
            instance.context = context.getApplicationContext();
            instance.authListener = listener;
        }
        return instance;
    }

    public void setAuthListener(TokenResultListener listener) {
        authListener = listener;
    }

    public void setLoggerEnable(boolean enable) {
        loggerEnable = enable;
    }

    public void setAuthSDKInfo(String info) {
        authSDKInfo = info;
    }

    private TelephonyManager telephony() {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    /** The SIM's own number, or null without a ready SIM or the right to read it. */
    private String number() {
        TelephonyManager tm = telephony();
        if (tm == null || tm.getSimState() != TelephonyManager.SIM_STATE_READY) return null;
        try {
            String n = tm.getLine1Number();
            return TextUtils.isEmpty(n) ? null : n;
        } catch (SecurityException e) {
            return null;
        }
    }

    public boolean checkEnvAvailable() {
        return number() != null;
    }

    public void accelerateLoginPage(int timeout, PreLoginResultListener listener) {
        if (listener == null) return;
        if (checkEnvAvailable()) listener.onTokenSuccess(telephony().getSimOperator());
        else listener.onTokenFailed("", UNSUPPORTED);
    }

    public void getLoginToken(Context context, int timeout) {
        String number = number();
        if (number == null || !(context instanceof Activity)) {
            if (authListener != null) authListener.onTokenFailed(UNSUPPORTED);
            return;
        }
        quitLoginPage();
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(0xFFFFFFFF);
        LayoutInflater inflater = LayoutInflater.from(context);
        for (AuthRegisterXmlConfig x : xmlConfigs) {
            View v = inflater.inflate(x.layoutId, root, false);
            root.addView(v);
            if (x.delegate != null) {
                x.delegate.view = v;
                x.delegate.onViewCreated(v);
            }
        }
        TextView masked = text(context, number.length() > 7 ? number.substring(0, 3) + "****" + number.substring(number.length() - 4) : number);
        masked.setTextSize(22);
        root.addView(masked);
        TextView login = text(context, setting("LogBtnText", "本机号码一键登录"));
        login.setBackgroundColor(0xFF07C160);
        login.setTextColor(0xFFFFFFFF);
        login.setOnClickListener(v -> {
            JSONObject ret = new JSONObject();
            ret.put("code", "600000");
            ret.put("msg", "success");
            ret.put("token", token(number));
            if (authListener != null) authListener.onTokenSuccess(ret.toJSONString());
        });
        root.addView(login);
        String other = setting("SwitchAccText", null);
        if (other != null) {
            TextView switchAcc = text(context, other);
            switchAcc.setOnClickListener(v -> {
                if (uiClickListener != null) uiClickListener.onClick("700001", context, new JSONObject());
            });
            root.addView(switchAcc);
        }
        page = new Dialog(context);
        page.setContentView(root);
        page.show();
    }

    /** The gateway's token: the operator and the number, which the app's server reads back. */
    private String token(String number) {
        JSONObject o = new JSONObject();
        o.put("operator", telephony().getSimOperator());
        o.put("phoneNumber", number);
        return Base64.encodeToString(o.toJSONString().getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP | Base64.URL_SAFE);
    }

    private String setting(String name, String def) {
        Object v = authUIConfig == null ? null : authUIConfig.settings.get(name);
        return v instanceof String ? (String) v : def;
    }

    private static TextView text(Context context, String s) {
        TextView t = new TextView(context);
        t.setText(s);
        t.setGravity(android.view.Gravity.CENTER);
        t.setPadding(24, 24, 24, 24);
        t.setTextColor(0xFF333333);
        return t;
    }

    public void hideLoginLoading() {
    }

    /** Closes the authorisation page, where one is shown. */
    public void quitLoginPage() {
        if (page != null && page.isShowing()) page.dismiss();
        page = null;
    }

    public void setUIClickListener(AuthUIControlClickListener listener) {
        uiClickListener = listener;
    }

    public void removeAuthRegisterXmlConfig() {
        xmlConfigs.clear();
    }

    public void removeAuthRegisterViewConfig() {
    }

    public void addAuthRegisterXmlConfig(AuthRegisterXmlConfig config) {
        xmlConfigs.add(config);
    }

    public void setAuthUIConfig(AuthUIConfig config) {
        authUIConfig = config;
    }
}

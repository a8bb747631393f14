// Stand-in for the phone-number auth SDK's PhoneNumberAuthHelper: one-tap sign-in needs a carrier gateway and a SIM,
// which this host has not, so checkEnvAvailable() is false and every token request fails through the listeners
// (code "600024": the environment does not support it). The page settings are kept.
package com.mobile.auth.gatewayauth;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class PhoneNumberAuthHelper {
    private static final String UNSUPPORTED = "{\"code\":\"600024\",\"msg\":\"phone-number sign-in is not available on this device\"}";
    private static PhoneNumberAuthHelper instance;

    private TokenResultListener authListener;
    private AuthUIControlClickListener uiClickListener;
    private AuthUIConfig authUIConfig;
    private final List<AuthRegisterXmlConfig> xmlConfigs = new ArrayList<>();
    private boolean loggerEnable;
    private String authSDKInfo;

    private PhoneNumberAuthHelper(TokenResultListener listener) {
        authListener = listener;
    }

    public static synchronized PhoneNumberAuthHelper getInstance(Context context, TokenResultListener listener) {
        if (instance == null) {
            instance = new PhoneNumberAuthHelper(listener);
        } else {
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

    public boolean checkEnvAvailable() {
        return false;
    }

    public void accelerateLoginPage(int timeout, PreLoginResultListener listener) {
        if (listener != null) listener.onTokenFailed("", UNSUPPORTED);
    }

    public void getLoginToken(Context context, int timeout) {
        if (authListener != null) authListener.onTokenFailed(UNSUPPORTED);
    }

    public void hideLoginLoading() {
    }

    /** No sign-in page is ever shown here. */
    public void quitLoginPage() {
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

// Stand-in for the phone-number auth SDK's PreLoginResultListener: the answer of accelerateLoginPage.
package com.mobile.auth.gatewayauth;

public interface PreLoginResultListener {
    void onTokenSuccess(String vendor);

    void onTokenFailed(String vendor, String ret);
}

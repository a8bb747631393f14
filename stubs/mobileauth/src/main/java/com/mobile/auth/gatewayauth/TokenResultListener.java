// Stand-in for the phone-number auth SDK's TokenResultListener: the JSON answer of a token request.
package com.mobile.auth.gatewayauth;

public interface TokenResultListener {
    void onTokenSuccess(String ret);

    void onTokenFailed(String ret);
}

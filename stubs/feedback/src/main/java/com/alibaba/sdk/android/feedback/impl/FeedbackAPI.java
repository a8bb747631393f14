// Stand-in for the Alibaba feedback SDK's FeedbackAPI: keeps the app's extra info; there is no feedback service, so
// opening the feedback page does nothing.
package com.alibaba.sdk.android.feedback.impl;

import org.json.JSONObject;

public class FeedbackAPI {
    private static JSONObject appExtInfo;

    public static void setAppExtInfo(JSONObject extInfo) {
        appExtInfo = extInfo;
    }

    public static void openFeedbackActivity() {
    }
}

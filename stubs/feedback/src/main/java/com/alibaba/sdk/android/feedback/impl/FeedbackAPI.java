// Stand-in for the Alibaba feedback SDK's FeedbackAPI: keeps the app's extra info; opening the feedback page opens the
// stand-in's own plain page (FeedbackActivity), which sends the text with the extra info to the stand-in server.
package com.alibaba.sdk.android.feedback.impl;

import android.content.Context;
import android.content.Intent;
import org.json.JSONObject;

public class FeedbackAPI {
    static JSONObject appExtInfo;

    public static void setAppExtInfo(JSONObject extInfo) {
        appExtInfo = extInfo;
    }

    public static void openFeedbackActivity() {
        Context app;
        try { // the SDK keeps the application it was given; the app hands it none, so the process's own
            app = (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        app.startActivity(new Intent(app, FeedbackActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}

/*
 * Handles Huawei push callbacks. When a notification is opened or one of its buttons is clicked,
 * onEvent decodes the message payload into a PushVideoData, logs it, and dismisses the
 * notification by its id. When the push token arrives, onToken sends it to the server tagged as a
 * Huawei token. The two callbacks share no state; each works only from the Bundle or token the
 * push library passes in.
 */
package com.melrevo.qingquvideo.push.huawei;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.gson.JsonSyntaxException;
import com.huawei.hms.support.api.push.PushReceiver;
import com.shuyu.gsyvideoplayer.utils.Debuger;
import com.melrevo.qingquvideo.api.UserService;
import com.melrevo.qingquvideo.http.BaseResponseSubscriber;
import com.melrevo.qingquvideo.http.RxManager;
import com.melrevo.qingquvideo.util.ToastUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HUAWEIPushRevicer extends PushReceiver {

    public static final String TAG = "HUAWEIPushRevicer";

    @Override
    public void onEvent(Context context, Event event, Bundle extras) {
        super.onEvent(context, event, extras);
        // Only open and button-click events are handled here; every other event gets just the base
        // class handling called above.
        if (Event.NOTIFICATION_OPENED.equals(event) || Event.NOTIFICATION_CLICK_BTN.equals(event)) {
            int notifyId = extras.getInt("pushNotifyId", 0);
            int receiveType = extras.getInt("receiveType", 0);
            String pushMsg = extras.getString("pushMsg");
            Debuger.printfError(TAG, pushMsg);
            try {
                if (!TextUtils.isEmpty(pushMsg)) {
                    PushVideoData pushVideoData = new PushVideoData();
                    // pushMsg is expected to be a JSON array of objects. A later object overwrites
                    // an earlier value, and an object holding both keys sets only videoId, so
                    // [{"videoId":5},{"userId":9}] gives videoId 5 and userId 9.
                    JSONArray jsonArray = new JSONArray(pushMsg);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jobj = jsonArray.getJSONObject(i);
                        if (jobj.has("videoId")) {
                            pushVideoData.videoId = jobj.optInt("videoId");
                        } else if (jobj.has("userId")) {
                            pushVideoData.userId = jobj.optInt("userId");
                        }
                    }
                    Debuger.printfError(TAG, "pushViideoData , videoId = " + pushVideoData.videoId + " , userId = " + pushVideoData.userId);
                }
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Debuger.printfError(TAG, "收到通知栏消息点击事件,notifyId:" + notifyId + ", receiveType = " + receiveType);
            // Zero is the default getInt returns when pushNotifyId is absent, so in that case
            // there is no notification to cancel.
            if (notifyId != 0) {
                NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                if (manager != null) {
                    manager.cancel(notifyId); //清除通知栏的消息
                }
            }
        }
        String msg = extras.getString("pushMsg");
    }

    @Override
    public void onToken(Context context, String token, Bundle extras) {
        super.onToken(context, token, extras);
        Debuger.printfError(TAG, "token = " + token);
        RxManager rxManager = new RxManager();
        // The token is posted with the type "HW_TYPE"; a failure shows a toast and a successful
        // response is ignored.
        rxManager.add(UserService.Companion.getInstance()
                .registerPushInfo(token, "HW_TYPE")
                .subscribe(new BaseResponseSubscriber<String>() {
                    @Override
                    protected void responseOnError(String msg) {
                        super.responseOnError(msg);
                        ToastUtil.showToast("注册推送失败！");
                    }

                    @Override
                    protected void responseOnNext(String s) {

                    }
                }));
    }


    /**
     * Holds the ids decoded from pushMsg; a field stays 0 when no array element supplies it.
     */
    static class PushVideoData {
        int userId;
        int videoId;
    }
}

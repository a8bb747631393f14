package com.melrevo.qingquvideo.push.oppo;

import com.heytap.mcssdk.callback.PushAdapter;
import com.heytap.mcssdk.mode.SubscribeResult;
import com.melrevo.qingquvideo.push.PushConstantKt;

import java.util.Arrays;
import java.util.List;

/**
 * OPPO push回调，把各项操作的结果写入push日志，注册成功时保存registerId。
 * <p>
 * Receives the callbacks of the MCS push API and logs the result of each operation.
 */

public class PushCallBackAdapter extends PushAdapter {

    /**
     * 注册回调
     *
     * @param code       错误码
     * @param registerId 注册成功时为registerId，失败时为错误信息
     */
    @Override
    public void onRegister(int code, String registerId) {
        // Code 0 means success. On failure the second argument carries the error message instead
        // of an ID, so it is only logged.
        if (code == 0) {
            showResult("注册成功", "registerId:" + registerId);
            // The ID is saved only after a successful registration, under the key "OP_TYPE".
            PushConstantKt.savePushToken("OP_TYPE", registerId);
        } else {
            showResult("注册失败", "code=" + code + ",msg=" + registerId);
        }
    }

    /**
     * 注销回调
     *
     * @param code 错误码
     */
    @Override
    public void onUnRegister(int code) {
        if (code == 0) {
            showResult("注销成功", "code=" + code);
        } else {
            showResult("注销失败", "code=" + code);
        }
    }

    /**
     * 获取别名回调
     *
     * @param code 错误码
     * @param list 消息数组包含子事件结果
     */
    @Override
    public void onGetAliases(int code, List<SubscribeResult> list) {
        if (code == 0) {
            // This relies on the SDK passing a non-null list whenever code is 0. list.toArray
            // throws on null.
            showResult("获取别名成功", "code=" + code + ",msg=" + Arrays.toString(list.toArray()));
        } else {
            showResult("获取别名失败", "code=" + code);
        }
    }

    /**
     * 设置别名回调
     *
     * @param code 错误码
     * @param list 消息数组包含子事件结果
     */
    @Override
    public void onSetAliases(int code, List<SubscribeResult> list) {
        if (code == 0) {
            showResult("设置别名成功", "code=" + code + ",msg=" + Arrays.toString(list.toArray()));
        } else {
            showResult("设置别名失败", "code=" + code);
        }
    }

    /**
     * 取消设置别名回调
     *
     * @param code 错误码
     * @param list 消息数组包含子事件结果
     */
    @Override
    public void onUnsetAliases(int code, List<SubscribeResult> list) {
        if (code == 0) {
            showResult("取消别名成功", "code=" + code + ",msg=" + Arrays.toString(list.toArray()));
        } else {
            showResult("取消别名失败", "code=" + code);
        }
    }

    /**
     * 用于回调设置标签的结果。
     *
     * @param code The code of the result（错误码）
     * @param list Result tag setting data（回调的内容）
     */
    @Override
    public void onSetTags(int code, List<SubscribeResult> list) {
        if (code == 0) {
            showResult("设置标签成功", "code=" + code + ",msg=" + Arrays.toString(list.toArray()));
        } else {
            showResult("设置标签失败", "code=" + code);
        }
    }

    /**
     * 用于回调解除设置标签的结果。
     *
     * @param code The code of the result（错误码）
     * @param list Result tag setting data（回调的内容）
     */
    @Override
    public void onUnsetTags(int code, List<SubscribeResult> list) {
        if (code == 0) {
            showResult("取消标签成功", "code=" + code + ",msg=" + Arrays.toString(list.toArray()));
        } else {
            showResult("取消标签失败", "code=" + code);
        }
    }

    /**
     * Get tag list that has been set（列出已设置的标签列表）
     *
     * @param code The code of the result（错误码）
     * @param list Result tag setting data（回调的内容）
     */
    @Override
    public void onGetTags(int code, List<SubscribeResult> list) {
        if (code == 0) {
            showResult("获取标签成功", "code=" + code + ",msg=" + Arrays.toString(list.toArray()));
        } else {
            showResult("获取标签失败", "code=" + code);
        }
    }

    /**
     * get push status of the device, 0 is normal
     *
     * @param code   the code of the result
     * @param status the push status of the device
     */
    @Override
    public void onGetPushStatus(int code, int status) {
        // Logged as normal only when both the call and the device status are 0. A successful call
        // reporting a nonzero status counts as an error.
        if (code == 0 && status == 0) {
            showResult("Push状态正常", "code=" + code + ",status=" + status);
        } else {
            showResult("Push状态错误", "code=" + code + ",status=" + status);
        }
    }

    /**
     * get the notification status, 0 is normal
     *
     * @param code   the code of the result
     * @param status the push status of the notification
     */
    @Override
    public void onGetNotificationStatus(int code, int status) {
        if (code == 0 && status == 0) {
            showResult("通知状态正常", "code=" + code + ",status=" + status);
        } else {
            showResult("通知状态错误", "code=" + code + ",status=" + status);
        }
    }

    /**
     * set push time
     *
     * @param code   the code of the result
     * @param result push time
     */
    @Override
    public void onSetPushTime(int code, String result) {
        // This callback has no success branch. Every result is logged the same way, whatever the
        // code.
        showResult("SetPushTime", "code=" + code + ",result:" + result);
    }


    /**
     * Every callback ends here. Results go only to the push log and are never shown on screen.
     */
    private void showResult(String title, String content) {
        PushConstantKt.pushLog(title + " , " + content);
    }
}

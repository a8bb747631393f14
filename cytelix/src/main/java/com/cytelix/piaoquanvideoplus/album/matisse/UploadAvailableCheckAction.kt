/*
 * Runs the pre-upload checks in a fixed order: network, account status, the upload limit and then
 * storage permission. The first check that fails shows a popup or opens the permission screen and
 * stops. Only when all four pass is the callback posted on the main thread.
 */
package com.cytelix.piaoquanvideoplus.album.matisse

import android.app.Activity
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View

import com.lxj.xpopup.XPopup
import com.cytelix.piaoquanvideoplus.activity.upload.UploadPermissionActivity
import com.cytelix.piaoquanvideoplus.common.upload.VideoUploadManager
import com.cytelix.piaoquanvideoplus.util.NetworkUtil
import com.cytelix.piaoquanvideoplus.util.isUserStatusValid
import com.cytelix.piaoquanvideoplus.view.popwindow.CenterTipsWindow
import com.cytelix.piaoquanvideoplus.view.popwindow.MaximumUploadWindow

class UploadAvailableCheckAction(
    private val activity: Activity,
    private val callback: () -> Unit,
    private val isLogin: Boolean
) : () -> Unit {
    override fun invoke() {
        if (!NetworkUtil.isConnected(activity)) {
            // The retry button calls invoke() again, which re-runs every check from the start
            // rather than only the network check.
            XPopup.Builder(activity).moveUpToKeyboard(false).hasShadowBg(true)
                    .asCustom(CenterTipsWindow(activity, "重新连接网络", "无法上传", "似乎已断开与互联网的连接", View.OnClickListener { invoke() })).show()
        } else if (!isUserStatusValid()) {
            // The dialog's button does nothing extra, so the flow ends here.
            XPopup.Builder(activity).moveUpToKeyboard(false).hasShadowBg(true)
                    .asCustom(CenterTipsWindow(activity, "知道了", "", "您的账号已被封禁，无法上传视频\n有疑问可拨打客服电话：\n0000-00000000  00000000000", View.OnClickListener { })).show()
        } else if (!VideoUploadManager.isAllowNewUpload()) {
            XPopup.Builder(activity).moveUpToKeyboard(false).hasShadowBg(true)
                    .asCustom(MaximumUploadWindow(activity)).show()
        } else {
            if (hasStoragePermission(activity)) {
                Log.e("uploadAvailableCheck", "callback.invoke()")
                // The delay is 0 ms when the user was logged in at the start, and 500 ms
                // otherwise.
                Handler(Looper.getMainLooper()).postDelayed(Runnable { callback() }, if (isLogin) 0L else 500L)
            } else {
                // Without the storage permission the callback is not run; the user is sent to
                // UploadPermissionActivity instead.
                val intent = Intent(activity, UploadPermissionActivity::class.java)
                activity.startActivity(intent)
            }
        }
    }
}

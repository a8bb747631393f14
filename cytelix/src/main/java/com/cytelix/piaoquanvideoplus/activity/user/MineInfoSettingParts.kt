package com.cytelix.piaoquanvideoplus.activity.user

import android.view.View
import androidx.appcompat.app.AlertDialog
import com.alibaba.sdk.android.oss.model.PutObjectRequest
import com.cytelix.piaoquanvideoplus.bean.OssStsToken
import com.cytelix.piaoquanvideoplus.common.upload.getStsClient
import com.cytelix.piaoquanvideoplus.util.ToastUtil
import com.cytelix.piaoquanvideoplus.util.clearLogout
import com.cytelix.piaoquanvideoplus.view.popwindow.MineSettingMoreWindow

/** The settings' "more" icon: the sheet whose one row cancels the account (clearLogout), then logs out and closes. */
class MoreIconClickListener(private val activity: MineInfoSettingActivity) : View.OnClickListener {
    override fun onClick(v: View) {
        MineSettingMoreWindow(activity) {
            AlertDialog.Builder(activity)
                .setTitle("永久注销账号？")
                .setMessage("注销账号将删除该账号下的所有数据信息，包括但不限于发布的视频、播放记录、关注信息等。该操作一旦确认不能撤回，请谨慎操作。")
                .setCancelable(true)
                .setNegativeButton("取消") { _, _ -> }
                .setPositiveButton("确定") { di, _ ->
                    di.dismiss()
                    clearLogout {
                        if (it) {
                            ToastUtil.showToast("账号已注销")
                            activity.doLogout()
                        }
                    }
                }
                .create().show()
        }.show()
    }
}

/** Puts the picked avatar to OSS with the token; the new avatar's address then shows (saved when the page stops). */
class RealUploadTask(
    private val activity: MineInfoSettingActivity,
    private val ossToken: OssStsToken,
    private val put: PutObjectRequest,
    private val path: String
) : Runnable {
    override fun run() {
        try {
            val client = ossToken.getStsClient()
            client.putObject(put)
            val url = client.presignPublicObjectURL(ossToken.bucket, ossToken.fileName)
            activity.runOnUiThread {
                activity.mAvatarUrl = url
                activity.loadAvatar(url)
                activity.showLoadingDialog(false)
            }
        } catch (e: Exception) {
            activity.runOnUiThread {
                activity.showLoadingDialog(false)
                ToastUtil.showToast("操作失败，请重试～")
            }
        }
    }
}

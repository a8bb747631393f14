package com.cytelix.piaoquanvideoplus.activity.user

import android.view.View
import com.alibaba.sdk.android.oss.model.PutObjectRequest
import com.cytelix.piaoquanvideoplus.bean.OssStsToken
import com.cytelix.piaoquanvideoplus.common.upload.getStsClient
import com.cytelix.piaoquanvideoplus.util.ToastUtil
import com.cytelix.piaoquanvideoplus.view.popwindow.MineSettingMoreWindow

/** The settings' "more" icon: the sheet whose one row logs out. */
class MoreIconClickListener(private val activity: MineInfoSettingActivity) : View.OnClickListener {
    override fun onClick(v: View) {
        MineSettingMoreWindow(activity) { activity.doLogout() }.show()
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

package com.cytelix.piaoquanvideoplus.videocreate.media

import com.cytelix.piaoquanvideoplus.util.ToastUtil

/** Tells the user that the chosen album file no longer exists. */
object MissingFileRunnable : Runnable {
    override fun run() {
        ToastUtil.showToast("素材文件不存在")
    }
}

/*
 * Shows one message for each upload event type; a START message stays until the next event, and
 * every other one hides itself 2 s later.
 */
package com.cytelix.piaoquanvideoplus.videocreate.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import com.cytelix.piaoquanvideoplus.videocreate.service.DraftHandleService
import com.cytelix.piaoquanvideoplus.videocreate.service.UploadEvent

/** The editor's line about saving the draft: saving, saved, or why it could not be saved. */
class UploadTipsView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatTextView(context, attrs) {
    private val hide = Runnable { visibility = View.GONE }

    fun onTips(event: UploadEvent) {
        // The when covers every UploadType, so a new type needs its own text here.
        text = when (event.type) {
            DraftHandleService.UploadType.START -> "草稿保存中..."
            DraftHandleService.UploadType.STOP -> "草稿已保存"
            DraftHandleService.UploadType.ERROR -> "草稿保存失败"
            DraftHandleService.UploadType.NOT_NET_SAVE_SUCCESS -> "无网络，草稿已保存在本地"
            DraftHandleService.UploadType.NOT_NET_SAVE_ERROR -> "无网络，草稿保存失败"
        }
        visibility = View.VISIBLE
        // Cancelling the earlier hide lets a newer event restart the 2 s and keeps a START from
        // being hidden by an older result's timer.
        removeCallbacks(hide)
        if (event.type != DraftHandleService.UploadType.START) postDelayed(hide, 2000)
    }
}

package com.cytelix.piaoquanvideoplus.videocreate.service

import com.cytelix.piaoquanvideoplus.videocreate.draft.core.DraftIOComponentManager
import com.cytelix.piaoquanvideoplus.videocreate.draft.core.task.DraftDispatchHandleTask
import com.cytelix.piaoquanvideoplus.common.DraftUploadStatusEvent
import org.greenrobot.eventbus.EventBus

/** How a draft's save goes (shown by the editor's upload tips). */
data class UploadEvent(val type: DraftHandleService.UploadType, val draftId: String, val message: String? = null)

fun sendUploadEvent(event: UploadEvent) {
    EventBus.getDefault().post(event)
}

/**
 * Waits until the draft's worker has no message left and its last save ended, then posts
 * DraftUploadStatusEvent 3 (saved) or 2 (failed); stops without a post once the check is cancelled.
 */
fun checkDraftRunnable(task: DraftDispatchHandleTask, service: DraftHandleService): () -> Unit = {
    while (!service.isExitCheckDraftUploadStatus && (task.getQueueSize() > 0 || task.getCurUploadStatus() == 1)) {
        Thread.sleep(200)
    }
    if (!service.isExitCheckDraftUploadStatus) {
        EventBus.getDefault().post(DraftUploadStatusEvent(if (task.getCurUploadStatus() == 2) 2 else 3))
    }
}

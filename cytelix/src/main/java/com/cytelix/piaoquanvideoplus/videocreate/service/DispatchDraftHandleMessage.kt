package com.cytelix.piaoquanvideoplus.videocreate.service

import com.cytelix.piaoquanvideoplus.videocreate.CreatePart
import com.cytelix.piaoquanvideoplus.videocreate.draft.ExDraftData

import java.util.concurrent.CopyOnWriteArrayList

/**
 * 草稿处理任务的分发消息
 */
data class DispatchDraftHandleMessage(
    var type: DraftHandleService.HandleType = DraftHandleService.HandleType.UPLOAD,
    private val parts: CopyOnWriteArrayList<CreatePart>? = CopyOnWriteArrayList(),
    var ex: ExDraftData? = ExDraftData()
) {
    // A message about a draft as a whole (download, status check) comes without parts.
    val createParts: CopyOnWriteArrayList<CreatePart> = parts ?: CopyOnWriteArrayList()
}

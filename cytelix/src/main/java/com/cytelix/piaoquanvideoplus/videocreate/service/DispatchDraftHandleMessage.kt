package com.cytelix.piaoquanvideoplus.videocreate.service

import com.cytelix.piaoquanvideoplus.videocreate.CreatePart
import com.cytelix.piaoquanvideoplus.videocreate.draft.ExDraftData

import java.util.concurrent.CopyOnWriteArrayList

/**
 * 草稿处理任务的分发消息
 */
data class DispatchDraftHandleMessage(
    var type: DraftHandleService.HandleType = DraftHandleService.HandleType.UPLOAD,
    var createParts: CopyOnWriteArrayList<CreatePart> = CopyOnWriteArrayList(),
    var ex: ExDraftData? = ExDraftData()
)

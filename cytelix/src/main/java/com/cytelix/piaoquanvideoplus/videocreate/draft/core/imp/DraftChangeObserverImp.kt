package com.cytelix.piaoquanvideoplus.videocreate.draft.core.imp

import com.cytelix.piaoquanvideoplus.videocreate.draft.core.IObserver
import com.cytelix.piaoquanvideoplus.videocreate.service.DispatchDraftHandleMessage

/** Hands each change of the editor's parts to DraftHandleService. */
class DraftChangeObserverImp : IObserver<DispatchDraftHandleMessage> {
    override fun update(t: DispatchDraftHandleMessage) {
        sendDraftToService(t)
    }
}

/*
 * Routes draft events through the default EventBus. ExDraftData is posted normally, while a
 * DispatchDraftHandleMessage is posted sticky, so a subscriber that registers later still gets the
 * latest one.
 */
@file:JvmName("MediaChangeAdapterObservableImpKt")

package com.cytelix.piaoquanvideoplus.videocreate.draft.core.imp

import com.cytelix.piaoquanvideoplus.videocreate.draft.ExDraftData
import com.cytelix.piaoquanvideoplus.videocreate.service.DispatchDraftHandleMessage
import com.cytelix.piaoquanvideoplus.videocreate.service.DraftHandleService
import org.greenrobot.eventbus.EventBus

fun sendExDraftData(exDraftData: ExDraftData) {
    EventBus.getDefault().post(exDraftData)
}

/**
 * Posts an UPLOAD event that MediaChangeAdapterObservableImp.onEvent handles.
 */
fun uploadDraftInfo() {
    sendExDraftData(ExDraftData(DraftHandleService.HandleType.UPLOAD))
}

fun sendDraftToService(dispatchDraftHandleMessage: DispatchDraftHandleMessage) {
    EventBus.getDefault().postSticky(dispatchDraftHandleMessage)
}

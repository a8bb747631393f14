package com.cytelix.piaoquanvideoplus.player

import com.cytelix.piaoquanvideoplus.common.ShareSuccessEvent

/** The share waiting for WeChat's answer; the callback posts it once the share went through. */
var pendingShareSuccessEvent: ShareSuccessEvent? = null

fun setShareSuccessEvent(event: ShareSuccessEvent) {
    pendingShareSuccessEvent = event
}

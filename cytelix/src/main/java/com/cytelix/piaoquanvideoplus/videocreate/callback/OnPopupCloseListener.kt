package com.cytelix.piaoquanvideoplus.videocreate.callback

/** Told when a popup (the create options, the drafts) closes. */
interface OnPopupCloseListener {
    fun onClose()
}

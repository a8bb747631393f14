package com.cytelix.piaoquanvideoplus.common

/** Whether a draft's uploads are done before publishing: 1 preparing, 2 failed, 3 done. */
data class DraftUploadStatusEvent(val status: Int)

package com.cytelix.piaoquanvideoplus.adapter

/** An upload still running, shown at the head of the Mine tab's works. */
data class UploadItem(val uploadId: String)

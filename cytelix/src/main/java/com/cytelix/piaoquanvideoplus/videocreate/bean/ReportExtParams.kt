package com.cytelix.piaoquanvideoplus.videocreate.bean

/** The extra parameters of the editor's reports: the draft they are about. */
data class ReportExtParams(val draftId: String?)

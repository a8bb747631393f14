package com.cytelix.piaoquanvideoplus.videocreate.draft

/** The extra parameters of the reports about a published video. */
data class ReportPubishVideoExtParams(var videoID: Int)

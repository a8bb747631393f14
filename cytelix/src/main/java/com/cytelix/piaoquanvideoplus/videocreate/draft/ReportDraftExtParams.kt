package com.cytelix.piaoquanvideoplus.videocreate.draft

/** The extra parameters of the draft reports. */
data class ReportDraftExtParams(
    var draftId: String? = null,
    var mediaId: String? = null,
    var mediaUrl: String? = null,
    var mediaType: String? = null,
    var mediaSource: String? = null,
    var mediaMd5: String? = null,
    var materialGroupId: String? = null,
    var materialUrl: String? = null,
    var materialCategoryId: String? = null,
    var source: String? = null,
    var pr: String? = null,
)

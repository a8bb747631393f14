package com.cytelix.piaoquanvideoplus.bean.message

import com.chad.library.adapter.base.entity.MultiItemEntity
import com.cytelix.piaoquanvideoplus.bean.VideoBean
import com.cytelix.piaoquanvideoplus.util.ExposureBean

/** The request body of the message list, read, read-all and delete calls; a null field is not sent. */
data class MessageNormalBody(
    var messageId: Int? = null,
    var messageType: Int? = null,
    var httpId: Int? = null,
    var pageNum: Int? = null,
    var pageSize: Int? = null
)

/** Who caused a message (followed, liked, shared, commented). */
data class BizActionUserData(var uid: Int = 0, var nickName: String? = null, var avatarUrl: String? = null)

/** One message of a tab: its type (the tab type) is the list item type. */
data class NormalMessage(
    var id: Int = 0,
    var messageType: Int = 0,
    var msgSubType: Int = 0,
    var readStatus: Int = 0,
    var bizActionUid: Int = 0,
    var targetUid: Int = 0,
    var bizActionUserData: BizActionUserData? = null,
    var relVideoId: Int? = null,
    var relVideoData: VideoBean = VideoBean(),
    var createTimeDesc: String? = null,
    var bizExtData: String? = null
) : MultiItemEntity, ExposureBean {
    @Transient
    override var hasReportExposure: Boolean = false

    override val itemType: Int
        get() = messageType
}

/** The unread messages: in all, and by message type. */
data class UnReadInfo(var totalUnReadCount: Int = 0, var unReadCounts: Map<Int, Int>? = null)

package com.cytelix.piaoquanvideoplus.bean.message

import com.cytelix.piaoquanvideoplus.bean.VideoBean

/** The share-space answers of RequestService. */
data class ShareSpaceCountInfo(var commentCount: Int = 0, var playCount: Int = 0, var shareCount: Int = 0, var favoriteCount: Int = 0)

data class ShareSpaceComment(var uid: Int = 0, var nickName: String? = null, var avatarUrl: String? = null, var content: String? = null)

data class ShareSpaceActionUser(var uid: Int = 0, var nickName: String? = null, var avatarUrl: String? = null)

/** One shared video with the users who took an interest in it. */
data class ShareSpaceMessage(
    var relVideoData: VideoBean = VideoBean(),
    var bizActionUserDatas: List<BizActionUserData> = emptyList(),
    var userCount: Int = 0,
    var createTimeDesc: String? = null,
    var readStatus: Int = 0
)

class ShareSpaceSubMessage

class ShareSpaceSubMsgCountInfo

class ShareSpaceUnreadInfo

package com.cytelix.piaoquanvideoplus.bean.message

/** The share-space answers of RequestService. */
data class ShareSpaceCountInfo(var commentCount: Int = 0, var playCount: Int = 0, var shareCount: Int = 0, var favoriteCount: Int = 0)

data class ShareSpaceComment(var uid: Int = 0, var nickName: String? = null, var avatarUrl: String? = null, var content: String? = null)

data class ShareSpaceActionUser(var uid: Int = 0, var nickName: String? = null, var avatarUrl: String? = null)

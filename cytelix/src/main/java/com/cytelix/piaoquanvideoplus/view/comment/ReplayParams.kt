/*
 * Mutable data holder gathering the video, reply type, text and replied-comment details for one
 * reply.
 */
package com.cytelix.piaoquanvideoplus.view.comment

data class ReplayParams(
    var videoId: Int = 0,
    var replyType: Int = -1 ,
    var content: String = "",
    var topCommentId: String = "",
    var repliedNickName: String? = "",
    var repliedCommentId: String? = "",
)

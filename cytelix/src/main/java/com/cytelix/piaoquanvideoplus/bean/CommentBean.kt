/*
 * One comment: id, text and author uid; nickname and avatar nullable.
 */
package com.cytelix.piaoquanvideoplus.bean

data class CommentBean(var commentId: String = "", var content: String = "", var uid: Int = 0, var nickName: String? = null, var avatarUrl: String? = null)

/*
 * Same shape as CommentBeanWrapper, but holding SecondCommentBean entries.
 */
package com.cytelix.piaoquanvideoplus.bean

data class SecondCommentBeanWrapper(var comments: List<SecondCommentBean> = arrayListOf(), var totalCount: Int = 0)

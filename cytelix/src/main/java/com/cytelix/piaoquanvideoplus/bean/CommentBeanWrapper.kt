/*
 * One page of CommentBean entries plus a total count; defaults empty and 0.
 */
package com.cytelix.piaoquanvideoplus.bean

data class CommentBeanWrapper(var comments: List<CommentBean> = arrayListOf(), var totalCount: Int = 0)

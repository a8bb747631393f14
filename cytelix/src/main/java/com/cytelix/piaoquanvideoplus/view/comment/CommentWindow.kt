/*
 * Shared integer constants: a second-page number and three reply-type codes for first comments,
 * second comments and videos.
 */
package com.cytelix.piaoquanvideoplus.view.comment

const val SECOND_PAGE_NUM = 10

const val REPLY_TYPE_FIRST_COMMENT = 0
const val REPLY_TYPE_SECOND_COMMENT = 1
const val REPLY_TYPE_VIDEO = -1

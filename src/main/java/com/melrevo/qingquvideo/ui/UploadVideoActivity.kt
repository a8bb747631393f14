package com.melrevo.qingquvideo.ui

/**
 * Maximum number of characters allowed in a video title.
 */
const val MAX_VIDEO_TITLE_LENGTH = 30

/*
 * Shared view-type keys for the cover grid: the album cell and the video-frame cell.
 */
@file:JvmName("ChooseVideoCoverWindowKt")

package com.melrevo.qingquvideo.view.popwindow

const val ITEM_TYPE_ALBUM = 1

const val ITEM_TYPE_VIDEO_FRAME = 2

/*
 * Row type ids and the partial-rebind payload for the list adapter.
 */
@file:JvmName("VideoListAdapterKt")

package com.melrevo.qingquvideo.ui.main.home.adapter

const val VIDEO_LIST_ITEM_VIDEO = 2018
const val VIDEO_LIST_ITEM_TIME = 2010

const val VIDEO_LIST_ITEM_TITLE = 2011

const val PAYLOAD = "normal"

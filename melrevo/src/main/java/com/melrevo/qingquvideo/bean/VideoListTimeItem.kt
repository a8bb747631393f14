/*
 * Models a time-label row in a multi-type list; every instance reports the same time-row item
 * type.
 */
package com.melrevo.qingquvideo.bean

import com.chad.library.adapter.base.entity.MultiItemEntity
import com.melrevo.qingquvideo.ui.main.home.adapter.VIDEO_LIST_ITEM_TIME

data class VideoListTimeItem(var timeDesc: String ="",var beforeDay:Int) : MultiItemEntity{

    override fun getItemType(): Int {
       return VIDEO_LIST_ITEM_TIME
    }

}

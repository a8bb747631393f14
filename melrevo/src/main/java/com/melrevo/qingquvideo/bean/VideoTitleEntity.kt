/*
 * Models a title row in a multi-type list, holding a name, count and sort type, with a fixed item
 * type.
 */
package com.melrevo.qingquvideo.bean

import com.chad.library.adapter.base.entity.MultiItemEntity
import com.melrevo.qingquvideo.ui.main.home.adapter.VIDEO_LIST_ITEM_TITLE

data class VideoTitleEntity(var titleName: String, var count: Int ,val sortType:Int) :
    MultiItemEntity{
    override fun getItemType(): Int {
        return VIDEO_LIST_ITEM_TITLE
    }

}

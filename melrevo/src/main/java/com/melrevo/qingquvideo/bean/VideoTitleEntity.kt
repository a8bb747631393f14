package com.melrevo.qingquvideo.bean

import com.chad.library.adapter.base.entity.MultiItemEntity

data class VideoTitleEntity(var titleName: String, var count: Int ,val sortType:Int) :
    MultiItemEntity{
    /**
     * Type 2011 keeps title rows apart from 2010 time rows.
     */
    override fun getItemType(): Int {
        return 2011
    }

}

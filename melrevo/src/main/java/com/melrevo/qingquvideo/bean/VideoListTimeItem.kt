package com.melrevo.qingquvideo.bean

import com.chad.library.adapter.base.entity.MultiItemEntity

/**
 * Fixed view type 2010; must stay distinct from VideoTitleEntity's 2011.
 */
data class VideoListTimeItem(var timeDesc: String ="",var beforeDay:Int) : MultiItemEntity{

    override fun getItemType(): Int {
       return 2010
    }

}

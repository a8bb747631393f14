/*
 * Wraps a frame image URL as a list item of view type 2.
 */
package com.melrevo.qingquvideo.bean

import com.chad.library.adapter.base.entity.MultiItemEntity

data class VideoFrameEntity(var frameUrl:String): MultiItemEntity {
    override fun getItemType(): Int {
        return 2
    }
}

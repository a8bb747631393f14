/*
 * Holds a sort type and an optional creation count as a list item whose view type is always 1001.
 */
package com.cytelix.piaoquanvideoplus.adapter

import com.chad.library.adapter.base.entity.MultiItemEntity

/**
 * 说明：排序
 */
data class SortItem(
        var sortType: Int,
        var myCreateCount: Int? = 0) : MultiItemEntity {
    override val itemType: Int
        get() {
        return 1001
    }

}

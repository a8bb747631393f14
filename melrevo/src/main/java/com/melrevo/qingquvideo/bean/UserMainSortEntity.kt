/*
 * List row data with sort type, video count, group name and background flag, always reporting item
 * type 1.
 */
package com.melrevo.qingquvideo.bean

import com.chad.library.adapter.base.entity.MultiItemEntity

data class UserMainSortEntity(
    var sortType: Int = 1,
    var videos: Int = 0,
    var groupName: String = "",
    var backgroundIsWhite: Boolean = true,
) : MultiItemEntity {

    override fun getItemType(): Int {
        return 1
    }
}

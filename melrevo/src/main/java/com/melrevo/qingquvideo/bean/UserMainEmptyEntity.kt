/*
 * A list item of view type 3 holding a single string.
 */
package com.melrevo.qingquvideo.bean

import com.chad.library.adapter.base.entity.MultiItemEntity

data class UserMainEmptyEntity(
    var s: String = ""
) : MultiItemEntity {
    override fun getItemType() = 3
}

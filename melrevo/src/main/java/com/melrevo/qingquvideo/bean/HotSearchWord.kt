package com.melrevo.qingquvideo.bean

import com.chad.library.adapter.base.entity.MultiItemEntity

/**
 * A hot search word of the search page (item type 3).
 */
data class HotSearchWord(val hotWord: String = "") : MultiItemEntity {
    override fun getItemType() = 3
}

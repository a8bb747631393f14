/*
 * Holds an album name as a multi-type list item of type 1.
 */
package com.melrevo.qingquvideo.bean

import com.chad.library.adapter.base.entity.MultiItemEntity

data class AlbumEntity(val name: String = "") : MultiItemEntity {
    override fun getItemType() = 1
}

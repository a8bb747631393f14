/*
 * Wraps one user search hit as a multi-type list item of view type 1234.
 */
package com.melrevo.qingquvideo.bean

import com.chad.library.adapter.base.entity.MultiItemEntity

data class SearchUserBean(
    var wxUserInfoSimpleVO: WxUserInfoSimpleVO
) : MultiItemEntity {
    override fun getItemType() = 1234
}

package com.melrevo.qingquvideo.ui.main.search.adapter

import com.chad.library.adapter.base.BaseMultiItemQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.chad.library.adapter.base.entity.MultiItemEntity

/**
 * A search result list; the rows show the searched [keyword] highlighted.
 */
abstract class SearchKeywordAdapter<T : MultiItemEntity, K : BaseViewHolder>(data: List<T>) : BaseMultiItemQuickAdapter<T, K>(data) {
    var keyword: String = ""

    override fun convert(helper: K, item: T) {
    }
}

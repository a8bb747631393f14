package com.melrevo.qingquvideo.bean

import com.chad.library.adapter.base.entity.MultiItemEntity

/**
 * A row of the report menu: a reason (type 1).
 */
class ReportReason(val reason: String) : MultiItemEntity {
    override fun getItemType() = 1
}

/**
 * A row of the report menu: the gap between two groups of reasons (type 2).
 */
class ReportReasonBlank : MultiItemEntity {
    override fun getItemType() = 2
}

/*
 * View-type ids for UserMainPageAdapter's sort header and empty-placeholder rows.
 */
package com.melrevo.qingquvideo.ui.main.mine

const val ITEM_TYPE_SORT = 1
const val ITEM_TYPE_EMPTY = 3

/*
 * Pairs an app name with a mutable category list, empty by default.
 */
package com.cytelix.piaoquanvideoplus.bean

data class CategoryResponseBean(var appName: String = "", var cateGoryList: MutableList<VideoCategoryBean> = arrayListOf())

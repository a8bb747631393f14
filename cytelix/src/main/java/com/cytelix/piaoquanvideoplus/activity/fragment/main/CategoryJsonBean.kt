package com.cytelix.piaoquanvideoplus.activity.fragment.main

/** The category a recommend request asks for, sent as JSON. */
data class CategoryJsonBean(val categoryId: Int)

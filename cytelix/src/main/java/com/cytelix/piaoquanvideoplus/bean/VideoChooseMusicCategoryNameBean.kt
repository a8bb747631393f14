package com.cytelix.piaoquanvideoplus.bean

data class VideoChooseMusicCategoryNameBean(var id: Int = 0, var cateName: String = "")

package com.cytelix.piaoquanvideoplus.bean

data class CommonDataConfig(var code: Int = 0, var name: String = "")

package com.melrevo.qingquvideo.bean

data class HotSearchWord(val hotWord: String = "")

package com.melrevo.qingquvideo.event.user

data class VideoShareWechatEvent(val videoId: Int)

package com.melrevo.qingquvideo.event.user

data class VideoShareMomentsEvent(val videoId: Int)

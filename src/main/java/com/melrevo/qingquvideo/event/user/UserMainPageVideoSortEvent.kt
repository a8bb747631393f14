package com.melrevo.qingquvideo.event.user

data class UserMainPageVideoSortEvent(val sortType: Int)

package com.melrevo.qingquvideo.bean

data class SearchAllResultBean(val videos: SearchVideoResultBean, val user: SearchUserResultBean)

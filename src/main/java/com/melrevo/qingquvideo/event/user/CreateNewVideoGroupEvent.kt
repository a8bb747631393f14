package com.melrevo.qingquvideo.event.user

import com.melrevo.qingquvideo.bean.GroupBean

data class CreateNewVideoGroupEvent(val groupBean: GroupBean)

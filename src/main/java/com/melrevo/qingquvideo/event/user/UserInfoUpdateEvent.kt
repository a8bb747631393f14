package com.melrevo.qingquvideo.event.user

class UserInfoUpdateEvent

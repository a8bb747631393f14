package com.melrevo.qingquvideo.event.user

class LogoutEvent

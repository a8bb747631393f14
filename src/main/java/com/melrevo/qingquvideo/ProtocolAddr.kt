package com.melrevo.qingquvideo

/** 软件许可及服务协议 (a page of the backend) */
val softwareProtocolAddr = BuildConfig.serverAddr + "protocol/software.html"

/** 用户隐私协议 */
val userProtocolAddr = BuildConfig.serverAddr + "protocol/user.html"

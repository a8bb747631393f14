package com.cytelix.piaoquanvideoplus.videocreate.draft

/**
 * 系统参数
 */
data class SystemParam(
    //客户端类型
    var appType: Int? = 13,
    //客户端平台
    var platform: String? = "android",
    //客户端版本号
    var versionCode: Int? = 2
)

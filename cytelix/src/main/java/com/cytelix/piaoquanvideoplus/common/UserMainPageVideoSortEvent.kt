package com.cytelix.piaoquanvideoplus.common

/**
 * 主页视频管理排序方式变更事件
 */
data class UserMainPageVideoSortEvent(val sortType: Int)

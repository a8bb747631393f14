package com.cytelix.piaoquanvideoplus.bean

/**
 * Integer flag codes for the share-tail experiment, meanings beside each field.
 */
data class ProcessShareTailLab(
    val currentResultShareTailFlag: Int,//当前作品是否是添加尾巴作品 1是 0 不是
    val processDuration: Int,//处理时候 0：处理前 1：处理后
    val shareTailFlag: Int,//实验标记 1：测试组
)

/*
 * Holds one page of background music results as two VideoChooseMusicBean lists plus paging
 * counters; totalSize, currentPage, nextPage and pageSize default to 0.
 */
package com.cytelix.piaoquanvideoplus.videocreate

import com.cytelix.piaoquanvideoplus.bean.VideoChooseMusicBean

data class VideoClipBgMusicBean(
    val objs: List<VideoChooseMusicBean>,
    val entityList: ArrayList<VideoChooseMusicBean>,
    val totalSize: Int = 0,
    val currentPage: Int = 0,
    val nextPage: Int = 0,
    val curPageFirstRecNum: Int,
    val curPageLastRecNum: Int,
    val offset: Int,
    val prePage: Int,
    val pageSize: Int = 0
)

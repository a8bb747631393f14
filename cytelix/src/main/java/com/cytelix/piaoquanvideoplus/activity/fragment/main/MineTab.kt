package com.cytelix.piaoquanvideoplus.activity.fragment.main

import com.cytelix.piaoquanvideoplus.bean.VideoBean

/** One tab of the Mine page: pageType 1 works, 2 likes, 3 shares. */
class MineTab(val pageType: Int)

/** Hands the Mine page's first-page lists to its tabs. */
interface MinePageInstance {
    fun getInitData(pageType: Int): List<VideoBean>
}

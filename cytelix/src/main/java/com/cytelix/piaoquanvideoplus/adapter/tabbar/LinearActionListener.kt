package com.cytelix.piaoquanvideoplus.adapter.tabbar

/** The category holder's side of a recommend page in the linear (one video a page) form. */
interface LinearActionListener {
    fun onLinearViewCreated()

    fun selectLinear()
}

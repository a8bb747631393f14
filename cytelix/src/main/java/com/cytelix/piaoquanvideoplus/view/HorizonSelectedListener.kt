package com.cytelix.piaoquanvideoplus.view

/** Told when a page shows another of its videos. */
interface HorizonSelectedListener {
    fun onSelected()
}

package com.cytelix.piaoquanvideoplus.view

import androidx.viewpager.widget.ViewPager

/** A ViewPager.OnPageChangeListener whose methods do nothing, for subclasses that need one of them. */
open class OnPageChangeListenerAdapter : ViewPager.OnPageChangeListener {
    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

    override fun onPageSelected(position: Int) {}

    override fun onPageScrollStateChanged(state: Int) {}
}

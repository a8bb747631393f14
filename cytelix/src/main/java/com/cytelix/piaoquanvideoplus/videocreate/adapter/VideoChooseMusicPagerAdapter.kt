package com.cytelix.piaoquanvideoplus.videocreate.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.cytelix.piaoquanvideoplus.bean.VideoChooseMusicCategoryNameBean
import com.cytelix.piaoquanvideoplus.videocreate.fragment.VideoChooseMusicListFragment

/** One music list page per category; the pages made so far are found again by position. */
class VideoChooseMusicPagerAdapter(
    private val fragmentManager: FragmentManager,
    private val viewPager: ViewPager,
    private val categories: List<VideoChooseMusicCategoryNameBean>
) : FragmentPagerAdapter(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    override fun getItem(position: Int): Fragment = VideoChooseMusicListFragment.newInstance(categories[position])

    override fun getCount(): Int = categories.size

    override fun getPageTitle(position: Int): CharSequence = categories[position].cateName

    /** The page's fragment if it was made already (FragmentPagerAdapter's tag for it), else null. */
    fun getCachedFragmentByPosition(position: Int): VideoChooseMusicListFragment? =
        fragmentManager.findFragmentByTag("android:switcher:${viewPager.id}:${getItemId(position)}") as? VideoChooseMusicListFragment
}

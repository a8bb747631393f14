/*
 * Serves one MineVideoListFragment per MineTab and keeps the instances now attached in a
 * position-keyed SparseArray, filled in instantiateItem and emptied in destroyItem. setNewData
 * swaps the tab list and lets getItemPosition decide which pages survive, and setPrimaryItem moves
 * the visible hint to the page shown. Fragments are tagged through getItemId, so a tab finds its
 * fragment again as long as its pageType stays the same.
 */
package com.cytelix.piaoquanvideoplus.adapter

import android.util.SparseArray
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.cytelix.piaoquanvideoplus.activity.fragment.MineVideoListFragment
import com.cytelix.piaoquanvideoplus.activity.fragment.main.MinePageInstance
import com.cytelix.piaoquanvideoplus.activity.fragment.main.MineTab

/** The Mine page's tabs, one MineVideoListFragment each; keeps the fragments it made by position. */
class MineTabPagerAdapter(
    fm: FragmentManager,
    private val viewPager: ViewPager,
    private var tabs: MutableList<MineTab>,
    private val pageInstance: MinePageInstance
) : FragmentPagerAdapter(fm) {
    /**
     * Holds only fragments between instantiateItem and destroyItem, so the getters below return
     * null for pages not attached.
     */
    private val fragments = SparseArray<MineVideoListFragment>()

    fun setNewData(newTabs: MutableList<MineTab>) {
        tabs = newTabs
        notifyDataSetChanged()
    }

    override fun getCount() = tabs.size

    override fun getItem(position: Int): Fragment = MineVideoListFragment.newInstance(tabs[position].pageType)

    override fun getItemId(position: Int): Long = tabs[position].pageType.hashCode().toLong()

    /**
     * A cached fragment stays only while the tab now at its old position has the same pageType; if
     * a tab before it is removed, the types no longer match, POSITION_NONE is returned and the
     * pager rebuilds that page.
     */
    override fun getItemPosition(item: Any): Int {
        val index = fragments.indexOfValue(item as MineVideoListFragment)
        return if (index >= 0 && tabs.getOrNull(fragments.keyAt(index))?.pageType == item.getPageType()) PagerAdapter.POSITION_UNCHANGED else PagerAdapter.POSITION_NONE
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val fragment = super.instantiateItem(container, position) as MineVideoListFragment
        fragment.pageInstance = pageInstance
        fragments.put(position, fragment)
        return fragment
    }

    override fun destroyItem(container: ViewGroup, position: Int, item: Any) {
        fragments.remove(position)
        super.destroyItem(container, position, item)
    }

    override fun setPrimaryItem(container: ViewGroup, position: Int, item: Any) {
        val fragment = item as Fragment
        // The lazy load of BaseFragment follows the page shown.
        if (fragment.userVisibleHint != true) {
            // Clears the hint of every other cached page so only the shown one counts as visible.
            for (i in 0 until fragments.size()) fragments.valueAt(i).takeIf { it !== fragment }?.userVisibleHint = false
            fragment.userVisibleHint = true
        }
        super.setPrimaryItem(container, position, item)
    }

    fun getCachedFragmentByPosition(position: Int): MineVideoListFragment? = fragments.get(position)

    fun getCurrentFragmentItem(): MineVideoListFragment? = fragments.get(viewPager.currentItem)
}

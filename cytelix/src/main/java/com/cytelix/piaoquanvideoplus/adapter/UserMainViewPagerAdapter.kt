/*
 * Serves one UserMainPageVideoListFragment per GroupBean, built from the header's uid and the
 * group's id. instantiateItem records the fragment the pager attaches under its position, whether
 * getItem built it just now or the FragmentManager found it again, and destroyItem drops it. So
 * getCachedFragmentByPosition returns null for any page that is not attached now.
 */
package com.cytelix.piaoquanvideoplus.adapter

import android.util.SparseArray
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.cytelix.piaoquanvideoplus.activity.fragment.UserMainPageVideoListFragment
import com.cytelix.piaoquanvideoplus.bean.GroupBean
import com.cytelix.piaoquanvideoplus.bean.UserMainHeaderBean

/** The collections of a user's page, one video list each; keeps the fragments it made by position. */
class UserMainViewPagerAdapter(
    private val userMainHeaderBean: UserMainHeaderBean,
    fragmentManager: FragmentManager,
    val viewPager: ViewPager,
    private val data: MutableList<GroupBean>
) : FragmentPagerAdapter(fragmentManager) {
    private val fragments = SparseArray<UserMainPageVideoListFragment>()

    override fun getCount() = data.size

    /**
     * Called only when the FragmentManager holds no fragment for the position yet; otherwise the
     * stored one is reused with the arguments it was built with.
     */
    override fun getItem(position: Int): Fragment = UserMainPageVideoListFragment.newInstance(userMainHeaderBean.uid, data[position].id)

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val fragment = super.instantiateItem(container, position) as UserMainPageVideoListFragment
        fragments.put(position, fragment)
        return fragment
    }

    override fun destroyItem(container: ViewGroup, position: Int, item: Any) {
        fragments.remove(position)
        super.destroyItem(container, position, item)
    }

    fun getCachedFragmentByPosition(position: Int): UserMainPageVideoListFragment? = fragments.get(position)
}

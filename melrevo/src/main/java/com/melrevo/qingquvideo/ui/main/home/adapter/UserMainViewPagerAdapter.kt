/*
 * Backs a ViewPager with one UserMainPageVideoListFragment per GroupBean in mData, each built with
 * the same header bean. Only the secondary constructor sets userMainHeaderBean, and getItem reads
 * it, so an adapter made with the primary constructor throws UninitializedPropertyAccessException
 * once a page is created. setNewData and remove change mData first and then call
 * notifyDataSetChanged, so the pager reads the new getCount.
 */
package com.melrevo.qingquvideo.ui.main.home.adapter

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.view.ViewPager

import com.melrevo.qingquvideo.bean.GroupBean
import com.melrevo.qingquvideo.bean.UserMainHeaderBean
import com.melrevo.qingquvideo.ui.main.UserMainPageVideoListFragment
import com.melrevo.qingquvideo.util.adapter.OpenFragmentStatePagerAdapter

class UserMainViewPagerAdapter(fragmentManager: FragmentManager, val viewPager: ViewPager) : OpenFragmentStatePagerAdapter<GroupBean>(fragmentManager) {
    private lateinit var userMainHeaderBean: UserMainHeaderBean

    var mData: ArrayList<GroupBean> = ArrayList()

    constructor(userMainHeaderBean: UserMainHeaderBean, fragmentManager: FragmentManager, viewPager: ViewPager, data: List<GroupBean>?) : this(fragmentManager, viewPager) {
        mData.clear()
        this.userMainHeaderBean = userMainHeaderBean
        // A null list leaves mData empty, so getCount returns 0 and no pages are built.
        data?.run {
            this@UserMainViewPagerAdapter.mData.addAll(this)
        }
    }

    override fun getItem(position: Int): Fragment {
        // The flag is true only with two or more groups: with one group it is false.
        return UserMainPageVideoListFragment.newInstance(userMainHeaderBean, getItemData(position), mData.size > 1)
    }

    /**
     * A position at or past the end gives null instead of throwing.
     */
    override fun getItemData(position: Int): GroupBean? = if (mData.size > position) mData[position] else null
    override fun dataEquals(oldData: GroupBean?, newData: GroupBean?): Boolean {
        return oldData == newData
    }

    /**
     * A null argument gives -1, the same value indexOf returns for a group not in the list. The
     * lookup uses GroupBean equality.
     */
    override fun getDataPosition(data: GroupBean?): Int = if (null == data) -1 else mData.indexOf(data)

    fun setNewData(data: List<GroupBean>) {
        mData.clear()
        mData.addAll(data)
        notifyDataSetChanged()
    }

    override fun getCount(): Int = mData.size

    /**
     * removeAt throws for a position outside 0 until mData.size.
     */
    fun remove(position: Int) {
        mData.removeAt(position)
        notifyDataSetChanged()
    }

    fun getCachedFragmentByPosition(position: Int): UserMainPageVideoListFragment? {
        // Null when the base class returns no fragment or a fragment of another type.
        return getFragmentByPosition(position) as? UserMainPageVideoListFragment
    }
}

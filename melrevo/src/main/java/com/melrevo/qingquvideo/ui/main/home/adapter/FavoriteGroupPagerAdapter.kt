/*
 * Pages one FavoriteGroupFragment per GroupBean in mData. The secondary constructor seeds the
 * list, setNewData replaces it and remove drops one entry, and the mutators call
 * notifyDataSetChanged so the ViewPager rereads getCount. getItemData, dataEquals and
 * getDataPosition answer the base adapter from mData. Cached and current fragments are read from
 * the base adapter and cast, giving null when they are not a FavoriteGroupFragment.
 */
package com.melrevo.qingquvideo.ui.main.home.adapter

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.view.ViewPager

import com.melrevo.qingquvideo.bean.GroupBean
import com.melrevo.qingquvideo.ui.main.FavoriteGroupFragment
import com.melrevo.qingquvideo.util.adapter.OpenFragmentStatePagerAdapter

class FavoriteGroupPagerAdapter(fragmentManager: FragmentManager, val viewPager: ViewPager) : OpenFragmentStatePagerAdapter<GroupBean>(fragmentManager) {

    var mData = arrayListOf<GroupBean>()

    constructor(fragmentManager: FragmentManager, viewPager: ViewPager, data: List<GroupBean>?) : this(fragmentManager, viewPager) {
        mData.clear()
        data?.let { mData.addAll(data) }
    }

    override fun getItem(position: Int): Fragment {
        // Throws when position is at or past mData.size, since getItemData then returns null and
        // the non-null assertion fails.
        return FavoriteGroupFragment.newInstance(getItemData(position)!!)
    }

    override fun getItemData(position: Int): GroupBean? {
        return if (mData.size > position) mData[position] else null
    }

    override fun dataEquals(oldData: GroupBean?, newData: GroupBean?): Boolean {
        return oldData == newData
    }

    override fun getDataPosition(data: GroupBean?): Int {
        return if (data == null) -1 else mData.indexOf(data)
    }

    fun setNewData(data: List<GroupBean>) {
        mData.clear()
        mData.addAll(data)
        notifyDataSetChanged()
    }

    override fun getCount(): Int {
        return mData.size
    }

    fun remove(position: Int) {
        mData.removeAt(position)
        notifyDataSetChanged()
    }

    fun getCachedFragmentByPosition(position: Int) = getFragmentByPosition(position) as? FavoriteGroupFragment

    fun getCurrentFragmentItem() = currentPrimaryItem as? FavoriteGroupFragment
}

/*
 * Pages one MyVideoListFragment per GroupBean in mData, which callers can seed, replace, remove
 * from, append to or insert into. After each change the mutators call notifyDataSetChanged so the
 * ViewPager rereads getCount. getItemData, dataEquals and getDataPosition answer the base adapter
 * from mData. getCachedFragmentByPosition casts the base adapter's fragment, giving null for any
 * other type.
 */
package com.melrevo.qingquvideo.ui.main.home.adapter

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.view.ViewPager

import com.melrevo.qingquvideo.bean.GroupBean
import com.melrevo.qingquvideo.ui.main.upload.MyVideoListFragment
import com.melrevo.qingquvideo.util.adapter.OpenFragmentStatePagerAdapter

class MyVideoVideoPagerAdapter(fragmentManager: FragmentManager, val viewPager: ViewPager) : OpenFragmentStatePagerAdapter<GroupBean>(fragmentManager) {

    var mData = arrayListOf<GroupBean>()

    constructor(fragmentManager: FragmentManager, viewPager: ViewPager, data: List<GroupBean>?) : this(fragmentManager, viewPager) {
        mData.clear()
        data?.let { mData.addAll(data) }
    }


    override fun getItem(position: Int): Fragment {
        // getItemData's result is passed on unchecked, so a position at or past mData.size hands
        // null to newInstance.
        return MyVideoListFragment.newInstance(getItemData(position))
    }

    override fun getItemData(position: Int): GroupBean? = if (mData.size > position) mData[position] else null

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
        this.notifyDataSetChanged()
    }

    fun add(data: GroupBean) {
        mData.add(data)
        this.notifyDataSetChanged()
    }

    /**
     * position must lie in 0..mData.size; with 3 beans, add(3, bean) appends and add(4, bean)
     * throws.
     */
    fun add(position: Int, data: GroupBean) {
        mData.add(position, data)
        this.notifyDataSetChanged()
    }

    fun getCachedFragmentByPosition(position: Int) = getFragmentByPosition(position) as? MyVideoListFragment

}

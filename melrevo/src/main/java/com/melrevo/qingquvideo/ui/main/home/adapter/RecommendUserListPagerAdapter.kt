/*
 * Pages one RecommendUserFragment per RecommendUserTagBean in mData. The secondary constructor
 * seeds the list and setNewData replaces it, then calls notifyDataSetChanged so the ViewPager
 * rereads getCount. getItemData, dataEquals and getDataPosition answer the base adapter from
 * mData, and equality uses the bean's equals. Cached and current fragments come from the base
 * adapter, cast to RecommendUserFragment or null.
 */
package com.melrevo.qingquvideo.ui.main.home.adapter

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.view.ViewPager

import com.melrevo.qingquvideo.bean.RecommendUserTagBean
import com.melrevo.qingquvideo.ui.main.mine.RecommendUserFragment
import com.melrevo.qingquvideo.util.adapter.OpenFragmentStatePagerAdapter

import org.jetbrains.anko.AnkoLogger

class RecommendUserListPagerAdapter(fragmentManager: FragmentManager, val viewPager: ViewPager) : OpenFragmentStatePagerAdapter<RecommendUserTagBean>(fragmentManager), AnkoLogger {

    var mData = arrayListOf<RecommendUserTagBean>()

    constructor(fragmentManager: FragmentManager, viewPager: ViewPager, data: List<RecommendUserTagBean>?) : this(fragmentManager, viewPager) {
        mData.clear()
        data?.let { mData.addAll(data) }
    }

    override fun dataEquals(oldData: RecommendUserTagBean?, newData: RecommendUserTagBean?): Boolean {
        return oldData == newData
    }

    override fun getItem(position: Int): Fragment {
        // A position at or past mData.size gives newInstance a null tag bean.
        return RecommendUserFragment.newInstance(getItemData(position))
    }

    override fun getItemData(position: Int): RecommendUserTagBean? {
        return if (mData.size > position) mData[position] else null
    }

    override fun getDataPosition(data: RecommendUserTagBean?): Int {
        return if (data == null) -1 else mData.indexOf(data)
    }

    fun setNewData(data: List<RecommendUserTagBean>) {
        mData.clear()
        mData.addAll(data)
        notifyDataSetChanged()
    }

    override fun getCount(): Int {
        return mData.size
    }

    fun getCachedFragmentByPosition(position: Int) = getFragmentByPosition(position) as? RecommendUserFragment

    fun getCurrentFragmentItem() = currentPrimaryItem as? RecommendUserFragment
}

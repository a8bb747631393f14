/*
 * Backs a ViewPager with one VideoCategoryFragment per VideoCategoryBean in mData, in the same
 * shape as UserMainViewPagerAdapter. getItem, getCount and the position lookups all read mData.
 * setNewData replaces its contents and calls notifyDataSetChanged. The two lookup methods return
 * the base class's fragments cast to VideoCategoryFragment, or null.
 */
package com.melrevo.qingquvideo.ui.main.home.adapter

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.view.ViewPager

import com.melrevo.qingquvideo.bean.VideoCategoryBean
import com.melrevo.qingquvideo.ui.main.home.VideoCategoryFragment
import com.melrevo.qingquvideo.util.adapter.OpenFragmentStatePagerAdapter

import org.jetbrains.anko.AnkoLogger

class VideoCategoryPagerAdapter(fragmentManager: FragmentManager, val viewPager: ViewPager) : OpenFragmentStatePagerAdapter<VideoCategoryBean>(fragmentManager), AnkoLogger {
    var mData: ArrayList<VideoCategoryBean> = ArrayList()

    constructor(fragmentManager: FragmentManager, viewPager: ViewPager, data: List<VideoCategoryBean>?) : this(fragmentManager, viewPager) {
        mData.clear()
        // A null list leaves mData empty, so getCount returns 0.
        data?.run {
            this@VideoCategoryPagerAdapter.mData.addAll(this)
        }
    }

    /**
     * The !! throws NullPointerException for a position at or past mData.size, where getItemData
     * returns null.
     */
    override fun getItem(position: Int): Fragment = VideoCategoryFragment.newInstance(getItemData(position)!!)

    override fun getItemData(position: Int): VideoCategoryBean? = if (mData.size > position) mData[position] else null

    /**
     * Compares with VideoCategoryBean's equals, so two equal beans count as the same page data.
     */
    override fun dataEquals(oldData: VideoCategoryBean?, newData: VideoCategoryBean?): Boolean = oldData == newData

    override fun getDataPosition(data: VideoCategoryBean?): Int {
        // Null maps to -1, the same value indexOf returns for a category not in mData.
        return if (null == data) {
            -1
        } else mData.indexOf(data)
    }

    fun setNewData(data: List<VideoCategoryBean>) {
        // Clears and refills the same ArrayList instance instead of assigning a new one.
        mData.clear()
        mData.addAll(data)
        notifyDataSetChanged()
    }

    override fun getCount(): Int = mData.size

    fun getCachedFragmentByPosition(position: Int): VideoCategoryFragment? {
        return getFragmentByPosition(position) as? VideoCategoryFragment
    }

    fun getCurrentFragmentItem(): VideoCategoryFragment? {
        // Null when the base class has no primary item or it is not a VideoCategoryFragment.
        return getCurrentPrimaryItem() as? VideoCategoryFragment
    }
}

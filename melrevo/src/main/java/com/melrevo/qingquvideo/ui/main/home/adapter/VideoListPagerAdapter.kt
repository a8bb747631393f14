/*
 * Pager adapter that creates one VideoListFragment per category in mData, passing categoryId (0
 * when null) and that category. It gives its base class lookup, equality and position-of-data
 * hooks over mData. setNewData swaps the whole list in place and then calls notifyDataSetChanged.
 */
package com.melrevo.qingquvideo.ui.main.home.adapter

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.view.ViewPager
import com.melrevo.qingquvideo.bean.VideoCategoryBean
import com.melrevo.qingquvideo.ui.main.home.VideoListFragment
import com.melrevo.qingquvideo.util.adapter.OpenFragmentStatePagerAdapter
import org.jetbrains.anko.AnkoLogger

/**
 * 说明：视频列表的ViewPager的Adapter
 */
class VideoListPagerAdapter constructor(fragmentManager: FragmentManager, val viewPager: ViewPager) :
    OpenFragmentStatePagerAdapter<VideoCategoryBean>(fragmentManager), AnkoLogger {

    var mData: java.util.ArrayList<VideoCategoryBean> = arrayListOf() //所有分类数据

    /**
     * Stays 0 unless the secondary constructor sets it.
     */
    private var categoryId: Int? = 0

    constructor(
        categoryId: Int?, fragmentManager: FragmentManager, viewPager: ViewPager,
        data: List<VideoCategoryBean>?
    ) : this(fragmentManager, viewPager) {
        this.mData.clear()
        this.categoryId = categoryId
        // A null list leaves the pager with no pages.
        if (data != null) this.mData.addAll(data)
    }

    /**
     * The !! relies on position being below getCount, which equals mData.size.
     */
    override fun getItem(position: Int): Fragment = VideoListFragment.newInstance(categoryId ?: 0, getItemData(position)!!)

    /**
     * Returns null instead of throwing when position is past the end.
     */
    override fun getItemData(position: Int): VideoCategoryBean? =
        if (mData.size > position) mData[position] else null

    override fun dataEquals(oldData: VideoCategoryBean?, newData: VideoCategoryBean?): Boolean {
        return oldData == newData
    }

    override fun getDataPosition(data: VideoCategoryBean?): Int {
        // Returns -1 for null or for a category that equals no element of mData.
        return data?.let { mData.indexOf(it) } ?: -1
    }

    fun setNewData(data: List<VideoCategoryBean>) {
        mData.clear()
        mData.addAll(data)
        notifyDataSetChanged()
    }

    override fun getCount(): Int = mData.size

    /**
     * Null when the page has no cached fragment or when that fragment is not a VideoListFragment.
     */
    fun getCachedFragmentByPosition(position: Int): VideoListFragment? {
        return getFragmentByPosition(position) as? VideoListFragment
    }

    fun getCurrentFragmentItem(): VideoListFragment? {
        return getCurrentPrimaryItem() as? VideoListFragment
    }

}

package com.cytelix.piaoquanvideoplus.activity.fragment.main

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.cytelix.piaoquanvideoplus.R
import com.cytelix.piaoquanvideoplus.adapter.tabbar.LinearActionListener
import com.cytelix.piaoquanvideoplus.api.RequestService
import com.cytelix.piaoquanvideoplus.bean.CategoryResponseBean
import com.cytelix.piaoquanvideoplus.bean.VideoCategoryBean
import com.cytelix.piaoquanvideoplus.common.getCategories
import com.cytelix.piaoquanvideoplus.common.saveCategoriesFromServer
import com.cytelix.piaoquanvideoplus.http.BaseResponseSubscriber
import com.cytelix.piaoquanvideoplus.http.RxManager

/**
 * The home tab: the categories as a row of tabs over a pager with one RecommendFragment per
 * category. The categories come from the backend (kept in the preferences in the user's order);
 * a category's feed loads when its page is first shown.
 */
class RecommendMainFragment : Fragment() {
    private val rxManager = RxManager()
    private val categories = mutableListOf<VideoCategoryBean>()
    private val pages = HashMap<Int, RecommendFragment>()
    private lateinit var tabRow: LinearLayout
    private lateinit var viewPager: ViewPager

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = inflater.inflate(R.layout.fragment_recommend_main, container, false)
        tabRow = root.findViewById(R.id.recommend_category_tab_layout)
        viewPager = root.findViewById(R.id.recommend_view_pager)
        viewPager.adapter = object : FragmentStatePagerAdapter(childFragmentManager, BEHAVIOR_SET_USER_VISIBLE_HINT) {
            override fun getCount() = categories.size

            override fun getItem(position: Int): Fragment = RecommendFragment().also { fragment ->
                fragment.setCategoryId(categories[position].categoryId)
                fragment.setLinearActionListener(object : LinearActionListener {
                    override fun onLinearViewCreated() {
                        pages[position] = fragment
                        if (position == viewPager.currentItem) fragment.pageLoadData()
                    }

                    override fun selectLinear() {
                        viewPager.currentItem = position
                    }
                })
            }

            override fun getItemPosition(obj: Any) = PagerAdapter.POSITION_NONE

            override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
                pages.remove(position)
                super.destroyItem(container, position, obj)
            }
        }
        viewPager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                selectTab(position)
                pages.values.forEach { if (it != pages[position]) it.cancelPageActions() }
                pages[position]?.let { if (!it.pageHasVideo()) it.pageLoadData() else it.resumePlay() }
            }
        })
        showCategories(getCategories(requireContext()))
        loadCategories()
        return root
    }

    private fun loadCategories() {
        rxManager.add(RequestService.getInstance().getVideoCategories().subscribe(object : BaseResponseSubscriber<CategoryResponseBean>() {
            override fun responseOnNext(t: CategoryResponseBean?) {
                val context = context ?: return
                saveCategoriesFromServer(context, t?.cateGoryList ?: return)
                showCategories(getCategories(requireContext()))
            }
        }))
    }

    private fun showCategories(list: List<VideoCategoryBean>) {
        if (list == categories && tabRow.childCount == list.size) return
        categories.clear()
        categories.addAll(list)
        tabRow.removeAllViews()
        categories.forEachIndexed { index, category ->
            val tab = layoutInflater.inflate(R.layout.layout_item_category_tab, tabRow, false)
            tab.findViewById<TextView>(R.id.category_name_text).text = category.categoryName
            tab.setOnClickListener { viewPager.currentItem = index }
            tabRow.addView(tab)
        }
        viewPager.adapter?.notifyDataSetChanged()
        selectTab(viewPager.currentItem)
    }

    private fun selectTab(position: Int) {
        for (i in 0 until tabRow.childCount) {
            tabRow.getChildAt(i).findViewById<TextView>(R.id.category_name_text).setTextColor(if (i == position) Color.WHITE else Color.GRAY)
        }
    }

    /** The feed on screen, or null before it exists. */
    fun currentPage(): RecommendFragment? = if (::viewPager.isInitialized) pages[viewPager.currentItem] else null

    /** The recommend category is the first one (the one that shows all videos). */
    fun isRecommendCategory(categoryId: Int) = categories.firstOrNull()?.categoryId == categoryId

    fun refreshFromTabReClick() {
        currentPage()?.refreshFromTabReClick()
    }

    fun resumePlay() {
        currentPage()?.resumePlay()
    }


    override fun onDestroyView() {
        super.onDestroyView()
        rxManager.clear()
    }
}

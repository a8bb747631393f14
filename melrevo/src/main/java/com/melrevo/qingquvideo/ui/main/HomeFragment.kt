/*
 * Builds the home screen: a horizontal strip of category titles kept in step with a ViewPager that
 * holds one page per category. On view creation it reads the saved category list; when that is
 * empty it waits for the server list before building any pages, otherwise it builds pages from the
 * saved list and only stores the server reply. The title click listener and the pager's
 * page-change listener both write mCurrentSelectedPosition and the adapter's selected position, so
 * the two views always agree. A popup reached from the sort icon hands its result to
 * selectNewPageAndResortIfNecessary, and stored experiment data decides whether the last selected
 * category is reopened.
 */
package com.melrevo.qingquvideo.ui.main

import android.os.Bundle
import android.support.v4.view.ViewPager
import android.support.v7.widget.LinearLayoutManager
import android.text.TextUtils
import android.util.Log
import android.view.Gravity
import android.view.View
import com.alibaba.fastjson.JSON
import com.google.gson.Gson
import com.shuyu.gsyvideoplayer.GSYVideoManager
import com.melrevo.base.util.PrefUtils
import com.melrevo.qingquvideo.R
import com.melrevo.qingquvideo.api.RequestService
import com.melrevo.qingquvideo.base.App
import com.melrevo.qingquvideo.base.BaseFragment
import com.melrevo.qingquvideo.bean.ABTestData
import com.melrevo.qingquvideo.bean.CategoryResponseBean
import com.melrevo.qingquvideo.bean.ExtData
import com.melrevo.qingquvideo.bean.VideoCategoryBean
import com.melrevo.qingquvideo.common.getCategories
import com.melrevo.qingquvideo.common.saveCategoriesFromServer
import com.melrevo.qingquvideo.common.saveVideoCategories
import com.melrevo.qingquvideo.http.BaseResponseSubscriber
import com.melrevo.qingquvideo.ui.main.home.adapter.VideoCategoryAdapter
import com.melrevo.qingquvideo.ui.main.home.adapter.VideoCategoryPagerAdapter
import com.melrevo.qingquvideo.util.layoutmanager.CenterLayoutManager
import com.melrevo.qingquvideo.view.popwindow.VideoCategoryWindow
import kotlinx.android.synthetic.main.layout_fragment_home.*

/**
 * 首页
 */
class HomeFragment : BaseFragment() {

    // Set true only at the end of the stored-data checks in setPageFromCategories, so
    // onTabClickRefreshVideoList never touches the lateinit pager adapter before it exists.
    private var necessaryInit = false

    lateinit var mVideoCategoryAdapter: VideoCategoryAdapter

    private lateinit var mVideoPagerAdapter: VideoCategoryPagerAdapter

    // When false, the next onPageSelected keeps playing videos instead of releasing them;
    // onPageSelected always sets it back to true.
    private var isSelectNewCategory = true

    // Index into the title adapter's data; read by the sort popup and getCurrentPageCategoryId.
    var mCurrentSelectedPosition: Int = 0

    override fun getLayoutId(): Int {
        return R.layout.layout_fragment_home
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // An empty saved list means categories have never been stored on this device.
        val l = getCategories(activity!!)
        if (l.isEmpty()) {//第一次从服务器获取的信息
            mRxManager.add(RequestService.getInstance().getVideoCategoryList()
                .subscribe(object : BaseResponseSubscriber<CategoryResponseBean>() {
                    override fun responseOnNext(categoryResponseBean: CategoryResponseBean) {
                        // On first run the pages are built only inside this callback, so if the
                        // request fails no pages appear and necessaryInit stays false.
                        setPageFromCategories(categoryResponseBean.cateGoryList.toMutableList())

                        saveCategoriesFromServer(activity!!, categoryResponseBean.cateGoryList.toMutableList())
                    }

                    // Overload that receives the response's extra data; it persists that data for
                    // the experiment check in setPageFromCategories.
                    override fun responseOnNext(t: CategoryResponseBean?, extData: ExtData?) {
                        super.responseOnNext(t, extData)
                        saveCategoryInfoAbTestData(extData)

                    }

                })
            )

        } else {
            //已经保存了，从服务器获取做刷新
            mRxManager.add(RequestService.getInstance().getVideoCategoryList()
                .subscribe(object : BaseResponseSubscriber<CategoryResponseBean>() {

                    override fun responseOnNext(categoryResponseBean: CategoryResponseBean) {
                        saveCategoriesFromServer(activity!!, categoryResponseBean.cateGoryList.toMutableList())
                    }

                    override fun responseOnNext(t: CategoryResponseBean?, extData: ExtData?) {
                        super.responseOnNext(t, extData)
                        saveCategoryInfoAbTestData(extData)
                    }

                })
            )

            // The saved list is shown at once; the server list is only written to storage here, so
            // a server change shows on the next open.
            setPageFromCategories(l)

        }

    }

    // Null extra data leaves the previously stored value in place; the value is written as
    // fastjson text and parsed back as ExtData later.
    private fun saveCategoryInfoAbTestData(extData: ExtData?) {
        extData?.let {
            PrefUtils.putString(activity, "KEY_CATEGORY_ABTEST", JSON.toJSONString(it))
        }
    }

    private fun setPageFromCategories(t: List<VideoCategoryBean>) {
        mVideoCategoryAdapter =
            VideoCategoryAdapter(R.layout.layout_item_video_category, t)
        title_category_rv.adapter = mVideoCategoryAdapter
        title_category_rv.layoutManager =
            CenterLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        // Jumps the pager without animation; that fires onPageSelected, which saves the category
        // and handles video release, so the click only needs to update selection and scroll the
        // strip.
        mVideoCategoryAdapter.setOnItemClickListener { adapter, view, position ->

            mVideoCategoryAdapter.mCurrentSelectedPosition = position
            mCurrentSelectedPosition = position
            mVideoCategoryAdapter.notifyDataSetChanged()
            home_video_viewPager.setCurrentItem(position, false)

            title_category_rv.postDelayed({
                title_category_rv.smoothScrollToPosition(position)
            }, 500)
        }

        mVideoPagerAdapter = VideoCategoryPagerAdapter(
            childFragmentManager,
            home_video_viewPager,
            t
        )

        // Keeps three pages on each side of the current one alive.
        home_video_viewPager.offscreenPageLimit = 3
        home_video_viewPager.adapter =
            mVideoPagerAdapter

        home_video_viewPager.addOnPageChangeListener(object :
            ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {


            }

            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {

            }

            override fun onPageSelected(position: Int) {

                // For example, selecting page 2 marks title 2, scrolls the strip to it, releases
                // all videos unless in full screen or the popup kept the same category, saves page
                // 2's category and tells its cached fragment.
                Log.e("HomeFragment", "onPageSelected = $position")
                mVideoCategoryAdapter.mCurrentSelectedPosition = position
                mCurrentSelectedPosition = position

                title_category_rv.smoothScrollToPosition(position)

                mVideoCategoryAdapter.notifyDataSetChanged()

                if (!GSYVideoManager.isFullState(activity)) {
                    if (isSelectNewCategory) {//选择新的分类，得把之前的释放掉
                        GSYVideoManager.releaseAllVideos();
                    }
                }

                isSelectNewCategory = true
                // Stores the selected category as Gson JSON, or an empty string when the pager has
                // no data for this position; doLastCategory treats an empty string as nothing
                // saved.
                PrefUtils.putString(
                    activity,
                    "KEY_SELECTED_CATEGORY_V_1_2_0",
                    if (mVideoPagerAdapter.getItemData(position) != null) Gson().toJson(
                        mVideoPagerAdapter.getItemData(
                            position
                        )
                    ) else ""
                )
                val currentFragment =
                    mVideoPagerAdapter.getCachedFragmentByPosition(position)
                // Null when the page's fragment is not cached, in which case no fragment is
                // notified.
                currentFragment?.onPageSelected()

            }
        })


        sort_category_iv.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Nullable, so the popup receives an empty name when no item is at this position.
                val currentCategory =
                    mVideoCategoryAdapter.getItem(mCurrentSelectedPosition)
                VideoCategoryWindow(
                    context!!,
                    mVideoCategoryAdapter.data,
                    currentCategory?.categoryName?:"",
                    object : VideoCategoryWindow.CallBack {
                        override fun onResult(
                            selectedCategory: VideoCategoryBean?,
                            currentCategories: List<VideoCategoryBean>
                        ) {
                            selectNewPageAndResortIfNecessary(
                                selectedCategory,
                                currentCategories
                            )
                        }

                    }).let {
                    // Playback is paused before the popup opens; selectNewPageAndResortIfNecessary
                    // resumes it when the same category stays selected.
                    GSYVideoManager.onPause();
                    it.showAtLocation(
                        activity!!.window.decorView,
                        Gravity.TOP,
                        0,
                        0
                    )
                }

            }

        })

        necessaryInit = true
        //是否有实验
        try {
            // With no stored data the last category is always restored; otherwise it is restored
            // only when the entry under the key "38000" has the event id "380001". Any parse error
            // is caught, leaving the pager on its first page.
            val catgoryInfo = PrefUtils.getString(activity, "KEY_CATEGORY_ABTEST", "")
            if (catgoryInfo.isNullOrEmpty()) {
                doLastCategory(t)
            } else {
                val extData = JSON.parseObject(catgoryInfo, ExtData::class.java)
                if (!TextUtils.isEmpty(extData.abInfoData)) {
                    val jsonObject = JSON.parseObject(extData.abInfoData)
                    for (key in jsonObject.keys) {
                        if (key == "38000") {
                            val abTestJson = jsonObject.getString(key)
                            val abTestData = JSON.parseObject(abTestJson, ABTestData::class.java)


                            // Caches the parsed entry in the app-wide map under the same key.
                            App.sAbInfoDataMap.put(key, abTestData)

                            //是否命中实验
                            if (abTestData.eventId == "380001") {//命中实验
                                doLastCategory(t)
                            }


                        }
                    }
                }
                // The whole extra data is appended whether or not the matching key was found.
                App.get().appendAbInfoData(extData,"")
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * 滑动至上次保存的分类
     */
    private fun doLastCategory(t: List<VideoCategoryBean>) {
        // Reads the category JSON saved by onPageSelected.
        val pagerData =
            PrefUtils.getString(
                activity,
                "KEY_SELECTED_CATEGORY_V_1_2_0",
                ""
            )
        if (pagerData.length > 0) {
            var categoryBeanGson = Gson().fromJson(pagerData, VideoCategoryBean::class.java)

            // Matching depends on VideoCategoryBean equality; a category no longer in the list
            // gives -1 and the pager stays where it is.
            var indexOf = t.indexOf(categoryBeanGson)
            if (indexOf != -1) {
                home_video_viewPager.setCurrentItem(indexOf, false)
            }
        }

    }

    /**
     * 选择了一个不相同的新的 目录 需要进行页面排序，
     */
    fun selectNewPageAndResortIfNecessary(
        selectedNewCategory: VideoCategoryBean?,
        currentCategories: List<VideoCategoryBean>
    ) {

        // Worked case: list [A,B,C], B current at 1. Picking C gives index 2, a new category, no
        // reorder, so the pager moves to 2. Picking nothing gives index 1, same category, so
        // playback resumes. Reordering to [B,A,C] with nothing picked gives index 0 and a rebuild.
        val currentCategory =
            mVideoCategoryAdapter.getItem(mCurrentSelectedPosition)

        var newPageIndex = 0
        if (selectedNewCategory == null) {//没有新的选择，则保持原样
            newPageIndex = currentCategories.indexOf(currentCategory)

        } else {
            newPageIndex = currentCategories.indexOf(selectedNewCategory)
        }

        // False when nothing was picked or the pick equals the current category, so the page
        // selection that follows keeps videos playing.
        isSelectNewCategory =
            if (selectedNewCategory == null) false else selectedNewCategory != currentCategory


        //判断顺序是否有改变
        var hasChanged = false;
        // Compares position by position; an index past the adapter's data yields a null item,
        // which counts as a change.
        currentCategories.forEachIndexed { index, videoCategoryBean ->
            var origItem = mVideoCategoryAdapter.getItem(index);
            if (videoCategoryBean != origItem) {
                hasChanged = true;
            }
        }
        // The pager data is replaced before setCurrentItem so that onPageSelected reads the new
        // order, then the title adapter is refreshed to match.
        if (hasChanged) {
            mVideoPagerAdapter.setNewData(currentCategories)
            home_video_viewPager.setCurrentItem(newPageIndex, false);
            mVideoCategoryAdapter.setNewData(currentCategories)
            title_category_rv.smoothScrollToPosition(newPageIndex)
            // 保存下来，下次打开时生效
            saveVideoCategories(context!!, currentCategories)
        } else if (isSelectNewCategory) {
            home_video_viewPager.setCurrentItem(newPageIndex, false);
        } else {//同一分类，恢复播放
            // No page selection follows here, so the flag is reset by hand before resuming the
            // paused playback.
            isSelectNewCategory = true
            GSYVideoManager.onResume();
        }
    }


    // Does nothing until the pages are built; otherwise asks the current page's fragment, if any,
    // to refresh its list.
    fun onTabClickRefreshVideoList() {
        if (necessaryInit) {
            mVideoPagerAdapter.getCurrentFragmentItem()?.refreshCurrentVideoList()

        }
    }

    // Returns -1 until the title adapter has been created.
    fun getCurrentPageCategoryId(): Int {
        return if (this::mVideoCategoryAdapter.isInitialized) {
            mVideoCategoryAdapter.data[mCurrentSelectedPosition].categoryId
        } else -1
    }
}

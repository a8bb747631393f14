/*
 * Shows a parent category's child categories as a horizontal tab strip above a pager of video
 * lists, and keeps the two in step through one shared selected position. onViewCreated reads the
 * parcelled category from the arguments and builds the tab adapter. It sizes the strip from the
 * measured tab labels, counting at most MAX_COUNT tabs, and then wires up the pager adapter. Tab
 * clicks move the pager. Page changes release all videos, redraw the tabs and scroll the strip.
 * The two public methods pass refresh and selection on to the cached page fragment, and do nothing
 * until onViewCreated has created the pager adapter.
 */
package com.melrevo.qingquvideo.ui.main.home

import android.content.Intent
import android.graphics.Paint
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v4.view.ViewPager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextPaint
import android.view.View
import android.widget.FrameLayout

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.shuyu.gsyvideoplayer.GSYVideoManager
import com.shuyu.gsyvideoplayer.utils.CommonUtil
import com.melrevo.qingquvideo.R
import com.melrevo.qingquvideo.base.BaseFragment
import com.melrevo.qingquvideo.bean.VideoCategoryBean
import com.melrevo.qingquvideo.ui.main.home.adapter.VideoListPagerAdapter
import com.melrevo.qingquvideo.ui.main.search.SearchActivity
import com.melrevo.qingquvideo.view.NoScrollViewPager

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

class VideoCategoryFragment : BaseFragment() {

    /**
     * Index of the selected child category. The tab highlight, both listeners and the two
     * forwarding methods all read it.
     */
    private var mSelectedPosition = 0
    private var currentCategories: MutableList<VideoCategoryBean> = mutableListOf()

    private lateinit var mVideoCategoryTypeListAdapter: VideoCategoryTypeListAdapter

    lateinit var mVideoListPagerAdapter: VideoListPagerAdapter

    companion object {

        fun newInstance(videoCategory: VideoCategoryBean) =
            VideoCategoryFragment().apply {

                arguments = Bundle().apply {
                    putParcelable("videoCategory", videoCategory)
                }
            }
    }

    override fun getLayoutId(): Int = R.layout.fragment_video_category

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A missing argument or a null child list gives an empty list, which hides the strip and
        // leaves the pager with no pages.
        this.currentCategories = arguments.getParcelable<VideoCategoryBean>("videoCategory")?.childCategoryList?.toMutableList() ?: mutableListOf()

        mVideoCategoryTypeListAdapter =
                VideoCategoryTypeListAdapter(R.layout.layout_item_video_type, currentCategories).apply {
                    setOnItemClickListener { _, _, position ->
                        //点击分类，切换到对应的视频列表
                        this@VideoCategoryFragment.view.findViewById<NoScrollViewPager>(R.id.type_video_viewPager)
                            .setCurrentItem(position, abs(position - mSelectedPosition) < 3)
                        mSelectedPosition = position
                        // Rebinds every tab so convert moves the highlight to the new
                        // mSelectedPosition.
                        this.notifyDataSetChanged()
                    }
                }
        //限制分类列表最大宽度
        val normalItemWidth = CommonUtil.dip2px(activity, 50.toFloat())
        var recyclerViewRealWidth = 0
        val maxCount =
            min(currentCategories.size, MAX_COUNT)
        // Sums the widths of at most the first MAX_COUNT tabs, each no narrower than 50dp. For
        // example, labels measuring 30dp and 60dp give items of 46dp and 76dp, so the sum is 50dp
        // + 76dp = 126dp in pixels.
        for (index in 0 until maxCount) {
            val categoryBean: VideoCategoryBean = currentCategories[index]
            val itemWidth = getCategoryRealItemWidth(categoryBean).toInt()
            recyclerViewRealWidth += max(itemWidth, normalItemWidth)
        }
        this.view.findViewById<RecyclerView>(R.id.video_type_list).layoutManager =
            object : LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false) {
                override fun onMeasure(
                    recycler: RecyclerView.Recycler,
                    state: RecyclerView.State,
                    widthSpec: Int,
                    heightSpec: Int
                ) {
                    // With items present, the strip takes the summed width but never more than
                    // MAX_COUNT normal items (250dp), plus the full height from the spec; any
                    // wider tabs then scroll inside it.
                    if (itemCount > 0) {
                        setMeasuredDimension(
                            min(normalItemWidth * MAX_COUNT, recyclerViewRealWidth),
                            View.MeasureSpec.getSize(heightSpec)
                        )
                    } else {
                        super.onMeasure(recycler, state, widthSpec, heightSpec)
                    }
                }
            }
        this.view.findViewById<RecyclerView>(R.id.video_type_list).adapter =
            mVideoCategoryTypeListAdapter
        // A single child category, or none, needs no tab strip.
        this.view.findViewById<RecyclerView>(R.id.video_type_list).visibility =
            if (mVideoCategoryTypeListAdapter.data.size <= 1) View.GONE else View.VISIBLE
        mVideoCategoryTypeListAdapter.notifyDataSetChanged()

        val categoryId = arguments.getParcelable<VideoCategoryBean>("videoCategory")?.categoryId
        mVideoListPagerAdapter = VideoListPagerAdapter(
            categoryId,
            childFragmentManager,
            this.view.findViewById<NoScrollViewPager>(R.id.type_video_viewPager),
            currentCategories
        )
        // Keeps up to three pages on each side of the current one attached.
        this.view.findViewById<NoScrollViewPager>(R.id.type_video_viewPager).offscreenPageLimit =
            3
        this.view.findViewById<NoScrollViewPager>(R.id.type_video_viewPager).adapter = mVideoListPagerAdapter
        this.view.findViewById<NoScrollViewPager>(R.id.type_video_viewPager)
            .addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                override fun onPageScrollStateChanged(state: Int) {
                }

                override fun onPageScrolled(
                    position: Int,
                    positionOffset: Float,
                    positionOffsetPixels: Int
                ) {

                }

                override fun onPageSelected(position: Int) {
                    //翻页时，取消前一页视频的播放
                    mSelectedPosition = position
                    // Stops the video on the page just left before the new page takes over.
                    GSYVideoManager.releaseAllVideos()
                    mVideoCategoryTypeListAdapter.notifyDataSetChanged()
                    this@VideoCategoryFragment.view.findViewById<RecyclerView>(R.id.video_type_list)
                        .smoothScrollToPosition(mSelectedPosition)
                }
            })
        this.view.findViewById<FrameLayout>(R.id.search_layout).setOnClickListener {
            // Releases playback before the search screen opens.
            GSYVideoManager.releaseAllVideos()
            activity.startActivity(Intent(activity, SearchActivity::class.java))
        }
    }

    /**
     * Label width measured with mTextPaint plus 16dp of padding; a null name is measured as the
     * fixed placeholder text instead.
     */
    private fun getCategoryRealItemWidth(categoryBean: VideoCategoryBean) =
        mTextPaint.measureText(
            categoryBean.categoryName ?: "category"
        ) + CommonUtil.dip2px(
            activity,
            16.toFloat()
        )

    private val mTextPaint: Paint by lazy {
        // Text size of 12 times the screen density, which is 12dp in pixels.
        TextPaint().apply { textSize = context.resources.displayMetrics.density * 12 }
    }

    /**
     * Declared inner so convert can read mSelectedPosition and the fragment's activity.
     */
    inner class VideoCategoryTypeListAdapter(
        layoutResId: Int,
        data: MutableList<VideoCategoryBean>
    ) : BaseQuickAdapter<VideoCategoryBean, BaseViewHolder>(layoutResId, data) {
        override fun convert(helper: BaseViewHolder, item: VideoCategoryBean) {
            helper.setText(R.id.video_type_text, item.categoryName)
            // The selected tab gets the selected background and white text. Every other tab loses
            // its background and takes the c_999999 color, so rebinding clears any earlier
            // highlight.
            if (mSelectedPosition == helper.adapterPosition) {
                helper.itemView.setBackgroundResource(R.drawable.bg_type_selected)
                helper.setTextColor(
                    R.id.video_type_text,
                    ContextCompat.getColor(activity, R.color.white)
                )
            } else {
                helper.itemView.background = null
                helper.setTextColor(
                    R.id.video_type_text,
                    ContextCompat.getColor(activity, R.color.c_999999)
                )
            }
        }
    }

    fun refreshCurrentVideoList() {
        // Skips calls that come before onViewCreated has created the adapter. If no fragment is
        // cached for the selected page, nothing happens.
        if (this::mVideoListPagerAdapter.isInitialized) {
            mVideoListPagerAdapter.getCachedFragmentByPosition(mSelectedPosition)?.apply {
                this.tabClick2Refresh()
            }
        }
    }

    fun onPageSelected() {
        if (this::mVideoListPagerAdapter.isInitialized) {
            mVideoListPagerAdapter.getCachedFragmentByPosition(mSelectedPosition)?.apply {
                this.onPageSelected()
            }
        }
    }
}

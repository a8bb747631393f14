/*
 * Shows a source video's header (cover, author, title, description and reproduce count) above a
 * two-column staggered, paged list of videos made from the same project, fetched through
 * CreateService.listReproduceVideo. The companion launchers either open this page or skip it and
 * go straight to creation: goCreateFromVideo copies the project into a draft and opens
 * VideoCreateActivity. requestData drives paging through mPageNum, mSortType and the adapter's
 * load-more module. Exposure reporting is shared between the scroll listener,
 * reportCurrentVideoView and detectVideoVisible. Items at least 30% inside the visible band are
 * queued in mToBeReportBrowseIds and marked hasStaggeredView so they are queued once, then sent
 * with videoViewReport.
 */
package com.cytelix.piaoquanvideoplus.videocreate.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.chad.library.adapter.base.listener.OnLoadMoreListener
import com.google.android.material.appbar.AppBarLayout
import com.cytelix.piaoquanvideoplus.R
import com.cytelix.piaoquanvideoplus.activity.VideoDetailActivity
import com.cytelix.piaoquanvideoplus.activity.user.UserMainPageActivity
import com.cytelix.piaoquanvideoplus.adapter.StaggeredGridBorderExpandDecoration
import com.cytelix.piaoquanvideoplus.adapter.UserMainPageAdapter
import com.cytelix.piaoquanvideoplus.api.CreateService
import com.cytelix.piaoquanvideoplus.api.DraftService
import com.cytelix.piaoquanvideoplus.api.RequestService
import com.cytelix.piaoquanvideoplus.base.BaseActivity
import com.cytelix.piaoquanvideoplus.bean.VideoBean
import com.cytelix.piaoquanvideoplus.common.BizTypeAndObjectType
import com.cytelix.piaoquanvideoplus.common.bizTypeAndObjectTypeReport
import com.cytelix.piaoquanvideoplus.common.videoViewReport
import com.cytelix.piaoquanvideoplus.http.BaseResponseSubscriber
import com.cytelix.piaoquanvideoplus.http.RxManager
import com.cytelix.piaoquanvideoplus.imageloader.ImageLoader
import com.cytelix.piaoquanvideoplus.util.NetworkUtil
import com.cytelix.piaoquanvideoplus.util.ToastUtil
import com.cytelix.piaoquanvideoplus.util.Utils
import com.cytelix.piaoquanvideoplus.util.getDp
import com.cytelix.piaoquanvideoplus.util.loadMoreEndAuto
import com.cytelix.piaoquanvideoplus.util.layoutmanager.StaggeredRecommendLayoutManager
import com.cytelix.piaoquanvideoplus.videocreate.bean.VideoPublishParams
import com.cytelix.piaoquanvideoplus.videocreate.bean.buildReProduceParamsFromVideo
import com.cytelix.piaoquanvideoplus.videocreate.bean.getReEntranceExtParams
import com.cytelix.piaoquanvideoplus.videocreate.draft.ListUserDraftBoxItem
import com.cytelix.piaoquanvideoplus.view.CustomLoadMoreView
import com.cytelix.piaoquanvideoplus.view.PQStatusView
import com.cytelix.piaoquanvideoplus.view.textview.ExpandableTextView
import com.cytelix.piaoquanvideoplus.view.widget.rclayout.RCRelativeLayout

/**
 * Acts as its own click listener, routing by view id in onClick, and as the adapter's load-more
 * listener, where onLoadMore requests the next page.
 */
class VideoCreateCaseActivity : BaseActivity(), View.OnClickListener, OnLoadMoreListener {

    companion object {
        /**
         * One RxManager is shared by every id-based launch. It is reset on each launch before the
         * new lookup is added, and again once that lookup finishes.
         */
        val rxManager by lazy { RxManager() }

        /**
         * Looks up the video by id before opening this page. A null response does nothing,
         * statuses 2, 3 and 6 end with a toast and no navigation, and a request error shows that
         * same toast.
         */
        fun launchActivity(
            context: Context,
            videoId: Int
        ) {
            rxManager.reset()
            rxManager.add(
                RequestService.getInstance().getVideoDetail(videoId)
                    .subscribe(object : BaseResponseSubscriber<VideoBean>() {
                        override fun responseOnNext(t: VideoBean?) {
                            t?.apply {
                                if (status == 2 || status == 3 || status == 6) {
                                    ToastUtil.showToast("同款来源已失效")
                                } else {
                                    val intent = Intent(context, VideoCreateCaseActivity::class.java)
                                    intent.putExtra("videoBean", t)
                                    // This pageSource differs from the one used by the bean
                                    // launcher. onCreate stores it in mPageSource, and goDetail
                                    // turns the child value into source 11 and any other value
                                    // into 12.
                                    intent.putExtra("pageSource", "speedApp-reproduceCollection_father")
                                    context.startActivity(intent)
                                }
                            }
                        }

                        override fun requestComplete() {
                            super.requestComplete()
                            rxManager.reset()
                        }

                        override fun responseOnError(message: String) {
                            super.responseOnError(message)
                            ToastUtil.showToast("同款来源已失效")
                        }
                    })
            )
        }

        /**
         * Needs a connection and only toasts when offline. Example: reproduceCount 3 and
         * isToCreate false opens this page. A reproduceCount of 0 or null, or isToCreate true,
         * goes straight to goCreateFromVideo.
         */
        fun launchActivity(
            context: Context,
            videoBean: VideoBean,
            isToCreate: Boolean = false
        ) {
            if (!NetworkUtil.isConnected(context)) {
                ToastUtil.showToast("请连接网络")
                return
            }
            if ((videoBean.produceProjectDataV2?.reProduceCount ?: 0) >= 1 && !isToCreate) {
                val intent = Intent(context, VideoCreateCaseActivity::class.java)
                intent.putExtra("videoBean", videoBean)
                intent.putExtra("pageSource", "speedApp-reproduceCollection_child")
                context.startActivity(intent)
            } else {
                // A fresh RxManager is created for this one request, so it is not reset by this
                // activity's refreshes or by the companion lookup.
                goCreateFromVideo(context, videoBean, RxManager())
            }
        }

        /**
         * Each null level shows its own toast, from the bean down to the project id. The elvis
         * branches fire only on null receivers because apply returns its non-null receiver. On
         * success the copied draft's id and title, each defaulting to an empty string, open
         * VideoCreateActivity with reproduce params built from the original bean. A null draft
         * item does nothing, and an error toasts the server message.
         */
        fun goCreateFromVideo(context: Context, videoBean: VideoBean?, rxManager: RxManager) {
            videoBean?.apply {
                produceProjectDataV2?.apply {
                    val projectID = projectId
                    if (projectID != null) {
                        rxManager.add(
                            DraftService.getInstance().copyFromProject(
                                projectID,
                                "",
                                3
                            ).subscribe(object : BaseResponseSubscriber<ListUserDraftBoxItem>() {
                                override fun responseOnNext(t: ListUserDraftBoxItem?) {
                                    t?.run {
                                        VideoCreateActivity.launchActivity(
                                            context,
                                            draftboxId ?: "",
                                            dataVersionCode,
                                            false,
                                            title ?: "",
                                            buildReProduceParamsFromVideo(
                                                videoBean
                                            ),
                                            VideoPublishParams(
                                                VideoPublishParams.Entrance.Reproduction
                                            )
                                        )
                                    }
                                }

                                override fun responseOnError(message: String) {
                                    super.responseOnError(message)
                                    ToastUtil.showToast(message)
                                }
                            })
                        )
                    } else {
                        ToastUtil.showToast("projectID 为空")
                    }
                } ?: ToastUtil.showToast("模版创作信息为空")
            } ?: ToastUtil.showToast("视频信息为空")
        }
    }

    /**
     * Source video from the intent. When it is null the header stays unbound, the list is
     * requested with an empty project id, and goDetail returns before launching.
     */
    private var mVideoBean: VideoBean? = null
    /**
     * Becomes true on the first successful list response and is never reset. The network-change
     * callback reloads only while it is still false.
     */
    var mPageInitRequested = false
    lateinit var mLayoutManager: StaggeredRecommendLayoutManager
    lateinit var mCaseVideoListAdapter: UserMainPageAdapter
    /**
     * Read from the intent in onCreate. It is copied onto every reported video and chooses the
     * source code passed to the detail page.
     */
    var mPageSource = "speedApp-reproduceCollection_child"

    /**
     * Holds 1 or 2 and is flipped by the sort button. It is sent with each list request, passed to
     * the detail page, and decides which sort button setSortView styles as highlighted.
     */
    private var mSortType = 1

    /**
     * The next page to request. A refresh resets it to 1 and then increments it even when the page
     * is empty; load-more increments it only when data arrives. Example: a refresh leaves 2, and
     * one non-empty load-more leaves 3.
     */
    var mPageNum = 1

    private var mPageSize = 10
    /**
     * Pending exposure reports. detectVideoVisible callbacks fill it; a scroll reaching idle or
     * reportCurrentVideoView drains it.
     */
    var mToBeReportBrowseIds: MutableList<VideoBean> = mutableListOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        mVideoBean = intent.getParcelableExtra("videoBean")
        mPageSource = intent.getStringExtra("pageSource") ?: "speedApp-reproduceCollection_child"

        // The header and its own view report are produced only when a source video was passed.
        mVideoBean?.apply {
            ImageLoader.getInstance().displayRoundImage(coverImg?.coverImgPath, findViewById(R.id.case_video_cover_image), 5f.getDp())
            ImageLoader.getInstance().displayImage(user?.avatarUrl, findViewById(R.id.case_video_avatar_image))
            findViewById<TextView>(R.id.case_video_title_text).text = title
            findViewById<TextView>(R.id.case_video_nick_text).text = user?.nickName
            if (!descr.isNullOrBlank()) {
                findViewById<LinearLayout>(R.id.case_video_desc_container).visibility = View.VISIBLE
                findViewById<ExpandableTextView>(R.id.create_video_desc_text).text = descr
            }

            // The touch listener below returns this detector's result, so a confirmed single tap
            // on the description toggles it between expanded and collapsed.
            val mTitleDetector =
                GestureDetector(this@VideoCreateCaseActivity, object : GestureDetector.SimpleOnGestureListener() {
                    override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
                        findViewById<ExpandableTextView>(R.id.create_video_desc_text).toggle()
                        return super.onSingleTapConfirmed(e)
                    }
                })


            // A missing project or null count shows 0 in both labels.
            findViewById<TextView>(R.id.case_video_count_text).text =
                "${produceProjectDataV2?.reProduceCount ?: 0}"
            findViewById<TextView>(R.id.all_video_text).text =
                "做同款（${produceProjectDataV2?.reProduceCount ?: 0}）"
            // 描述文字的触摸事件交给手势识别，单击时展开/收起
            findViewById<ExpandableTextView>(R.id.create_video_desc_text).setOnTouchListener(
                View.OnTouchListener { _, event ->
                    mTitleDetector.onTouchEvent(event)
                }
            )

            // The page source must be set before videoViewReport so the header video's report
            // carries it.
            belongPageSource = mPageSource
            videoViewReport(this)

        }

        // Starts empty. Only clicks on items of view type 2018, the ones treated as VideoBean,
        // open the detail page.
        mCaseVideoListAdapter = UserMainPageAdapter(mutableListOf(), false)
        mCaseVideoListAdapter.loadMoreModule.setOnLoadMoreListener(this)
        mCaseVideoListAdapter.loadMoreModule.loadMoreView = CustomLoadMoreView()
        mCaseVideoListAdapter.setOnItemClickListener { adapter, view, position ->
            if (adapter.getItemViewType(position) == 2018) {
                goDetail(adapter.data[position] as VideoBean)
            }
        }
        // Two vertical columns; the same manager drives all visibility lookups through Utils.
        mLayoutManager = StaggeredRecommendLayoutManager(2, StaggeredGridLayoutManager.VERTICAL)

        findViewById<RecyclerView>(R.id.case_recycler_view).apply {
            layoutManager = mLayoutManager
            addItemDecoration(StaggeredGridBorderExpandDecoration(4.5f.getDp().toInt(), 1))
            adapter = mCaseVideoListAdapter
            addOnScrollListener(mOnScrollListener)
        }

        // The loading view and spinner stay up until a response arrives, either through
        // requestData's hide or through updateRefreshStatus.
        findViewById<PQStatusView>(R.id.case_status_view).showLoading(true, false)
        findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).isRefreshing = true
        findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).setOnRefreshListener {
            requestData()
        }
        // Reloads only when connected and no page has loaded yet, so network changes after a
        // successful load are ignored.
        findViewById<PQStatusView>(R.id.case_status_view).setNetWordChangedCallback {
            if (NetworkUtil.isConnected(this@VideoCreateCaseActivity) && !mPageInitRequested) {
                findViewById<PQStatusView>(R.id.case_status_view).showLoading(true, false)
                requestData()
            }
        }

        // Collapsing or expanding the header moves list items on screen, so every offset change
        // runs the visibility check and flushes the results right away.
        findViewById<AppBarLayout>(R.id.my_video_app_bar_layout).addOnOffsetChangedListener(
            object :
                AppBarLayout.OnOffsetChangedListener {
                override fun onOffsetChanged(appBarLayout: AppBarLayout, verticalOffset: Int) {
                    reportCurrentVideoView()
                }

            }
        )
    }

    override fun onLoadMore() {
        requestData(false)
    }

    /**
     * onScrolled only queues newly visible items. Reports go out when scrolling reaches idle, from
     * a copy taken before the queue is cleared.
     */
    private val mOnScrollListener = object : RecyclerView.OnScrollListener() {

        var firstVisibleItem: Int = 0
        var lastVisibleItem: Int = 0
        var firstCompleteVisibleItemPosition = 0
        var lastCompleteVisibleItemPosition = 0
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            super.onScrollStateChanged(recyclerView, newState)

            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                val reportDataList = mutableListOf<VideoBean>()
                reportDataList.addAll(mToBeReportBrowseIds)
                mToBeReportBrowseIds.clear()
                reportDataList.forEach {
                    it.belongPageSource = mPageSource
                    videoViewReport(it)
                }
            }
        }

        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            firstVisibleItem = Utils.findFirstVisibleItemPosition(mLayoutManager)
            lastVisibleItem = Utils.findLastVisibleItemPosition(mLayoutManager)
            firstCompleteVisibleItemPosition = Utils.findFirstCompletelyVisibleItemPosition(mLayoutManager)
            lastCompleteVisibleItemPosition = Utils.findLastCompletelyVisibleItemPosition(mLayoutManager)

            // Requires lastVisibleItem above 0, so a layout showing only position 0 (first 0, last
            // 0) is not checked here.
            if (firstVisibleItem >= 0
                && lastVisibleItem > 0
                && firstVisibleItem <= lastVisibleItem
            ) {
                for (i in firstVisibleItem..lastVisibleItem) {
                    // Positions past the data, such as the load-more footer, stop the scan.
                    if (i >= mCaseVideoListAdapter.data.size) {
                        break
                    }
                    val item = mCaseVideoListAdapter.getItem(i)
                    if (mCaseVideoListAdapter.getItemViewType(i) == 2018
                        && item is VideoBean
                        && !item.hasStaggeredView
                    ) {
                        // firstVisibleItem is passed so detectVideoVisible can turn adapter
                        // position i into the child index i - firstVisibleItem.
                        detectVideoVisible(0.3f,
                            i,
                            firstVisibleItem
                        ) {
                            mToBeReportBrowseIds.add(item)
                            item.hasStaggeredView = true
                        }
                    }
                }
            }
        }
    }


    /**
     * A refresh (the default, also used by the sort toggle) restarts at page 1 and resets
     * mRxManager before adding the new call. A null body counts as an empty list. A refresh
     * replaces the list and enables load-more only when rows came back. Load-more appends and
     * completes, or ends the list through loadMoreEndAuto on an empty page. Errors go to
     * updateRefreshStatus.
     */
    private fun requestData(refresh: Boolean = true) {
        if (refresh) {
            mPageNum = 1
            mRxManager.reset()
        }
        val mCallBack = object : BaseResponseSubscriber<List<VideoBean>>() {
            override fun responseOnNext(t: List<VideoBean>?) {
                val data = t ?: ArrayList()

                mPageInitRequested = true
                findViewById<PQStatusView>(R.id.case_status_view).hide()
                if (refresh) {
                    mCaseVideoListAdapter.setNewInstance(data.toMutableList())
                    mCaseVideoListAdapter.loadMoreModule.isEnableLoadMore = data.isNotEmpty()
                    mPageNum++

                    findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).isRefreshing =
                        false
                    // The 500 ms delay gives the RecyclerView time to lay out the new rows before
                    // their positions are measured for reporting.
                    findViewById<RecyclerView>(R.id.case_recycler_view).postDelayed(
                        {
                            reportCurrentVideoView()
                        }, 500
                    )

                } else {
                    if (data.isNotEmpty()) {
                        mCaseVideoListAdapter.addData(data)
                        mCaseVideoListAdapter.loadMoreModule.loadMoreComplete()
                        mPageNum++
                    } else {
                        mCaseVideoListAdapter.loadMoreEndAuto()
                    }
                }
            }

            override fun requestComplete() {
                super.requestComplete()
            }

            override fun responseOnError(message: String) {
                super.responseOnError(message)
                updateRefreshStatus(refresh)
            }

        }

        // Without a source project the request is sent with an empty project id.
        mRxManager.add(
            CreateService.getInstance().listReproduceVideo(
                mVideoBean?.produceProjectDataV2?.projectId ?: "",
                mPageNum,
                mPageSize,
                mSortType
            ).subscribe(mCallBack)
        )

    }

    /**
     * On a refresh failure while the spinner is showing, only the spinner is stopped. Otherwise,
     * including a refresh with no spinner, the load-more state is completed so another load can be
     * tried.
     */
    internal fun updateRefreshStatus(refresh: Boolean) {
        if (refresh) {
            if (findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).isRefreshing) {
                findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).isRefreshing = false
                return
            }
        }
        mCaseVideoListAdapter.loadMoreModule.loadMoreComplete()
    }


    override fun onClick(v: View) {
        when (v.id) {
            R.id.case_go_create_layout -> {
                bizTypeAndObjectTypeReport(
                    BizTypeAndObjectType(
                        "speedApp_clickReproduceButton_collection",
                        "buttonClick"
                    ), getReEntranceExtParams(mVideoBean), mPageSource
                )
                // The copy request goes on this activity's mRxManager, the same manager a later
                // refresh resets.
                goCreateFromVideo(this, mVideoBean, mRxManager)
            }
            R.id.back_image_view -> finish()
            R.id.case_sort_layout -> {
                // Flips 1 and 2. setSortView restyles the buttons, then requestData refreshes from
                // page 1 with the new order.
                when (mSortType) {
                    1 -> {
                        mSortType = 2
                    }
                    2 -> mSortType = 1
                }
                setSortView()
                requestData()
            }
            R.id.case_video_author_layout -> {
                UserMainPageActivity.launchActivity(
                    this@VideoCreateCaseActivity,
                    mVideoBean?.user?.uid ?: 0
                )
            }
            R.id.case_video_cover_container -> {
                mVideoBean?.apply {
                    goDetail(this)
                }
            }
        }
    }

    /**
     * Builds the detail page's list with the source video first, followed by every type-2018
     * adapter item in list order. Example: a source video and 5 listed videos give 6 entries, with
     * the clicked bean passed separately. mPageNum and mSortType are passed along. Without a
     * project id nothing is launched or reported. The click report is sent after the launch and
     * includes the clicked video's id.
     */
    private fun goDetail(curVideoBean: VideoBean) {
        val videoList = mutableListOf<VideoBean>()
        mVideoBean?.apply {
            videoList.add(this)
        }
        mCaseVideoListAdapter.data.forEach {
            if (it.itemType == 2018) {
                videoList.add(it as VideoBean)
            }
        }

        val projectId = mVideoBean?.produceProjectDataV2?.projectId ?: return
        val sourceFrom = if (mPageSource == "speedApp-reproduceCollection_child") {
            11
        } else {
            12
        }
        VideoDetailActivity.launchVideoDetailFromCreateCase(
            this,
            ArrayList(videoList),
            curVideoBean,
            mPageNum,
            mSortType,
            projectId,
            sourceFrom
        )

        bizTypeAndObjectTypeReport(
            BizTypeAndObjectType("speedApp_clickReproduceCollectionVideo", "buttonClick"),
            getReEntranceExtParams(mVideoBean, curVideoBean.id), mPageSource
        )
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_video_create_case
    }

    /**
     * Sort 1 gives sort_hot the c333333 background with white text and sort_new page_black with
     * c666666; sort 2 swaps the two styles.
     */
    private fun setSortView() {
        if (mSortType == 1) {
            findViewById<RCRelativeLayout>(R.id.sort_new).setBackgroundColor(
                ContextCompat.getColor(
                    this,
                    R.color.page_black
                )
            )
            findViewById<TextView>(R.id.sort_new_text).setTextColor(
                ContextCompat.getColor(
                    this,
                    R.color.c666666
                )
            )
            findViewById<RCRelativeLayout>(R.id.sort_hot).setBackgroundColor(
                ContextCompat.getColor(
                    this,
                    R.color.c333333
                )
            )
            findViewById<TextView>(R.id.sort_hot_text).setTextColor(
                ContextCompat.getColor(
                    this,
                    R.color.white
                )
            )
        } else {
            findViewById<RCRelativeLayout>(R.id.sort_hot).setBackgroundColor(
                ContextCompat.getColor(
                    this,
                    R.color.page_black
                )
            )
            findViewById<TextView>(R.id.sort_hot_text).setTextColor(
                ContextCompat.getColor(
                    this,
                    R.color.c666666
                )
            )
            findViewById<RCRelativeLayout>(R.id.sort_new).setBackgroundColor(
                ContextCompat.getColor(
                    this,
                    R.color.c333333
                )
            )
            findViewById<TextView>(R.id.sort_new_text).setTextColor(
                ContextCompat.getColor(
                    this,
                    R.color.white
                )
            )
        }
    }

    /**
     * Runs the same scan as onScrolled, then flushes the queue at once instead of waiting for
     * scroll idle. It is used after header offset changes and 500 ms after a refresh.
     */
    internal fun reportCurrentVideoView() {
        val firstVisibleItem = Utils.findFirstVisibleItemPosition(mLayoutManager)
        val lastVisibleItem = Utils.findLastVisibleItemPosition(mLayoutManager)
        if (firstVisibleItem >= 0
            && lastVisibleItem > 0
            && firstVisibleItem <= lastVisibleItem
        ) {
            for (i in firstVisibleItem..lastVisibleItem) {
                if (i >= mCaseVideoListAdapter.data.size) {
                    break
                }
                val item = mCaseVideoListAdapter.getItem(i)
                if (mCaseVideoListAdapter.getItemViewType(i) == 2018
                    && item is VideoBean
                    && !item.hasStaggeredView
                ) {
                    detectVideoVisible(0.3f, i, firstVisibleItem) {
                        mToBeReportBrowseIds.add(item)
                        item.hasStaggeredView = true
                    }
                }
            }
        }
        if (mToBeReportBrowseIds.isNotEmpty()) {
            val reportDataList = mutableListOf<VideoBean>()
            reportDataList.addAll(mToBeReportBrowseIds)
            mToBeReportBrowseIds.clear()
            reportDataList.forEach {
                it.belongPageSource = mPageSource
                videoViewReport(it)
            }
        }
    }


    /**
     * Finds the item's view through getChildAt(position - firstVisibleItem) and does nothing if
     * there is no such child. Visibility is measured in screen coordinates against a band from the
     * bottom of back_image_view to the bottom of screen_bottom_view.
     */
    internal fun detectVideoVisible(
        videoVisiblePercent: Float,
        position: Int,
        firstVisibleItem: Int = 0,
        callback: () -> Unit
    ) {
        val holder = findViewById<RecyclerView>(R.id.case_recycler_view).layoutManager?.getChildAt(
            position - firstVisibleItem
        )
        if (holder != null) {

            val location = IntArray(2)
            holder.getLocationOnScreen(location)
            val viewTop = location[1]
            val viewBottom = location[1] + holder.height


            val topLoc = IntArray(2)
            findViewById<View>(R.id.screen_bottom_view).getLocationOnScreen(topLoc)

            val backT = IntArray(2)
            findViewById<ImageView>(R.id.back_image_view).getLocationOnScreen(backT)

            // The band's top edge is the bottom of the back button, so items under the top bar
            // count as hidden.
            val controlTop = backT[1]
            val controlBottom = controlTop + findViewById<ImageView>(R.id.back_image_view).height


            val screenTop = topLoc[1]
            val screenBottom = screenTop + findViewById<View>(R.id.screen_bottom_view).height

            // Example: an item 400 px tall with its top 250 px above controlBottom shows 150 px,
            // and 150/400 = 0.375 passes a 0.3 threshold.
            if (viewBottom < controlBottom || viewTop > screenBottom) {
                // 不在可见范围内
            } else if (viewTop > controlBottom && viewBottom < screenBottom) {
                // item 全部在可见范围内
                callback.invoke()
            } else if (viewBottom > controlBottom && viewTop < controlBottom) {
                // 下部分在可见范围内，可见比例达到阈值时回调
                if ((viewBottom - controlBottom) / (holder.height * 1.0f) >= videoVisiblePercent) {
                    callback.invoke()
                }
            } else if (viewTop > controlBottom && viewBottom > screenBottom) {
                // 上部分在可见范围内，可见比例达到阈值时回调
                if ((screenBottom - viewTop) / (holder.height * 1.0f) >= videoVisiblePercent) {
                    // Example: screenBottom 1900, viewTop 1800 and height 400 give 100/400 = 0.25,
                    // below 0.3, so the item is not queued yet.
                    callback.invoke()
                }
            }
        }
    }

}

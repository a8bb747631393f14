/*
 * Shows one category's videos as a paged, pull-to-refresh list, tagging each loaded item with the
 * reply's extData and this fragment's category id. Data comes in through three request paths that
 * share mPageNum: lazyLoadData appends the first page, onLoadMoreRequested appends later pages,
 * and onRefresh swaps in page 1. onRefresh also bumps mListGeneration, so a load-more reply from
 * before that swap is ignored. A scroll listener releases the playing video once it leaves the
 * visible range, and when scrolling stops it reports browsed items, but only while this category
 * is the host's current page. EventBus subscribers, registered for the lifetime of the view,
 * update favorite, follow and share fields of matching rows in place.
 */
package com.melrevo.qingquvideo.ui.main.home

import android.content.Context
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.chad.library.adapter.base.entity.MultiItemEntity
import com.google.gson.Gson
import com.shuyu.gsyvideoplayer.GSYVideoManager
import com.shuyu.gsyvideoplayer.utils.Debuger
import com.melrevo.base.util.PUtil
import com.melrevo.base.util.Utils
import com.melrevo.base.view.swipetoload.OnRefreshListener
import com.melrevo.base.view.swipetoload.SwipeToLoadLayout
import com.melrevo.qingquvideo.R
import com.melrevo.qingquvideo.api.RequestService
import com.melrevo.qingquvideo.base.BaseFragment
import com.melrevo.qingquvideo.bean.BrowsedVideoId
import com.melrevo.qingquvideo.bean.ExtData
import com.melrevo.qingquvideo.bean.VideoBean
import com.melrevo.qingquvideo.bean.VideoCategoryBean
import com.melrevo.qingquvideo.common.detectListVisibleVideoItems
import com.melrevo.qingquvideo.common.detectWhenScrolling
import com.melrevo.qingquvideo.common.reportBrowsedVideo
import com.melrevo.qingquvideo.event.user.FollowUserEvent
import com.melrevo.qingquvideo.event.user.VideoShareMomentsEvent
import com.melrevo.qingquvideo.event.user.VideoShareWechatEvent
import com.melrevo.qingquvideo.event.video.VideoFavoriteEvent
import com.melrevo.qingquvideo.http.BaseResponseSubscriber
import com.melrevo.qingquvideo.ui.MainActivity
import com.melrevo.qingquvideo.ui.main.home.adapter.VIDEO_LIST_ITEM_VIDEO
import com.melrevo.qingquvideo.ui.main.home.adapter.VideoListAdapter
import com.melrevo.qingquvideo.util.loadMoreEndAuto

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

/**
 * 分类视频列表
 */
class VideoListFragment : BaseFragment(), BaseQuickAdapter.RequestLoadMoreListener,
    OnRefreshListener {

    /**
     * False until initRecyclerView has run once. On later runs the adapter is rebuilt over the old
     * adapter's data, and a visibility check is scheduled.
     */
    private var initList = false
    /**
     * Outer category id sent in the filter JSON. It is also compared with the host's current page
     * to decide whether browsing is reported.
     */
    private var mCategoryId = 0
    private lateinit var mRecyclerView: RecyclerView
    private lateinit var mSwipeToLoadLayout: SwipeToLoadLayout
    private lateinit var mEmptyImageView: ImageView
    private lateinit var mEmptyTextView: TextView
    private lateinit var mLayoutManager: RecyclerView.LayoutManager
    private lateinit var mVideoListAdapter: BaseQuickAdapter<MultiItemEntity, BaseViewHolder>
    /**
     * Latest RecyclerView scroll state. onScrolled does its work only while this is not
     * SCROLL_STATE_IDLE.
     */
    var scrollStatus = 0
    /**
     * The next page to request, 1-based. It advances only after a non-empty page arrives, and a
     * refresh that returns items sets it back. After a successful refresh it is 2.
     */
    var mPageNum = 1
    // Bumped whenever a refresh replaces the list, so load-more replies requested before it are dropped.
    private var mListGeneration = 0
    /**
     * Read from the "videoCategory" argument in onCreate. Its categoryId becomes the child level
     * of the filter JSON.
     */
    private lateinit var mVideoCategoryBean: VideoCategoryBean
    /**
     * extData from the latest successful reply on any request path. Its abInfoData is passed along
     * with every browse report.
     */
    private var mExtData: ExtData? = null
    /**
     * One shared list passed to both the scroll-time detection helper and the reporting helpers,
     * so they all work on the same pending ids.
     */
    private var toBeReportBrowseIds: MutableList<BrowsedVideoId> = mutableListOf()
    override fun getLayoutId(): Int {
        return R.layout.layout_fragment_video_list
    }

    /**
     * Registering here and unregistering in onDestroyView ties event delivery to the view's
     * lifetime. Each new view registers once, and the subscribers can rely on mVideoListAdapter
     * already being built.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        EventBus.getDefault().register(this)
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        EventBus.getDefault().unregister(this)
        Debuger.printfError("onDestroyView , tagName = ${mVideoCategoryBean.categoryName}")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both arguments must have been set through newInstance under these exact keys. Otherwise
        // lateinit fields such as mVideoCategoryBean stay unset.
        mVideoCategoryBean = arguments.getParcelable("videoCategory")
        mCategoryId = arguments.getInt("categoryId")
    }

    /**
     * Finds the list and refresh views, builds the adapter, then attaches the scroll listener and
     * sets this fragment as the refresh listener.
     */
    override fun pageInit() {
        super.pageInit()
        Debuger.printfError("VideoListFragment , onCreateView from LayoutInflater,tagName = ${mVideoCategoryBean.categoryName} , mCategoryId = ${mCategoryId}, fragment = $this")
        mRecyclerView = mRootView!!.findViewById(com.melrevo.player.R.id.swipe_target) as RecyclerView
        mSwipeToLoadLayout = mRootView!!.findViewById(R.id.refresh) as SwipeToLoadLayout
        PUtil.disableRecyclerViewChangeAnimations(mRecyclerView)
        initRecyclerView()
        mRecyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            internal var lastVisibleItem: Int = 0
            internal var firstVisibleItem: Int = 0

            override fun onScrollStateChanged(recyclerView: RecyclerView?, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                scrollStatus = newState
                // When scrolling stops, pending browsed ids are reported first, and then the
                // now-visible items are detected. Both steps are gated by enableReport, so a
                // fragment that is not the selected page reports nothing.
                if (scrollStatus == RecyclerView.SCROLL_STATE_IDLE) {
                    val enableReport = enableReport()
                    Log.e("enableReport", enableReport.toString())
                    if (enableReport) {
                        reportBrowsedVideo(
                            activity, toBeReportBrowseIds,
                            "pqvideoApp-category", mExtData?.abInfoData, mCategoryId
                        )
                    }
                    detectListVisibleVideoItems(
                        mRecyclerView,
                        mLayoutManager,
                        mVideoListAdapter,
                        toBeReportBrowseIds,
                        activity,
                        "pqvideoApp-category", enableReport(), mExtData?.abInfoData, mCategoryId
                    )
                }
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // Skipped in full-screen playback and once the list is idle, so neither a release
                // nor a scroll-time detection happens outside active scrolling.
                if (!GSYVideoManager.isFullState(activity) &&
                    scrollStatus != RecyclerView.SCROLL_STATE_IDLE
                ) {
                    firstVisibleItem = Utils.findFirstVisibleItemPosition(mLayoutManager)
                    lastVisibleItem =
                        Utils.findLastVisibleItemPosition(mLayoutManager)
                    // initRecyclerView always installs a LinearLayoutManager, so this branch runs
                    // whenever the outer condition passes.
                    if (mLayoutManager is LinearLayoutManager) {
                        //大于0说明有播放,//对应的播放列表TAG
                        if (GSYVideoManager.instance().playPosition >= 0 && GSYVideoManager.instance().playTag == "play_tag") {
                            //当前播放的位置
                            val position = GSYVideoManager.instance().playPosition
                            //播放的位置在可视区域以外
                            if (position < firstVisibleItem || position > lastVisibleItem) {
                                //隐藏视频，并释放
                                if (!GSYVideoManager.isFullState(activity)) {
                                    GSYVideoManager.releaseAllVideos()
                                }
                            }
                        }
                    }

                    detectWhenScrolling(
                        mRecyclerView,
                        mLayoutManager,
                        mVideoListAdapter,
                        toBeReportBrowseIds
                    )

                }
            }

        })
        mSwipeToLoadLayout.setOnRefreshListener(this)

    }

    /**
     * Safe to call again. The existing data carries over into the new adapter, and only the
     * decoration at index 0 is removed before rebinding.
     */
    private fun initRecyclerView() {
        val oldData: MutableList<MultiItemEntity> =
            if (initList) mVideoListAdapter.data else mutableListOf()
        if (mRecyclerView.itemDecorationCount > 0 && mRecyclerView.getItemDecorationAt(0) != null)
            mRecyclerView.removeItemDecoration(mRecyclerView.getItemDecorationAt(0))
        mVideoListAdapter = VideoListAdapter(oldData, activity, "pqvideoApp-category")
        mLayoutManager = LinearLayoutManager(
            activity, LinearLayoutManager.VERTICAL,
            false
        )
        mRecyclerView.layoutManager = mLayoutManager
        mVideoListAdapter.bindToRecyclerView(mRecyclerView)
        mVideoListAdapter.setEmptyView(R.layout.layout_list_empty_video)
        // The empty view gets a placeholder image first. lazyLoadData switches the image and shows
        // the text only when the first page comes back empty.
        mEmptyImageView = mVideoListAdapter.emptyView.findViewById(R.id.empty_image_icon) as ImageView
        mEmptyTextView = mVideoListAdapter.emptyView.findViewById(R.id.empty_text) as TextView
        // 空view先占位用
        mEmptyImageView.setImageResource(R.mipmap.pic_font)
        mVideoListAdapter.setOnLoadMoreListener(this, mRecyclerView)
        if (initList) {
            // Waits 300 ms so rows are laid out before visible items are measured. The same delay
            // is used after the first load and after a refresh.
            mRecyclerView.postDelayed(object : Runnable {
                override fun run() {
                    detectListVisibleVideoItems(
                        mRecyclerView,
                        mLayoutManager,
                        mVideoListAdapter,
                        toBeReportBrowseIds,
                        activity,
                        "pqvideoApp-category", enableReport(), mExtData?.abInfoData, mCategoryId
                    )
                }

            }, 300)
        }
        initList = true
    }

    /**
     * Requests page mPageNum and appends it. The generation captured here makes both the reply and
     * the error path no-ops once a refresh has replaced the list.
     */
    override fun onLoadMoreRequested() {
        val generation = mListGeneration
        mRxManager.add(
            RequestService.getInstance()
                .getCategoryVideoList(buildCategoryFilterParams(), mPageNum, 20)
                .subscribe(object : BaseResponseSubscriber<List<VideoBean>>() {
                    // Left empty. All reply handling is in the two-argument overload below.
                    override fun responseOnNext(t: List<VideoBean>?) {
                    }

                    override fun responseOnNext(t: List<VideoBean>?, extData: ExtData?) {
                        super.responseOnNext(t, extData)
                        // Example: a load-more captures generation 0 and a refresh then bumps it
                        // to 1 and sets mPageNum to 2. The late page-3 reply is dropped, so it
                        // does not append stale rows or push mPageNum to 3.
                        if (generation != mListGeneration) return
                        mExtData = extData
                        Log.e("zhangsan", Gson().toJson(extData))
                        // A non-empty page is tagged, appended and advances mPageNum by one. An
                        // empty or null page leaves mPageNum unchanged and ends paging through
                        // loadMoreEndAuto.
                        if (Utils.listNotEmpty(t)) {
                            t?.forEach {
                                it.extData = extData//extData为item数据共享
                                it.pageCategoryId = mCategoryId
                            }
                            mVideoListAdapter.addData(t!!)
                            mPageNum++
                            mVideoListAdapter.loadMoreComplete()
                            mRecyclerView.stopScroll()
                        } else {
                            mVideoListAdapter.loadMoreEndAuto()
                        }

                    }

                    override fun responseOnError(message: String?) {
                        super.responseOnError(message)
                        if (generation != mListGeneration) return
                        Toast.makeText(activity as Context, message ?: "", Toast.LENGTH_SHORT).show()
                        // mPageNum was not advanced, so the adapter's retry asks for the same page
                        // again.
                        mVideoListAdapter.loadMoreFail()
                    }
                })
        )
    }

    /**
     * First fetch. It uses mPageNum, which is 1 until a page arrives, and appends rather than
     * replaces. A later successful page moves mPageNum to 2.
     */
    override fun lazyLoadData() {
        Debuger.printfError("lazyLoad , $this")
        mRxManager.add(
            RequestService.getInstance()
                .getCategoryVideoList(buildCategoryFilterParams(), mPageNum, 20)
                .subscribe(object : BaseResponseSubscriber<List<VideoBean>>() {
                    override fun responseOnNext(t: List<VideoBean>?) {
                    }

                    override fun responseOnNext(t: List<VideoBean>?, extData: ExtData?) {
                        super.responseOnNext(t, extData)
                        mExtData = extData

                        Log.e("zhangsan", Gson().toJson(extData))
                        // On an empty first page the placeholder image is swapped and the empty
                        // text is shown. mPageNum stays unchanged.
                        if (Utils.listNotEmpty(t)) {
                            t?.forEach {
                                it.extData = extData//extData为item数据共享
                                it.pageCategoryId = mCategoryId
                            }
                            mVideoListAdapter.addData(t!!)
                            mPageNum++
                            mRecyclerView.postDelayed(object : Runnable {
                                override fun run() {
                                    detectListVisibleVideoItems(
                                        mRecyclerView,
                                        mLayoutManager,
                                        mVideoListAdapter,
                                        toBeReportBrowseIds,
                                        activity,
                                        "pqvideoApp-category", enableReport(), mExtData?.abInfoData, mCategoryId
                                    )
                                }

                            }, 300)
                        } else {
                            mEmptyImageView.setImageResource(R.mipmap.pic_video)
                            mEmptyTextView.visibility = View.VISIBLE
                        }
                    }
                })
        )
    }

    /**
     * Returns true for any host other than MainActivity. Under MainActivity it is true only when
     * the current page's category equals mCategoryId. Example: current 5, this fragment 7, so no
     * report.
     */
    private fun enableReport(): Boolean {
        Log.e(
            "enableReport",
            "is MainActivity = ${activity is MainActivity}"
        )
        if (activity is MainActivity) {
            var currentCategoryId = (activity as MainActivity).getCurrentPageCategoryId()
            Log.e(
                "enableReport",
                "currentCategoryId = ${currentCategoryId} , mCategoryId = ${mCategoryId}"

            )
            return currentCategoryId == mCategoryId

        }
        return true
    }

    /**
     * Builds a two-level filter. Example: mCategoryId 3 and bean categoryId 12 give
     * {"categoryId":3,"childCategory":{"categoryId":12}}, because Gson leaves the null innermost
     * child out by default.
     */
    private fun buildCategoryFilterParams(): String {
        Log.e("mCategoryId", "" + mCategoryId)
        val params = CategoryFilterParam(
            mVideoCategoryBean.categoryId,
            null
        )
        val filterParam = CategoryFilterParam(mCategoryId, params)
        return Gson().toJson(filterParam)
    }

    companion object {
        /**
         * Stores the two arguments under the keys that onCreate reads back.
         */
        fun newInstance(categoryId: Int, videoCategoryBean: VideoCategoryBean): VideoListFragment {
            val instance = VideoListFragment()
            val args = Bundle()

            args.putInt("categoryId", categoryId)
            args.putParcelable("videoCategory", videoCategoryBean)
            instance.arguments = args
            return instance
        }
    }

    /**
     * Recursive filter node. A null childCategory ends the chain.
     */
    data class CategoryFilterParam(val categoryId: Int, val childCategory: CategoryFilterParam?)

    /**
     * Always asks for page 1 and releases every player first, so no video keeps playing over rows
     * that may be replaced.
     */
    override fun onRefresh() {
        val refreshPage = 1
        GSYVideoManager.releaseAllVideos()
        mRxManager.add(
            RequestService.getInstance()
                .getCategoryVideoList(buildCategoryFilterParams(), refreshPage, 20)
                .subscribe(object : BaseResponseSubscriber<List<VideoBean>>() {
                    override fun responseOnNext(t: List<VideoBean>?) {

                    }

                    override fun responseOnNext(t: List<VideoBean>?, extData: ExtData?) {
                        super.responseOnNext(t, extData)
                        Log.e("zhangsan", Gson().toJson(extData))
                        mExtData = extData
                        // A non-empty reply replaces the list, sets mPageNum to 2 and bumps the
                        // generation. An empty reply only shows a toast, keeping the list,
                        // mPageNum and the generation as they were.
                        if (Utils.listNotEmpty(t)) {
                            t?.forEach {
                                it.extData = extData
                                it.pageCategoryId = mCategoryId
                            }
                            mVideoListAdapter.setNewData(t!!)
                            mPageNum = refreshPage + 1
                            mListGeneration++
                            mRecyclerView.postDelayed(object : Runnable {
                                override fun run() {
                                    detectListVisibleVideoItems(
                                        mRecyclerView,
                                        mLayoutManager,
                                        mVideoListAdapter,
                                        toBeReportBrowseIds,
                                        activity,
                                        "pqvideoApp-category", enableReport(), mExtData?.abInfoData, mCategoryId
                                    )
                                }

                            }, 300)
                        } else {
                            Toast.makeText(
                                activity as Context, "没有新内容啦! ", Toast.LENGTH_SHORT
                            ).show()
                        }
                        // Cleared on both the non-empty and the empty outcome, and on the error
                        // path too, so the spinner set by tabClick2Refresh always stops.
                        mSwipeToLoadLayout.isRefreshing = false
                    }

                    override fun responseOnError(message: String?) {
                        super.responseOnError(message)
                        mSwipeToLoadLayout.isRefreshing = false
                        Toast.makeText(
                            activity as Context, message ?: "", Toast.LENGTH_SHORT
                        ).show()
                    }
                })
        )
    }

    /**
     * 视频点赞操作 eventBus
     */
    @Subscribe
    fun onFaoviteVideoEvent(favoriteEvent: VideoFavoriteEvent) {
        // Scans every row, casting only video-type rows to VideoBean. Type 1 marks the video
        // favorited and adds 1; any other type clears the mark and subtracts 1. Example:
        // favoriteds 10 becomes 11 for type 1, or 9 otherwise. The payload "normal" asks for a
        // partial rebind of that row.
        var favoriteVideoId = favoriteEvent.videoId
        var data = mVideoListAdapter.data
        data.forEachIndexed { index, multiItemEntity ->
            if (mVideoListAdapter.getItemViewType(index) == VIDEO_LIST_ITEM_VIDEO) {
                var videoBean = multiItemEntity as VideoBean
                if (videoBean.id == favoriteVideoId) {
                    videoBean.favorited = favoriteEvent.type == 1 // 设置当前video为已点赞
                    videoBean.favoriteds =
                            videoBean.favoriteds + if (favoriteEvent.type == 1) 1 else -1
                    // Always true, since initRecyclerView assigns a VideoListAdapter.
                    if (mVideoListAdapter is VideoListAdapter) {
                        Debuger.printfError("update video bean is ${Gson().toJson(videoBean)}")
                        mVideoListAdapter.notifyItemChanged(index, "normal")
                    }


                }
            }
        }
    }

    @Subscribe
    fun onUserFollowEvent(followUserEvent: FollowUserEvent) {
        // Every video row by the same author is updated, not just the first one. Rows with a null
        // user are skipped.
        var followedUid = followUserEvent.userId
        var data = mVideoListAdapter.data
        data.forEachIndexed { index, multiItemEntity ->
            if (mVideoListAdapter.getItemViewType(index) == VIDEO_LIST_ITEM_VIDEO) {
                var videoBean = multiItemEntity as VideoBean
                if (videoBean.user != null && videoBean.user?.uid == followedUid) {
                    videoBean.user?.followed =
                            followUserEvent.type == 1 // 设置当前作者为已关注
                    if (mVideoListAdapter is VideoListAdapter) {
                        mVideoListAdapter.notifyItemChanged(index, "normal")
                    }
                }
            }
        }
    }

    @Subscribe
    fun onVideoShareWechatEvent(videoShareWechatEvent: VideoShareWechatEvent) {
        // Passes the event on to addShareCount, which picks the counter to raise from the event's
        // type.
        var videoId = videoShareWechatEvent.videoId
        addShareCount(videoId, videoShareWechatEvent)
    }

    @Subscribe
    fun onVideoShareMomentsEvent(videoShareMomentsEvent: VideoShareMomentsEvent) {
        var videoId = videoShareMomentsEvent.videoId
        addShareCount(videoId, videoShareMomentsEvent)
    }

    /**
     * Wechat events add 1 to shareCountFriend, and Moments events add 1 to shareCount. A matching
     * row of any other event type gets no increment but is still rebound.
     */
    private fun addShareCount(videoId: Int, event: Any) {
        var data = mVideoListAdapter.data
        data.forEachIndexed { index, multiItemEntity ->
            if (mVideoListAdapter.getItemViewType(index) == VIDEO_LIST_ITEM_VIDEO) {
                var videoBean = multiItemEntity as VideoBean
                if (videoBean.id == videoId) {
                    if (event is VideoShareWechatEvent) {
                        videoBean.shareCountFriend =
                                videoBean.shareCountFriend + 1
                    } else if (event is VideoShareMomentsEvent) {
                        videoBean.shareCount =
                                videoBean.shareCount + 1
                    }
                    if (mVideoListAdapter is VideoListAdapter) {
                        mVideoListAdapter.notifyItemChanged(
                            index,
                            "normal"
                        )
                    }
                }
            }
        }
    }

    /**
     * Resets mRxManager before refreshing, then jumps to the top and shows the spinner, because
     * onRefresh never sets the spinner itself.
     */
    fun tabClick2Refresh() {
        mRxManager.reset()
        mRecyclerView.stopScroll()
        mRecyclerView.scrollToPosition(0)
        mSwipeToLoadLayout.isRefreshing = true
        onRefresh()
    }

    /**
     * Runs visible-item detection on demand, gated by enableReport at the moment of the call.
     */
    fun onPageSelected() {
        detectListVisibleVideoItems(
                mRecyclerView,
                mLayoutManager,
                mVideoListAdapter,
                toBeReportBrowseIds,
                activity,
                "pqvideoApp-category", enableReport(), mExtData?.abInfoData, mCategoryId
        )
    }
}

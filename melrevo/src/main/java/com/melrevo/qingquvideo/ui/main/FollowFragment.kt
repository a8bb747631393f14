/*
 * Shows the logged-in user's feed of videos from followed users, with a horizontal row of
 * followed-user avatars above it. It also provides pull-to-refresh, time-based load-more, a sticky
 * time header, and release of the player when the playing row scrolls away. setPage runs after the
 * views are built and again on every login or logout event. It picks the logged-in or logged-out
 * state and, when logged in, loads the first page with timestamp 0 and the avatars. onRefresh
 * replaces the list, while onLoadMoreRequested appends to it using the last item's lastTimestamp.
 * toBeReportBrowseIds is filled by the detect helpers while the list is viewed and passed to
 * reportBrowsedVideo whenever scrolling settles. EventBus events patch favorite and follow state
 * of rows in place.
 */
package com.melrevo.qingquvideo.ui.main

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.entity.MultiItemEntity
import com.shuyu.gsyvideoplayer.GSYVideoManager
import com.melrevo.base.util.Utils
import com.melrevo.base.view.swipetoload.OnRefreshListener
import com.melrevo.base.view.swipetoload.SwipeRefreshHeaderLayout
import com.melrevo.qingquvideo.R
import com.melrevo.qingquvideo.api.RequestService
import com.melrevo.qingquvideo.base.BaseFragment
import com.melrevo.qingquvideo.bean.BrowsedVideoId
import com.melrevo.qingquvideo.bean.UserIdolVO
import com.melrevo.qingquvideo.bean.VideoBean
import com.melrevo.qingquvideo.bean.VideoListTimeItem
import com.melrevo.qingquvideo.common.detectListVisibleVideoItems
import com.melrevo.qingquvideo.common.detectWhenScrolling
import com.melrevo.qingquvideo.common.isLogin
import com.melrevo.qingquvideo.common.login
import com.melrevo.qingquvideo.common.reportBrowsedVideo
import com.melrevo.qingquvideo.common.wrapperVideoListData
import com.melrevo.qingquvideo.event.user.FollowUserEvent
import com.melrevo.qingquvideo.event.user.LoginEvent
import com.melrevo.qingquvideo.event.user.LogoutEvent
import com.melrevo.qingquvideo.event.video.VideoFavoriteEvent
import com.melrevo.qingquvideo.http.BaseResponseSubscriber
import com.melrevo.qingquvideo.ui.RecommendUserActivity
import com.melrevo.qingquvideo.ui.UserVideoUpdateActivity
import com.melrevo.qingquvideo.ui.main.home.adapter.FollowAvatarListAdapter
import com.melrevo.qingquvideo.ui.main.home.adapter.VIDEO_LIST_ITEM_TIME
import com.melrevo.qingquvideo.ui.main.home.adapter.VIDEO_LIST_ITEM_VIDEO
import com.melrevo.qingquvideo.ui.main.home.adapter.VideoListAdapter
import com.melrevo.qingquvideo.util.loadMoreEndAuto
import com.melrevo.qingquvideo.util.ToastUtil
import com.melrevo.qingquvideo.view.sticky.StickyHeadContainer
import com.melrevo.qingquvideo.view.sticky.StickyItemDecoration

import kotlinx.android.synthetic.main.layout_fragment_follow.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

/**
 * The fragment is its own refresh listener for the pull-down layout and its own load-more listener
 * for the video adapter, so onRefresh and onLoadMoreRequested are the entry points those widgets
 * call.
 */
class FollowFragment : BaseFragment(), OnRefreshListener, BaseQuickAdapter.RequestLoadMoreListener {
    /**
     * Text view inside the sticky header container; the container's data callback writes the time
     * description of the current time item into it.
     */
    private lateinit var timeTextView: TextView
    private lateinit var userFollowListAdapter: VideoListAdapter
    private lateinit var userFollowListLayoutManager: LinearLayoutManager
    /**
     * These four views live inside the adapter's empty view, so they can only be looked up after
     * setEmptyView in onViewCreated; setPage toggles them to show loading, a login prompt or an
     * add-follow prompt.
     */
    private lateinit var emptyAddFollow: View
    private lateinit var emptyLoading: View
    private lateinit var emptyContainer: View
    private lateinit var emptyLogin: View
    private lateinit var followAvatarListAdapter: FollowAvatarListAdapter
    /**
     * Last scroll state seen by the scroll listener; onScrolled only does player release and
     * visibility tracking while this is not idle.
     */
    var scrollStatus = 0
    /**
     * Browse ids collected by the detect helpers and handed to reportBrowsedVideo each time
     * scrolling settles; the same list object is shared by all those calls.
     */
    private var toBeReportBrowseIds = mutableListOf<BrowsedVideoId>()


    override fun getLayoutId(): Int {
        return R.layout.layout_fragment_follow
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Paired with unregister in onDestroyView, so the event handlers, which touch views and
        // adapters, are bound to the view's lifetime.
        EventBus.getDefault().register(this)
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    /**
     * Resets the page to match login state and, when logged in, requests the first page of
     * followed videos with timestamp 0 plus the avatar row.
     */
    private fun setPage() {
        // The login button shows only when logged out and the add-follow prompt only when logged
        // in; pull-to-refresh is disabled while logged out.
        emptyLogin.visibility = if (isLogin()) View.GONE else View.VISIBLE
        emptyAddFollow.visibility = if (isLogin()) View.VISIBLE else View.GONE
        refresh.isRefreshEnabled = isLogin()
        refresh.isRefreshing = false
        // Starts in the loading state; the request callbacks swap it for the empty container on an
        // error or an empty result.
        emptyLoading.visibility = View.VISIBLE
        emptyContainer.visibility = View.GONE
        if (isLogin()) {
            mRxManager.add(RequestService.instance
                    .getFollowedVideoList(0L)
                    .subscribe(object : BaseResponseSubscriber<List<VideoBean>>() {
                        override fun responseOnError(message: String?) {
                            super.responseOnError(message)
                            emptyLoading.visibility = View.GONE
                            emptyContainer.visibility = View.VISIBLE
                        }

                        override fun responseOnNext(t: List<VideoBean>?) {
                            if (t == null || t.isEmpty()) {
                                emptyLoading.visibility = View.GONE
                                emptyContainer.visibility = View.VISIBLE
                            } else {
                                // The sticky time header is shown only once there is data to pin.
                                video_list_shc.isShow = true
                                // addData appends to what the adapter already holds;
                                // wrapperVideoListData is given the current data and the new
                                // videos, and its result is what gets appended.
                                userFollowListAdapter.addData(wrapperVideoListData(userFollowListAdapter.data, t.toMutableList()))
                                // Delayed 300 ms so rows are laid out before the visible video
                                // rows are detected and their ids queued for reporting.
                                swipe_target.postDelayed({
                                    detectListVisibleVideoItems(swipe_target, userFollowListLayoutManager, userFollowListAdapter, toBeReportBrowseIds, activity, "pqvideoApp-follow")
                                }, 300)
                            }
                        }
                    }))
            // Avatars load alongside the video list; their result only affects the avatar row and
            // its two titles.
            getFollowAvatars()
        } else {
            // Logged out: both lists are cleared so nothing from a previous session stays, the
            // empty title is shown and the sticky header hidden.
            userFollowListAdapter.setNewData(null)
            followAvatarListAdapter.setNewData(null)
            emptyLoading.visibility = View.GONE
            emptyContainer.visibility = View.VISIBLE
            video_list_shc.isShow = false
            fragment_follow_empty_title.visibility = View.VISIBLE
            fragment_follow_avatar_title.visibility = View.GONE
        }
    }

    /**
     * Fetches followed users for the horizontal row; a non-empty result swaps the empty title for
     * the avatar title, and an empty or null one switches back without clearing the adapter's
     * previous data.
     */
    private fun getFollowAvatars() {
        mRxManager.add(RequestService.instance
                .getUserIdols()
                .subscribe(object : BaseResponseSubscriber<List<UserIdolVO>>() {
                    override fun responseOnError(message: String?) {
                        super.responseOnError(message)
                        // Shows the error message as a toast in addition to the base subscriber's
                        // handling.
                        Toast.makeText(activity, "${message}", Toast.LENGTH_SHORT).show()
                    }

                    override fun responseOnNext(t: List<UserIdolVO>?) {
                        if (Utils.listNotEmpty(t)) {
                            fragment_follow_empty_title.visibility = View.GONE
                            fragment_follow_avatar_title.visibility = View.VISIBLE
                            followAvatarListAdapter.setNewData(t)
                        } else {
                            fragment_follow_empty_title.visibility = View.VISIBLE
                            fragment_follow_avatar_title.visibility = View.GONE
                        }
                    }

                }))
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The sticky header's text view is looked up once from the root view, which must already
        // be set by the base class here.
        timeTextView = mRootView!!.findViewById(R.id.item_divider_text_text)
        userFollowListLayoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        swipe_target.layoutManager = userFollowListLayoutManager
        // The adapter holds mixed items, videos and time items, told apart by item view type.
        userFollowListAdapter = VideoListAdapter(mutableListOf<MultiItemEntity>(), context, "pqvideoApp-follow")
        userFollowListAdapter.bindToRecyclerView(swipe_target)
        // The adapter shows this view whenever its data is empty, which is how the loading, login
        // and add-follow states appear.
        userFollowListAdapter.setEmptyView(R.layout.layout_follow_empty)
        emptyAddFollow = userFollowListAdapter.emptyView.findViewById(R.id.video_empty_go_follow_text)
        emptyLoading = userFollowListAdapter.emptyView.findViewById(R.id.empty_default_loading_container)
        emptyContainer = userFollowListAdapter.emptyView.findViewById(R.id.empty_container)
        emptyAddFollow.setOnClickListener {
            RecommendUserActivity.launchActivity(activity)
        }
        emptyLogin = userFollowListAdapter.emptyView.findViewById(R.id.follow_login_button)
        emptyLogin.setOnClickListener {
            login()
        }
        followAvatarListAdapter = FollowAvatarListAdapter(context, R.layout.layout_item_follow_avatar, mutableListOf())
        follow_fragment_avatar_list.adapter = followAvatarListAdapter
        follow_fragment_avatar_list.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        // Playback is released before opening the user's page so no list video keeps playing
        // behind it; the clicked item is cast to UserIdolVO.
        followAvatarListAdapter.setOnItemClickListener { adapter, view, position ->
            GSYVideoManager.releaseAllVideos()
            UserVideoUpdateActivity.launchActivity(activity, followAvatarListAdapter.data[position] as UserIdolVO)
        }
        swipe_target.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            internal var firstVisibleItem = 0
            internal var lastVisibleItem = 0

            override fun onScrollStateChanged(recyclerView: RecyclerView?, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                this@FollowFragment.scrollStatus = newState
                // When scrolling settles, queued ids are reported first, then the now-visible rows
                // are detected for the next report.
                if (this@FollowFragment.scrollStatus == RecyclerView.SCROLL_STATE_IDLE) {
                    reportBrowsedVideo(activity, toBeReportBrowseIds, "pqvideoApp-follow")
                    detectListVisibleVideoItems(swipe_target, userFollowListLayoutManager, userFollowListAdapter, toBeReportBrowseIds, activity, "pqvideoApp-follow")
                }
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // Skipped in full screen so scrolling the list cannot stop a full-screen video.
                if (!GSYVideoManager.isFullState(activity)
                        && this@FollowFragment.scrollStatus != RecyclerView.SCROLL_STATE_IDLE) {
                    // 正在播放的列表视频滑出可见范围时释放播放器
                    firstVisibleItem = userFollowListLayoutManager.findFirstVisibleItemPosition()
                    lastVisibleItem = userFollowListLayoutManager.findLastVisibleItemPosition()
                    // A negative playPosition skips the release check entirely.
                    if (GSYVideoManager.instance().playPosition >= 0) {
                        val position = GSYVideoManager.instance().playPosition
                        // Only releases when the playing item carries "play_tag" and its position
                        // is outside the visible range; e.g. visible 3..7 with playback at 2
                        // releases, playback at 5 is kept.
                        if (GSYVideoManager.instance().playTag == "play_tag" && (position < firstVisibleItem || position > lastVisibleItem) && !GSYVideoManager.isFullState(activity)) {
                            GSYVideoManager.releaseAllVideos()
                        }
                    }
                    // While moving, detectWhenScrolling gets the same layout manager, adapter and
                    // pending id list used by the idle-time detection.
                    detectWhenScrolling(swipe_target, userFollowListLayoutManager, userFollowListAdapter, toBeReportBrowseIds)
                }
            }
        })
        // The decoration pins items of type VIDEO_LIST_ITEM_TIME to the sticky container.
        val stickyItemDecoration = StickyItemDecoration(video_list_shc, VIDEO_LIST_ITEM_TIME)
        swipe_target.addItemDecoration(stickyItemDecoration)
        userFollowListAdapter.setOnLoadMoreListener(this, swipe_target)
        refresh.setOnRefreshListener(this)
        val swipeRefreshHeader = mRootView!!.findViewById<View>(R.id.swipe_refresh_header) as SwipeRefreshHeaderLayout
        // The sticky header hides while the refresh header is visible and returns afterwards only
        // if the list has data, so the two never overlap.
        swipeRefreshHeader.setmRefreshVisibleListener(object : SwipeRefreshHeaderLayout.RefreshVisibleListener {
            override fun onRefreshVisible() {
                video_list_shc.isShow = false
            }

            override fun onRefreshGone() {
                video_list_shc.isShow = userFollowListAdapter.data.size > 0
            }
        })
        // Only a time item at a non-negative position updates the header text; any other position
        // leaves the previous text in place.
        video_list_shc.setDataCallback { position ->
            if (position >= 0 && userFollowListAdapter.getItemViewType(position) == VIDEO_LIST_ITEM_TIME) {
                val timeItem = userFollowListAdapter.getItem(position) as VideoListTimeItem
                timeTextView.text = timeItem.timeDesc
            }
        }
        follow_fragment_go_follow_1.setOnClickListener {
            GSYVideoManager.releaseAllVideos()
            RecommendUserActivity.launchActivity(activity)
        }
        follow_fragment_go_follow_2.setOnClickListener {
            GSYVideoManager.releaseAllVideos()
            RecommendUserActivity.launchActivity(activity)
        }
        setPage()
    }

    /**
     * Resets the request manager, stops and scrolls to the top, then shows the spinner and
     * refreshes; does nothing when logged out or when the list view is gone.
     */
    fun onTabClickRefresh() {
        if (isLogin() && swipe_target != null) {
            mRxManager.reset()
            swipe_target.stopScroll()
            swipe_target.scrollToPosition(0)
            refresh.isRefreshing = true
            onRefresh()
        }
    }

    /**
     * Pages by time: the last item's lastTimestamp is the cursor for the next request, whereas
     * setPage and onRefresh use 0 for the first page.
     */
    override fun onLoadMoreRequested() {
        val list = userFollowListAdapter.data
        val lastItem = userFollowListAdapter.getItem(list.lastIndex)
        // If the last item is not a VideoBean there is no cursor, so nothing is requested and a
        // toast is shown instead.
        if (lastItem is VideoBean) {
            val lastTimestamp = lastItem.lastTimestamp
            mRxManager.add(RequestService.instance
                    .getFollowedVideoList(lastTimestamp)
                    .subscribe(object : BaseResponseSubscriber<List<VideoBean>>() {
                        override fun responseOnError(message: String?) {
                            super.responseOnError(message)
                            ToastUtil.showToast(message)
                            userFollowListAdapter.loadMoreFail()
                        }

                        override fun responseOnNext(t: List<VideoBean>?) {
                            // An empty page ends loading through loadMoreEndAuto; an error marks
                            // the load as failed so the adapter leaves the loading state.
                            if (t == null || t.isEmpty()) {
                                userFollowListAdapter.loadMoreEndAuto()
                            } else {
                                userFollowListAdapter.addData(wrapperVideoListData(userFollowListAdapter.data, t.toMutableList()))
                                userFollowListAdapter.loadMoreComplete()
                            }
                        }
                    }))
        } else {
            Toast.makeText(activity, "无法获取分页时间戳", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Releases playback and reloads avatars and the first page; on success the list is replaced
     * rather than appended.
     */
    override fun onRefresh() {
        GSYVideoManager.releaseAllVideos()
        getFollowAvatars()
        mRxManager.add(RequestService.instance
                .getFollowedVideoList(0L)
                .subscribe(object : BaseResponseSubscriber<List<VideoBean>>() {
                    override fun responseOnError(message: String?) {
                        super.responseOnError(message)
                        ToastUtil.showToast(message)
                        refresh.isRefreshing = false
                    }

                    override fun responseOnNext(t: List<VideoBean>?) {
                        refresh.isRefreshing = false
                        if (t == null || t.isEmpty()) {
                            // An empty result clears the list, which makes the adapter show its
                            // empty view.
                            userFollowListAdapter.setNewData(ArrayList())
                        } else {
                            // Data is cleared before wrapperVideoListData sees it, so the wrapping
                            // is computed as for a fresh list and setNewData replaces the
                            // contents.
                            userFollowListAdapter.data.clear()
                            userFollowListAdapter.setNewData(wrapperVideoListData(userFollowListAdapter.data, t.toMutableList()))
                            swipe_target.postDelayed({
                                detectListVisibleVideoItems(swipe_target, userFollowListLayoutManager, userFollowListAdapter, toBeReportBrowseIds, activity, "pqvideoApp-follow")
                            }, 300)
                        }
                    }
                }))
    }

    /**
     * Keeps the favorite flag and count of matching video rows in sync with favorites changed
     * elsewhere; time rows are skipped by view type.
     */
    @Subscribe
    fun onFaoviteVideoEvent(favoriteEvent: VideoFavoriteEvent) {
        val videoId = favoriteEvent.videoId
        for ((index, data) in userFollowListAdapter.data.withIndex()) {
            if (userFollowListAdapter.getItemViewType(index) == VIDEO_LIST_ITEM_VIDEO) {
                val videoBean = data as VideoBean
                if (videoBean.id == videoId) {
                    videoBean.favorited = favoriteEvent.type == 1
                    // Type 1 adds one and any other type subtracts one; e.g. a count of 10 becomes
                    // 11 with favorited true for type 1, or 9 with favorited false for type 2.
                    videoBean.favoriteds = videoBean.favoriteds + if (favoriteEvent.type == 1) 1 else -1
                    // The "normal" payload makes this a partial rebind of that single row.
                    userFollowListAdapter.notifyItemChanged(index, "normal")
                }
            }
        }
    }

    /**
     * Same in-place update for the followed flag of each video's creator; rows whose user is null
     * are skipped.
     */
    @Subscribe
    fun onUserFollowEvent(followUserEvent: FollowUserEvent) {
        val userId = followUserEvent.userId
        for ((index, data) in userFollowListAdapter.data.withIndex()) {
            if (userFollowListAdapter.getItemViewType(index) == VIDEO_LIST_ITEM_VIDEO) {
                val videoCreatorBean = (data as VideoBean).user
                if (videoCreatorBean != null) {
                    if (videoCreatorBean.uid == userId) {
                        videoCreatorBean.followed = followUserEvent.type == 1
                        userFollowListAdapter.notifyItemChanged(index, "normal")
                    }
                }
            }
        }
    }

    /**
     * Login and logout both rebuild the page through setPage, which reads the current login state.
     */
    @Subscribe
    fun onLogin(loginEvent: LoginEvent) {
        setPage()
    }

    @Subscribe
    fun onLogout(logoutEvent: LogoutEvent) {
        setPage()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Pairs with the register call in onCreateView.
        EventBus.getDefault().unregister(this)
    }
}

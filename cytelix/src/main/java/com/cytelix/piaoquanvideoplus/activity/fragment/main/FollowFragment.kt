/*
 * Runs the Follow tab. Logged out, it shows a login layout with two underlined agreement links.
 * Logged in, it shows a horizontal avatar list of followed users above a vertical pager of video
 * pages, and each page holds a horizontal VideoListPager. Requests are tracked in mRxManager, and
 * their results go to subscriber objects that are given this fragment. Playback works by posting
 * messages to mPlayHandler, which waits for the list to settle and then notifies the item at
 * mSelectListPosition, while a one-second watchdog retries resumes. EventBus events keep follow,
 * subscribe and recommended-video state in step across all loaded pages.
 */
package com.cytelix.piaoquanvideoplus.activity.fragment.main

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.SpannableString
import android.text.style.UnderlineSpan
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.cytelix.piaoquanvideoplus.MainActivity
import com.cytelix.piaoquanvideoplus.R
import com.cytelix.piaoquanvideoplus.activity.CommonWebViewActivity
import com.cytelix.piaoquanvideoplus.activity.VideoDetailActivity
import com.cytelix.piaoquanvideoplus.adapter.PlayPayload
import com.cytelix.piaoquanvideoplus.adapter.ResumePayload
import com.cytelix.piaoquanvideoplus.adapter.UpdateFollowerAdapter
import com.cytelix.piaoquanvideoplus.adapter.VideoPageAdapter
import com.cytelix.piaoquanvideoplus.api.RequestService
import com.cytelix.piaoquanvideoplus.base.BaseFragment
import com.cytelix.piaoquanvideoplus.bean.UpdateFollower
import com.cytelix.piaoquanvideoplus.common.FollowUpdaterExtParams
import com.cytelix.piaoquanvideoplus.common.FollowedEvent
import com.cytelix.piaoquanvideoplus.common.LoginEvent
import com.cytelix.piaoquanvideoplus.common.LogoutEvent
import com.cytelix.piaoquanvideoplus.common.PROTOCOL_ADDR
import com.cytelix.piaoquanvideoplus.common.PROTOCOL_ADDR_USER
import com.cytelix.piaoquanvideoplus.common.UserSubscribeEvent
import com.cytelix.piaoquanvideoplus.common.VideoRecommendLoadEvent
import com.cytelix.piaoquanvideoplus.common.VideoRecommendStartCountEvent
import com.cytelix.piaoquanvideoplus.common.VideoRecommendTapedEvent
import com.cytelix.piaoquanvideoplus.common.buttonClickReport
import com.cytelix.piaoquanvideoplus.common.httpFetchReport
import com.cytelix.piaoquanvideoplus.common.playerEventReport
import com.cytelix.piaoquanvideoplus.player.CommonPlayer
import com.cytelix.piaoquanvideoplus.util.currentUser
import com.cytelix.piaoquanvideoplus.videoproxy.videoProxyPreload
import com.cytelix.piaoquanvideoplus.view.CustomHorizonLoadMoreView
import com.cytelix.piaoquanvideoplus.view.HorizonSelectedListener
import com.cytelix.piaoquanvideoplus.view.VideoListPager
import com.cytelix.piaoquanvideoplus.view.recycler.PagerLayoutManager
import com.shuyu.gsyvideoplayer.GSYVideoManager
import com.shuyu.gsyvideoplayer.utils.CommonUtil
import com.shuyu.gsyvideoplayer.utils.Debuger

import kotlinx.android.synthetic.main.fragment_follow.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class FollowFragment: BaseFragment() {
    lateinit var mUpdateFollowerAdapter: UpdateFollowerAdapter
    lateinit var mVideoPageAdapter: VideoPageAdapter
    /**
     * Index of the vertical page that playback targets. mPlayHandler, getCurrentPlayer and the
     * video scroll listener read it, and logout resets it to 0.
     */
    var mSelectListPosition = 0
    /**
     * Set at the start of a load-more request in getFollowVideos, and further load-more calls
     * return early while it is true. Logout clears it.
     */
    var mIsLoadingMore = false
    private val mVideoListPageSize = 10
    /**
     * Gates resumePlay and is returned by pageHasVideo. Logout clears it.
     */
    var mHasVideo = false
    /**
     * refresh removes every pending callback on it, so a delayed dismissal of the update count
     * cannot fire after a refresh.
     */
    var mUpdateCountDismissHandler = Handler()
    /**
     * Cache for updateCountDismissAnimation, so the animator is built once. refresh cancels it
     * before restoring the text's scale and alpha.
     */
    private var mTextAnimSet: AnimatorSet? = null
    /**
     * Set when a load-more page comes back empty, which stops further paging. Refresh and logout
     * clear it.
     */
    var mLoadMoreEnd = false
    /**
     * Runs the delayed resume check posted by resumePlay. onPause removes it.
     */
    private val mPlayWatchDog = Handler()
    /**
     * Failed resume checks since the last non-retry resumePlay. When it reaches MAX_RETRY_COUNT,
     * the watchdog stops.
     */
    private var mPlayWatchDogRetryCount = 0
    private val MAX_RETRY_COUNT = 3
    /**
     * Resend counter for mPlayHandler while the video list is not ready.
     */
    private var mHandlerRetryCount = 1
    /**
     * Kept so that pageViewInit, which runs again on login and logout, can remove the previous
     * listener before adding a new one. Otherwise listeners would pile up on the same list.
     */
    private var mAvatarScrollListener: RecyclerView.OnScrollListener? = null
    private var mVideoScrollListener: RecyclerView.OnScrollListener? = null
    /**
     * what 1 means play, with autoType and triggerType in the data bundle. what 2 means resume.
     * The matching payload goes to the item at mSelectListPosition only once the list has no
     * pending adapter updates.
     */
    private val mPlayHandler = object : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            Log.e("nieqi", "vertical ${if (msg.what == 1) "play" else "resume"} handler execute...$mHandlerRetryCount")
            // Retry shortly while the list is missing or still has pending adapter updates
            if (swipe_target == null || swipe_target.hasPendingAdapterUpdates()) {
                // The counter starts at 1 and resends stop once it reaches 100. That allows about
                // 98 retries 10 ms apart, roughly one second. It is reset to 1 when the list is
                // ready or the resends stop.
                mHandlerRetryCount++
                val message = obtainMessage()
                // A Message is recycled after it is handled, so a fresh one is obtained and given
                // the same what and data instead of resending msg.
                message.what = msg.what
                message.data = msg.data
                if (mHandlerRetryCount < 100) {
                    sendMessageDelayed(message, 10)
                } else {
                    mHandlerRetryCount = 1
                }
            } else {
                mHandlerRetryCount = 1
                // A message that arrives after the tab has been left is dropped without touching
                // the adapter.
                if (!isCurrentPageShow()) {
                    return
                }
                if (msg.what == 1) {
                    mVideoPageAdapter.notifyItemChanged(mSelectListPosition, PlayPayload(msg.data.getLong("autoType"),
                        msg.data.getString("triggerType") ?: ""))
                } else if (msg.what == 2) {
                    mVideoPageAdapter.notifyItemChanged(mSelectListPosition, ResumePayload())
                }
            }
        }
    }

    /**
     * Layout inflated by BaseFragment. Its views are read through the synthetic fragment_follow
     * properties.
     */
    override fun getLayoutId(): Int {
        return R.layout.fragment_follow
    }

    /**
     * Registers with EventBus before pageViewInit, so login, logout and video events reach the
     * freshly built views.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        EventBus.getDefault().register(this)
        pageViewInit()
    }

    /**
     * Unregisters to pair with the register in onViewCreated. Without it, a recreated view would
     * register the same fragment twice.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        EventBus.getDefault().unregister(this)
    }

    /**
     * Builds the tab for the current login state. It runs on view creation and again on every
     * login or logout event, so the logged-in branch recreates both adapters and swaps both scroll
     * listeners.
     */
    private fun pageViewInit() {
        val ss = SpannableString(getString(R.string.app_user_protocol))
        // The underline covers the whole string, from index 0 to its length.
        ss.setSpan(UnderlineSpan(), 0, getString(R.string.app_user_protocol).length, 0)
        protocol_text.text = ss
        login_button.setOnClickListener(LoginButtonClickListener)
        protocol_text.setOnClickListener{
            CommonWebViewActivity.launchActivity(context, "", PROTOCOL_ADDR)
        }
        val su = SpannableString(getString(R.string.user_protocol))
        su.setSpan(UnderlineSpan(), 0, getString(R.string.user_protocol).length, 0)
        user_protocol_text.text = su
        user_protocol_text.setOnClickListener {
            CommonWebViewActivity.launchActivity(context, "", PROTOCOL_ADDR_USER)
        }
        // Logged out: only the login layout is visible. Loading, avatars and the video list are
        // hidden.
        if (currentUser == null) {
            un_login_layout.visibility = View.VISIBLE
            loading_layout.visibility = View.GONE
            avatar_list.visibility = View.GONE
            swipe_refresh_layout.visibility = View.GONE
        } else {
            un_login_layout.visibility = View.GONE
            // Logged in: the loading layout shows and the avatar list stays hidden until follower
            // data arrives.
            loading_layout.visibility = View.VISIBLE
            avatar_list.visibility = View.GONE
            swipe_refresh_layout.visibility = View.VISIBLE
            update_follow_icon.setOnClickListener {
                refreshFromTabReClick()
            }
            mUpdateFollowerAdapter = UpdateFollowerAdapter(R.layout.layout_item_follow_avatar, ArrayList())
            // Loading more avatars calls getUpdateFollowers(false), which pages from the
            // lastTimestamp of the last follower in the list.
            mUpdateFollowerAdapter.loadMoreModule.setOnLoadMoreListener {
                getUpdateFollowers(false)
            }
            mUpdateFollowerAdapter.loadMoreModule.loadMoreView = CustomHorizonLoadMoreView()
            // Opens the tapped user's videos and reports the tap with that user's updated count. A
            // non-zero count is then cleared so the badge disappears.
            mUpdateFollowerAdapter.setOnItemClickListener { adapter, _, i ->
                var itemData = adapter.getItem(i) as UpdateFollower
                VideoDetailActivity.launchVideoDetailFromFollow(activity, itemData.uid)
                buttonClickReport("speedApp-follow", "seeFollowSingleOne", itemData.updated, FollowUpdaterExtParams(i, itemData.uid))
                if (itemData.updated > 0) {
                    itemData.updated = 0
                    adapter.notifyDataSetChanged()
                }
            }
            avatar_list.adapter = mUpdateFollowerAdapter
            val avatarListLayoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
            avatar_list.layoutManager = avatarListLayoutManager
            // Captured by the listener below. It is reset when scrolling goes idle, so the slow
            // fetch is reported at most once per scroll gesture.
            var avatarListSlowHasReported = false
            mAvatarScrollListener?.let { avatar_list.removeOnScrollListener(it) }
            mAvatarScrollListener = object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                    try {
                        val lastCompletelyVisibleItemPosition = avatarListLayoutManager.findLastCompletelyVisibleItemPosition()
                        // Scrolling right with a fully visible position past the last data index
                        // means the load-more view is on screen. With 10 avatars, lastIndex is 9,
                        // so a value of 10 triggers one report.
                        if (dx > 0 && lastCompletelyVisibleItemPosition > mUpdateFollowerAdapter.data.lastIndex) {
                            if (!avatarListSlowHasReported) {
                                Log.e("httpFetchReport", "lastCompletelyVisibleItemPosition = $lastCompletelyVisibleItemPosition , lastIndex = ${mUpdateFollowerAdapter.data.lastIndex}")
                                avatarListSlowHasReported = true
                                httpFetchReport("FetchSlow", "https://api.example/longvideoapi/user/idolsUpdated", 0, "speedApp-follow")
                            }
                        }
                    } catch (e: Exception) {

                    }
                }

                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    super.onScrollStateChanged(recyclerView, newState)
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        avatarListSlowHasReported = false
                    }
                }
            }
            avatar_list.addOnScrollListener(mAvatarScrollListener!!)
            // Each item of this adapter is one vertical page whose VideoListPager scrolls its
            // videos sideways.
            mVideoPageAdapter = VideoPageAdapter(R.layout.layout_video_page_item, ArrayList())
            mVideoPageAdapter.setHorizonSelectedListener(object : HorizonSelectedListener {
                override fun onSelected() {
                    // Choosing a video sideways hides the refresh button.
                    update_follow_icon.visibility = View.GONE
                }
            })
            swipe_target.adapter = mVideoPageAdapter
            // Footer view shown after the last page of the vertical list.
            val loadMoreEndView = LayoutInflater.from(activity).inflate(R.layout.layout_video_list_load_end, null)
            mVideoPageAdapter.setFooterView(loadMoreEndView)
            val pagerLayoutManager = PagerLayoutManager(activity,
                RecyclerView.VERTICAL, false
            )
            // PagerLayoutManager snaps one page at a time and reports page changes to
            // VideoPagerListener.
            pagerLayoutManager.setOnViewPagerListener(VideoPagerListener(this))
            swipe_target.layoutManager = pagerLayoutManager
            swipe_refresh_layout.setOnRefreshListener {
                refresh()
            }
            // Empty layout whose title and description are filled in by setAvatarEmpty or
            // setListEmpty.
            mVideoPageAdapter.setEmptyView(R.layout.layout_follow_avatar_empty)
            // First load: followers from the start, with the follow videos refreshed as well (the
            // default refreshFollowVideos is true).
            getUpdateFollowers(true)
            // 60 dp in pixels. Half of it is the distance from the bottom that counts as the
            // loading footer being reached.
            val loadingHeight = CommonUtil.dip2px(activity, 60f)
            var slowHasReported = false
            mVideoScrollListener?.let { swipe_target.removeOnScrollListener(it) }
            mVideoScrollListener = object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                    // Only counts when scrolling down while the selected page is the last one
                    // loaded.
                    if (dy > 0 && mSelectListPosition == mVideoPageAdapter.data.lastIndex) {
                        val offset = swipe_target.computeVerticalScrollOffset()
                        val range = swipe_target.computeVerticalScrollRange()
                        // Remaining scroll = range − extent − offset. With range 5000, extent 1920
                        // and offset 3050, that is 30 px. At density 3, loadingHeight is 180, so
                        // 30 < 90 and one slow fetch is reported until scrolling goes idle.
                        if (!slowHasReported && (range - swipe_target.computeVerticalScrollExtent() - offset) < loadingHeight / 2) {
                            slowHasReported = true
                            httpFetchReport("FetchSlow", "https://api.example/longvideoapi/user/followed/list", 0, "speedApp-follow")
                        }
                    }
                }

                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    super.onScrollStateChanged(recyclerView, newState)
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        slowHasReported = false
                    }
                }
            }
            swipe_target.addOnScrollListener(mVideoScrollListener!!)
        }
    }

    /**
     * Shows the spinner itself, because refresh does not. A refresh already in progress makes this
     * do nothing.
     */
    fun refreshFromTabReClick() {
        if (swipe_refresh_layout != null && !swipe_refresh_layout.isRefreshing) {
            swipe_refresh_layout.isRefreshing = true
            refresh()
        }
    }

    /**
     * Reloads the first page of followers without reloading the videos, and shows the button that
     * starts a full refresh.
     */
    fun showUpdateRefreshButton() {
        getUpdateFollowers(true, false)
        update_follow_icon.visibility = View.VISIBLE
    }

    /**
     * Resets mRxManager, paging and the update-count UI before asking for followers again from the
     * start.
     */
    private fun refresh() {
        mRxManager.reset()
        mLoadMoreEnd = false
        update_follow_icon.visibility = View.GONE
        mUpdateCountDismissHandler.removeCallbacksAndMessages(null)
        update_count_text.visibility = View.GONE
        mTextAnimSet?.cancel()
        update_count_text.scaleX = 1f
        update_count_text.scaleY = 1f
        // The dismiss animation leaves the text at scale 0 and alpha 0.4, so these restore it for
        // the next time it is shown.
        update_count_text.alpha = 1f
        getUpdateFollowers(true)
    }

    /**
     * A load more pages with the topVideoBean lastTimestamp of the last loaded item, falling back
     * to 0 if that is null, and a fresh load uses 0. Each request asks for up to 10 items, and
     * loadMore and updateCount are handed to FollowVideosSubscriber.
     */
    fun getFollowVideos(loadMore: Boolean = false, pullRefresh: Boolean = false, updateCount: Int = 0) {
        if (loadMore && mIsLoadingMore) {
            return
        }
        if (loadMore) {
            mIsLoadingMore = true
        }
        mRxManager.add(
            RequestService.getInstance().getFollowList(
                if (loadMore) mVideoPageAdapter.getItem(mVideoPageAdapter.data.size - 1)?.topVideoBean?.lastTimestamp ?: 0L else 0L,
                mVideoListPageSize
            ).subscribe(FollowVideosSubscriber(this, loadMore, updateCount))
        )
    }

    /**
     * False whenever the host is not a MainActivity, including when the fragment is detached and
     * activity is null.
     */
    fun isCurrentPageShow() =
        if (activity is MainActivity) (activity as MainActivity).isCurrentPageShow(this) else false

    /**
     * The cursor is 0 for a pull refresh or an empty avatar list; otherwise it is the last
     * follower's lastTimestamp. refreshFollowVideos is passed through to
     * UpdateFollowersSubscriber.
     */
    private fun getUpdateFollowers(pullRefresh: Boolean = false, refreshFollowVideos: Boolean = true) {
        mRxManager.add(
            RequestService.getInstance()
                .getUpdateFollowers(
                    if (pullRefresh) 0 else if (mUpdateFollowerAdapter.data.size > 0) mUpdateFollowerAdapter.data.last().lastTimestamp else 0)
                .subscribe(UpdateFollowersSubscriber(this, pullRefresh, refreshFollowVideos))
        )
    }

    /**
     * Hides the avatar list and the loading view, then empties the video list so its empty layout
     * shows with the no-followed-users texts.
     */
    fun setAvatarEmpty() {
        avatar_list.visibility = View.GONE
        loading_layout.visibility = View.GONE

        mVideoPageAdapter.setNewInstance(arrayListOf())
        val emptyView = mVideoPageAdapter.emptyLayout
        emptyView?.findViewById<TextView>(R.id.follow_empty_title)?.run {
            text = "你还没有关注的人"
        }
        emptyView?.findViewById<TextView>(R.id.follow_empty_desc)?.run {
            text = "赶快去推荐关注一波吧~"
        }
    }

    /**
     * Empties the video list and releases all GSY players, since no page is left to own them, then
     * shows the empty layout with the nothing-new texts.
     */
    fun setListEmpty() {
        mVideoPageAdapter.setNewInstance(arrayListOf())
        GSYVideoManager.releaseAllVideos()
        val emptyView = mVideoPageAdapter.emptyLayout
        emptyView?.findViewById<TextView>(R.id.follow_empty_title)?.run {
            text = "更新内容你都看过了"
        }
        emptyView?.findViewById<TextView>(R.id.follow_empty_desc)?.run {
            text = "点击作者头像查看TA的所有内容~"
        }
    }

    /**
     * Rebuilds the tab for the logged-in user.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onLogin(loginEvent: LoginEvent) {
        pageViewInit()
    }

    /**
     * Clears playback and paging state and resets mRxManager before pageViewInit rebuilds the tab
     * for the new login state.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onLogout(logoutEvent: LogoutEvent) {
        mHasVideo = false
        mRxManager.reset()
        mIsLoadingMore = false
        mLoadMoreEnd = false
        update_follow_icon.visibility = View.GONE
        mSelectListPosition = 0
        pageViewInit()
    }

    /**
     * Only finds pages whose view holder is currently laid out. A missing holder, a holder of
     * another type or any exception gives null.
     */
    private fun getVideoPager(position: Int): VideoListPager? {
        return try {
            val holder = swipe_target.findViewHolderForAdapterPosition(position)
            Log.e("nieqi", "getViewPager = $holder")
            if (holder is BaseViewHolder) {
                (holder as BaseViewHolder).getView<VideoListPager>(R.id.video_list_pager_view)
            } else {
                null
            }
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Handles only page type 1002. The page whose top video matches the event gets the first
     * recommended video inserted just after its current horizontal position, and that video's path
     * is preloaded.
     */
    @Subscribe
    fun onVideoRecommendLoadEvent(videoRecommendLoadEvent: VideoRecommendLoadEvent) {
        if (videoRecommendLoadEvent.currentPageEntity.pageType == 1002) {
            Debuger.printfError("nieqi", "onVideoRecommendLoadEvent")
            mVideoPageAdapter.data.firstOrNull { it.topVideoBean.id == videoRecommendLoadEvent.currentPageEntity.topVideoBean.id }
                ?.let {
                    getVideoPager(mVideoPageAdapter.data.indexOf(it))?.addRecommendVideo(
                        it.currentPosition + 1,
                        videoRecommendLoadEvent.recommendVideos[0]
                    )
                    videoProxyPreload(videoRecommendLoadEvent.recommendVideos[0].videoPath)
                }
        }
    }

    /**
     * Handles only page type 1002. If the slot after the current video is empty,
     * tapedRecommendVideo fills it. If it holds a different video, tapedNewRecommendVideo replaces
     * it. If it holds the same id, nothing is inserted. The pager then scrolls on with code 22 in
     * every case.
     */
    @Subscribe
    fun onVideoRecommendStartCountEvent(videoRecommendStartCountEvent: VideoRecommendStartCountEvent) {
        if (videoRecommendStartCountEvent.currentPageEntity.pageType == 1002) {
            Debuger.printfError("nieqi", "videoRecommendStartCountEvent: $videoRecommendStartCountEvent")
            mVideoPageAdapter.data.firstOrNull { it.topVideoBean.id == videoRecommendStartCountEvent.currentPageEntity.topVideoBean.id }
                ?.let {
                    val videoPager = getVideoPager(mVideoPageAdapter.data.indexOf(it))
                    val item = videoPager?.getItemByPosition(it.currentPosition + 1)
                    if (item != null) {
                        if (item.id != videoRecommendStartCountEvent.videoBean.id) {
                            videoPager?.tapedNewRecommendVideo(it.currentPosition + 1, videoRecommendStartCountEvent.videoBean)
                        }
                    } else {
                        videoPager?.tapedRecommendVideo(it.currentPosition + 1, videoRecommendStartCountEvent.videoBean)
                    }
                    videoPager?.scroll2NextVideo(
                        22)
                }
        }
    }

    /**
     * Same slot logic as onVideoRecommendStartCountEvent for a tapped recommendation, but the
     * scroll uses code 25.
     */
    @Subscribe
    fun onVideoRecommendTapdEvent(videoRecommendTapedEvent: VideoRecommendTapedEvent) {
        if (videoRecommendTapedEvent.currentPageEntity.pageType == 1002) {
            Debuger.printfError("nieqi", "videoRecommendTapedEvent: $videoRecommendTapedEvent")
            mVideoPageAdapter.data.firstOrNull { it.topVideoBean.id == videoRecommendTapedEvent.currentPageEntity.topVideoBean.id }
                ?.let {
                    val videoPager = getVideoPager(mVideoPageAdapter.data.indexOf(it))
                    val item = videoPager?.getItemByPosition(it.currentPosition + 1)
                    if (item != null) {
                        if (item.id != videoRecommendTapedEvent.videoBean.id) {
                            videoPager?.tapedNewRecommendVideo(it.currentPosition + 1, videoRecommendTapedEvent.videoBean)
                        }
                    } else {
                        videoPager?.tapedRecommendVideo(it.currentPosition + 1, videoRecommendTapedEvent.videoBean)
                    }
                    videoPager?.scroll2NextVideo(25)
                }
        }
    }

    /**
     * Ignored while the tab is hidden. Pending play and resume messages are dropped first, so only
     * the latest request reaches the adapter.
     */
    fun startPlay(autoType: Long, triggerType: String) {
        if (isCurrentPageShow()) {
            mPlayHandler.removeCallbacksAndMessages(null)
            mPlayHandler.sendMessage(mPlayHandler.obtainMessage().apply {
                what = 1
                data = Bundle().apply {
                    putLong("autoType", autoType)
                    putString("triggerType", triggerType)
                }
            })
        }
    }

    /**
     * Does nothing until the tab has video. A call from outside (retry false) restarts the
     * watchdog count, while the watchdog's own calls keep it.
     */
    fun resumePlay(retry: Boolean = false) {
        if (!mHasVideo) {
            return
        }
        if (!retry) {
            mPlayWatchDogRetryCount = 0
        }
        playerEventReport("speedApp-follow", "videoPlayResume", 1)
        // Check after a second whether playback actually resumed, retrying a limited number of times
        mPlayWatchDog.postDelayed(object : Runnable {
            override fun run() {
                val play = getCurrentPlayer()?.isInPlayingState ?: false
                Log.e("resumePlay", "${this@FollowFragment} play watch dog find play : $play")
                // Stops when playback is running or the tab is hidden, and reports success in both
                // cases.
                if (play || !isCurrentPageShow()) {
                    playerEventReport("speedApp-follow", "videoPlayResumeSuccess", 1)
                    return
                }
                Log.e("resumePlay", "${this@FollowFragment} start to resume play")
                // Trace from 0: first failed check gives 1 and resumes again, second gives 2 and
                // resumes again, third gives 3 and stops. That is at most three resume attempts
                // per outside call.
                mPlayWatchDogRetryCount++
                if (mPlayWatchDogRetryCount >= MAX_RETRY_COUNT) {
                    return
                }
                resumePlay(true)
            }
        }, 1000)
        // With no listener set on GSYVideoManager, a new play is started with triggerType
        // autoStart. Otherwise a resume message is posted.
        if (GSYVideoManager.instance().listener() == null) {
            startPlay(23, "autoStart")
        } else {
            mPlayHandler.removeCallbacksAndMessages(null)
            mPlayHandler.sendMessage(mPlayHandler.obtainMessage().apply {
                what = 2
            })
        }
    }

    /**
     * Removes a pending watchdog, so no resume is retried after the fragment pauses.
     */
    override fun onPause() {
        super.onPause()
        Log.e("resumePlay", "onPause")
        mPlayWatchDog.removeCallbacksAndMessages(null)
    }

    /**
     * Null when the selected page's holder is not laid out or its pager has no player.
     */
    fun getCurrentPlayer(): CommonPlayer? {
        return getVideoPager(mSelectListPosition)?.currentPlayer
    }

    override fun pageHasVideo(): Boolean {
        return mHasVideo
    }

    /**
     * Built on first use, then reused. It shrinks the update count text to scale 0 and fades it to
     * alpha 0.4 over 500 ms, then hides it if the view still exists.
     */
    val updateCountDismissAnimation: AnimatorSet get() {
        if (mTextAnimSet != null) {
            return mTextAnimSet!!
        }
        return AnimatorSet().apply {
            playTogether(ObjectAnimator.ofFloat(update_count_text, "scaleX", 1.0f, 0f),
                ObjectAnimator.ofFloat(update_count_text, "scaleY", 1.0f, 0f),
                ObjectAnimator.ofFloat(update_count_text, "alpha", 1.0f, 0.4f))
            duration = 500
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    super.onAnimationEnd(animation)
                    if (update_count_text != null) {
                        update_count_text.visibility = View.GONE
                    }
                }
            })
            mTextAnimSet = this
        }
    }

    /**
     * Every video of every loaded page by the target user gets the new followed flag, and an
     * unfollow also sets subscribeStatus to 0. Each changed page is notified once with a payload,
     * and an unfollowed user's avatar is removed when the tab has video.
     */
    @Subscribe
    fun onFollowEvent(followedEvent: FollowedEvent) {
        for (k in mVideoPageAdapter.data.indices) {
            var changed = false
            for (i in mVideoPageAdapter.data[k].listVideos.indices) {
                if (mVideoPageAdapter.data[k].listVideos[i].user?.uid == followedEvent.targetUid) {
                    mVideoPageAdapter.data[k].listVideos[i].user?.followed = followedEvent.followed
                    if (!followedEvent.followed) {
                        mVideoPageAdapter.data[k].listVideos[i].user?.subscribeStatus = 0
                    }
                    changed = true
                }
            }
            if (changed) {
                mVideoPageAdapter.notifyItemChanged(k, "VIDEO_PAGER_PAYLOAD_FOLLOW")
            }
        }
        if (!followedEvent.followed && pageHasVideo()) {
            val position = mUpdateFollowerAdapter.data.indexOfFirst {
                it.uid == followedEvent.targetUid
            }
            if (position != -1) {
                mUpdateFollowerAdapter.remove(position)
            }
        }
    }

    /**
     * Copies the new subscribeStatus onto every loaded video by the target user, notifying each
     * changed page once with the same payload as follow changes.
     */
    @Subscribe
    fun onUserSubscribeEvent(userSubscribeEvent: UserSubscribeEvent) {
        for (k in mVideoPageAdapter.data.indices) {
            var changed = false
            for (i in mVideoPageAdapter.data[k].listVideos.indices) {
                if (mVideoPageAdapter.data[k].listVideos[i].user?.uid == userSubscribeEvent.targetUid) {
                    mVideoPageAdapter.data[k].listVideos[i].user?.subscribeStatus = userSubscribeEvent.subscribeStatus
                    changed = true
                }
            }
            if (changed) {
                mVideoPageAdapter.notifyItemChanged(k, "VIDEO_PAGER_PAYLOAD_FOLLOW")
            }
        }
    }
}

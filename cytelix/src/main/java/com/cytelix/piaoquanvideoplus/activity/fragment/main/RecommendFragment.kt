/*
 * Shows one category's videos as a vertically paged, full-screen list and drives playback of
 * whichever page is selected. Data comes from getVideos → getData: either a batch of locally
 * cached videos re-fetched by id, or the next server page. Either way the result goes to
 * VideoListCallback together with this fragment. Playback is never started directly: startPlay and
 * resumePlay queue messages on mPlayHandler, which sends a PlayPayload or ResumePayload to the
 * adapter item at mSelectListPosition once the RecyclerView has no pending adapter updates.
 * EventBus subscribers update the adapter data or the nested VideoListPager of a page;
 * registration runs from onCreateView to onDestroyView. For the recommend category, the fragment
 * also registers itself as the VideoInjector, so inject → insertVideo can push a video in front of
 * the current page.
 */
package com.cytelix.piaoquanvideoplus.activity.fragment.main

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.google.gson.Gson
import com.cytelix.piaoquanvideoplus.App
import com.cytelix.piaoquanvideoplus.Constants
import com.cytelix.piaoquanvideoplus.MainActivity
import com.cytelix.piaoquanvideoplus.R
import com.cytelix.piaoquanvideoplus.adapter.PlayPayload
import com.cytelix.piaoquanvideoplus.adapter.ResumePayload
import com.cytelix.piaoquanvideoplus.adapter.VideoPageAdapter
import com.cytelix.piaoquanvideoplus.adapter.VideoPageEntity
import com.cytelix.piaoquanvideoplus.adapter.tabbar.LinearActionListener
import com.cytelix.piaoquanvideoplus.api.RequestService
import com.cytelix.piaoquanvideoplus.api.UserService
import com.cytelix.piaoquanvideoplus.base.BaseFragment
import com.cytelix.piaoquanvideoplus.bean.ExtData
import com.cytelix.piaoquanvideoplus.bean.VideoBean
import com.cytelix.piaoquanvideoplus.common.FollowedEvent
import com.cytelix.piaoquanvideoplus.common.FullScreenEvent
import com.cytelix.piaoquanvideoplus.common.RecommendDebugModeEvent
import com.cytelix.piaoquanvideoplus.common.ScrollGuideHideEvent
import com.cytelix.piaoquanvideoplus.common.UserSubscribeEvent
import com.cytelix.piaoquanvideoplus.common.VideoRecommendLoadEvent
import com.cytelix.piaoquanvideoplus.common.VideoRecommendRequestFinishEvent
import com.cytelix.piaoquanvideoplus.common.VideoRecommendStartCountEvent
import com.cytelix.piaoquanvideoplus.common.VideoRecommendTapedEvent
import com.cytelix.piaoquanvideoplus.common.VideoUnInterestEvent
import com.cytelix.piaoquanvideoplus.common.httpFetchReport
import com.cytelix.piaoquanvideoplus.common.playerEventReport
import com.cytelix.piaoquanvideoplus.common.video.VideoInjector
import com.cytelix.piaoquanvideoplus.common.video.setVideoInjectorInstance
import com.cytelix.piaoquanvideoplus.database.dao.VideoCacheDao
import com.cytelix.piaoquanvideoplus.http.BaseResponseSubscriber
import com.cytelix.piaoquanvideoplus.player.CommonPlayer
import com.cytelix.piaoquanvideoplus.util.LogUtils
import com.cytelix.piaoquanvideoplus.util.PrefUtils
import com.cytelix.piaoquanvideoplus.util.ToastUtil
import com.cytelix.piaoquanvideoplus.util.Utils
import com.cytelix.piaoquanvideoplus.videoproxy.videoProxyPreload
import com.cytelix.piaoquanvideoplus.view.VideoListPager
import com.cytelix.piaoquanvideoplus.view.recycler.PagerLayoutManager
import com.shuyu.gsyvideoplayer.GSYVideoManager
import com.shuyu.gsyvideoplayer.utils.CommonUtil

import kotlinx.android.synthetic.main.fragment_recommed.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class RecommendFragment : BaseFragment(), VideoInjector {
    internal var hasHideScrollGuide = false
    /**
     * Counts watchdog rounds in resumePlay; a non-retry call resets it to 0, and retries stop once
     * it reaches MAX_RETRY_COUNT, so one resume gets at most two extra attempts.
     */
    private var mPlayWatchDogRetryCount = 0
    /**
     * Id of the last video placed by insertVideo; onVideoRecommendRequestFinishEvent acts only on
     * a matching id, then sets this back to 0 so each insertion gets its follow-up pages once.
     */
    private var mInsertedVideoId: Int = 0
    /**
     * True for 500 ms after an insertion; resumePlay returns early while it is set, so a resume
     * cannot race the insertion's own startPlay.
     */
    private var mInsertVideoPending: Boolean = false
    private var mLinearActionListener: LinearActionListener? = null
    internal lateinit var mVideoPageAdapter: VideoPageAdapter
    /**
     * Reset to 1 for every request that is not a load-more and on each new view; passed as the
     * page number of the category request.
     */
    internal var mPageNum = 1
    /**
     * Used both as the cache batch size and as the server page size.
     */
    private val mPageSize = 4
    /**
     * Negative means unset, and getData then refuses to request. Set it through setCategoryId
     * before the view is created, because onViewCreated already reads it through
     * isRecommendCategory.
     */
    internal var mPageCategoryId = -1
    internal var mInsertedWhenRefreshing: Boolean = false
    private var mTextAnimSet: AnimatorSet? = null
    /**
     * Adapter index of the selected page; it is the target of play and resume payloads, of
     * insertVideo and of removal on un-interest.
     */
    internal var mSelectListPosition: Int = 0
    /**
     * Blocks a second load-more while one is in flight; the failure callback clears it.
     */
    internal var mIsLoadingMore = false
    /**
     * Created with the no-argument Handler constructor, so it posts to the looper of the thread
     * that built the fragment; onPause removes its callbacks.
     */
    private val mPlayWatchDog = Handler()

    private val MAX_RETRY_COUNT = 3

    override fun getLayoutId() = R.layout.fragment_recommed

    /**
     * Registering here and unregistering in onDestroyView ties EventBus delivery to the view's
     * lifetime, which matters because the subscribers touch synthetic view properties.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        EventBus.getDefault().register(this)
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    fun setLinearActionListener(linearActionListener: LinearActionListener) {
        this.mLinearActionListener = linearActionListener
    }

    fun setCategoryId(categoryId: Int) {
        this.mPageCategoryId = categoryId
    }

    /**
     * Builds a fresh, empty adapter each time the view is created, but loads nothing itself; data
     * arrives through pageLoadData, pull-to-refresh, setPageData or an injected video.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mPageNum = 1
        mVideoPageAdapter = VideoPageAdapter(R.layout.layout_video_page_item, ArrayList())
        val linearLayoutManager = PagerLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        // The pager layout manager reports page changes to a PageSelectListener that receives this
        // fragment.
        linearLayoutManager.setOnViewPagerListener(PageSelectListener(this))
        swipe_target.layoutManager = linearLayoutManager
        swipe_target.adapter = mVideoPageAdapter
        // Pull-to-refresh requests the first page again, with loadMore and pageFirstLoad both
        // false.
        swipe_refresh_layout.setOnRefreshListener { getVideos() }
        val footerView = LayoutInflater.from(activity).inflate(R.layout.layout_video_list_load_more, null)
        mVideoPageAdapter.setFooterView(footerView)

        // Only the recommend-category instance acts as the injector, and onDestroyView clears it
        // under the same check.
        if (isRecommendCategory()) {
            Log.e("videoInject", "view created")
            setVideoInjectorInstance(this)
        }

        mLinearActionListener?.onLinearViewCreated()

        // 60 dp converted to pixels; half of it is the remaining-scroll threshold below.
        val loadingHeight = CommonUtil.dip2px(activity, 60f)
        // Captured by the listener so that at most one slow-fetch report is sent per scroll
        // gesture; it resets when scrolling goes idle.
        var slowHasReported = false

        swipe_target.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // Only downward scrolling on the last page counts. Example: range 2000, extent
                // 1800, offset 180 leaves 20 px; at density 2 the threshold is 60 px, so one
                // report is sent.
                if (dy > 0) {
                    if (mSelectListPosition == mVideoPageAdapter.data.lastIndex) {
                        val vScrollOffset = swipe_target.computeVerticalScrollOffset()
                        val vScrollRange = swipe_target.computeVerticalScrollRange()
                        val remainHeight = vScrollRange - swipe_target.computeVerticalScrollExtent() - vScrollOffset
                        if (!slowHasReported && remainHeight < loadingHeight / 2) {
                            slowHasReported = true
                            httpFetchReport("FetchSlow", "https://speed.video-app.example/longvideoapi/video/distribute/category/videoList/v2")
                        }
                    }
                }
            }

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    slowHasReported = false
                }
            }
        })

        // The debug label starts from a saved preference; onRecommendDebugMode toggles it later.
        val debugMode = PrefUtils.getBoolean(context, "RECOMMEND_DEBUG_MODE", false)
        recommend_debug_text.visibility = if (debugMode) View.VISIBLE else View.GONE
        recommend_debug_text.setOnClickListener(RecommendDebugClickListener(this))
    }

    /**
     * Walks the view tree depth first. For each CommonPlayer it checks the window location of the
     * player's parent, not of the player, and calls back when x is 0 and y is above 0. Several
     * players that match can each trigger the callback.
     */
    internal fun findCurrentViewBean(rootView: View, callBack: (VideoBean) -> Unit) {
        if (rootView is ViewGroup) {
            for (i in 0 until rootView.childCount) {
                val childView = rootView.getChildAt(i)
                if (childView is CommonPlayer) {
                    val location = IntArray(2)
                    rootView.getLocationInWindow(location)
                    Log.e("find", "x = ${location[0]} , y = ${location[1]} , title = ${childView.videoBean?.title}")
                    if (location[0] == 0 && location[1] > 0) {
                        callBack(childView.videoBean)
                    }
                } else if (childView is ViewGroup) {
                    findCurrentViewBean(childView, callBack)
                }
            }
        }
    }

    /**
     * False whenever the fragment is not attached to a MainActivity, for example after it is
     * detached.
     */
    private fun isRecommendCategory() = if (activity is MainActivity) (activity as MainActivity).isRecommendCategory(mPageCategoryId) else false

    /**
     * Asks the listener to select its linear view first, then inserts the video at the current
     * page.
     */
    override fun inject(videoBean: VideoBean) {
        Log.e("videoInject", "start inject")
        mLinearActionListener?.selectLinear()
        insertVideo(videoBean)
    }

    /**
     * Returns one video per page: the one currently shown inside each page's nested list, at that
     * page's currentPosition. Together with getCurrentPosition this is what setPageData accepts
     * back.
     */
    fun getPageData(): List<VideoBean> {
        val list = mutableListOf<VideoBean>()
        for (videoData in mVideoPageAdapter.data) {
            list.add(videoData.listVideos[videoData.currentPosition])
        }
        return list
    }

    fun getCurrentPosition() = mSelectListPosition

    /**
     * Replaces all pages with one single-video page per entry. A negative position is clamped to
     * 0, but a position past the end is not clamped. Playback then starts with autoType 26.
     */
    fun setPageData(position: Int, videoList: List<VideoBean>) {
        loading_layout.visibility = View.GONE
        val videoPageEntityList = mutableListOf<VideoPageEntity>()
        mSelectListPosition = if (position < 0) 0 else position
        for ((currentPosition, videoBean) in videoList.withIndex()) {
            videoBean.belongPageSource = "speedApp-category"
            videoPageEntityList.add(VideoPageEntity(videoBean, 0, false, currentPosition, null, 0, mutableListOf(videoBean), false, false))
        }
        mVideoPageAdapter.setNewData(videoPageEntityList)
        swipe_target.scrollToPosition(mSelectListPosition)
        startPlay(26L, "userClickCover")
    }

    /**
     * Cancels in-flight requests through mRxManager, stops the refresh spinner and empties the
     * list.
     */
    fun cancelPageActions() {
        mRxManager.reset()
        swipe_refresh_layout.isRefreshing = false
        mVideoPageAdapter.setNewData(mutableListOf())
    }

    fun pageLoadData() {
        getVideos(pageFirstLoad = true)
    }

    /**
     * Nulling mTextAnimSet makes the next view build a new animation bound to its own
     * recommend_count_text.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        EventBus.getDefault().unregister(this)
        mTextAnimSet?.cancel()
        mTextAnimSet = null
        if (isRecommendCategory()) {
            setVideoInjectorInstance(null)
        }
    }

    /**
     * Places a video in the slot of the current page. Example: pages with tops [A,B,C,D] and D
     * selected; the video is inside B. B (index 1) is removed, D is now found at 2, the new page
     * goes in at 2 and D moves to 3. If the video is already the one playing, nothing changes. An
     * empty list inserts at 0. Any exception ends the insertion without effect beyond what already
     * ran.
     */
    fun insertVideo(videoBean: VideoBean) {
        try {
            // Reads the video shown inside the selected page; an out-of-range mSelectListPosition
            // throws and lands in the catch.
            val currentPlayedVideoId: Int = if (mVideoPageAdapter.data.size > 0) mVideoPageAdapter.data[mSelectListPosition].let { it.listVideos[it.currentPosition].id }
            else -1
            val currentTopVideoId: Int = if (mVideoPageAdapter.data.size > 0) mVideoPageAdapter.data[mSelectListPosition].topVideoBean.id
            else -1
            Log.e("insertVideo", "currentPlayedVideoId = $currentPlayedVideoId , currentTopVideoId = $currentTopVideoId")
            Log.e("insertVideo", (currentPlayedVideoId == videoBean.id).toString())
            if (currentPlayedVideoId == videoBean.id) {
                return
            }
            var existPosition = -1
            // If several pages contain the video, the last matching index is the one removed.
            for ((index, videoPageEntity) in mVideoPageAdapter.data.withIndex()) {
                for (profileVideoBean in videoPageEntity.listVideos) {
                    if (profileVideoBean.id == videoBean.id) {
                        existPosition = index
                    }
                }
            }
            if (existPosition != -1) {
                mVideoPageAdapter.remove(existPosition)
            }
            Log.e("insertVideo", "existPosition = $existPosition")
            // Looks up the current page again by top video id, because the removal may have
            // shifted its index down by one.
            var currentPosition = if (currentTopVideoId != -1) {
                mVideoPageAdapter.data.indexOfFirst { it.topVideoBean.id == currentTopVideoId }
            } else {
                0
            }
            Log.e("insertVideo", "currentPosition = $currentPosition , mSelectListPosition = $mSelectListPosition ")
            // When the removed page was the current page itself, the lookup gives -1 and the new
            // video takes that same index.
            if (currentPosition == -1) {
                if (existPosition == mSelectListPosition) {
                    currentPosition = mSelectListPosition
                }
            }
            Log.e("insertVideo", "currentPosition = $currentPosition")
            if (currentPosition != -1) {
                mInsertedWhenRefreshing = true
                Log.e("insertVideo", "mInsertedWhenRefreshing = $mInsertedWhenRefreshing")
                loading_layout.visibility = View.GONE
                // The scroll guide icon is requested only when the video lands at index 0.
                videoBean.showScrollGuideIcon = mInsertedWhenRefreshing && currentPosition == 0
                videoBean.pageCategoryId = mPageCategoryId
                // The follow window is shown automatically only for videos not marked as the last
                // cached video.
                if (!videoBean.isLastCachedVideo) {
                    videoBean.autoShowFollowWindow = true
                }
                if (!mInsertedWhenRefreshing && !hasHideScrollGuide) {
                    EventBus.getDefault().post(ScrollGuideHideEvent())
                }
                val videoPageEntity = VideoPageEntity(videoBean, 0, false, currentPosition, null, 0, mutableListOf(videoBean), false, false)
                // Requests the uploader's homepage head data, with uid 0 when the video has no
                // user; InsertVideoSubscriber receives the result for this video.
                mRxManager.add(UserService.getInstance().getHomepagehead(videoBean.user?.uid
                        ?: 0).subscribe(InsertVideoSubscriber(videoBean)))
                mVideoPageAdapter.addData(currentPosition, videoPageEntity)
                swipe_target.scrollToPosition(currentPosition)
                mSelectListPosition = currentPosition
                // All players are released before the inserted page is played, so the page that
                // was showing stops.
                GSYVideoManager.releaseAllVideos()
                mInsertVideoPending = true
                startPlay(21L, "autoStart")
                swipe_target.postDelayed({
                    mInsertVideoPending = false
                }, 500)
                mInsertedVideoId = videoBean.id
            }
        } catch (ex: Exception) {
        }
    }

    /**
     * A load-more runs only when none is in flight; any other call restarts from page 1. On
     * failure it retries: attempts with retryCount 0, 1 and 2 run, and after the third failure
     * (2+1 ≥ 3) it stops, so one call makes at most three requests.
     */
    internal fun getVideos(loadMore: Boolean = false, pageFirstLoad: Boolean = false, retryCount: Int = 0) {
        Log.e("nieqi", "RecommendMainFragment recommendFragment getVideos by categoryId = $mPageCategoryId")
        if (loadMore) {
            if (mIsLoadingMore) {
                return
            }
            mIsLoadingMore = true
        } else {
            mPageNum = 1
        }
        // mIsLoadingMore is cleared before a retry, so a retried load-more passes the guard again.
        // A toast appears on every failed attempt unless the message is empty or equals the one
        // excluded string.
        getData(VideoListCallback(this, loadMore, pageFirstLoad), failureCallback = {
            LogUtils.e(LogUtils.TAG, "failureCallback ret $it")
            mIsLoadingMore = false
            swipe_refresh_layout.isRefreshing = false
            if (!TextUtils.isEmpty(it) && it != "网络不给力") {
                ToastUtil.showToast(it)
            }
            if (retryCount + 1 >= 3) {
                mIsLoadingMore = false
                swipe_refresh_layout.isRefreshing = false
            } else {
                getVideos(loadMore, pageFirstLoad,retryCount + 1)
            }
        })
    }

    /**
     * Prefers the local cache: if it holds up to mPageSize videos for the category, those ids are
     * re-fetched and handled by VideoListSubscriber. Otherwise it asks the server for the category
     * page.
     */
    private fun getData(successCallback: (List<VideoBean>?, ExtData?, Boolean) -> Unit, failureCallback: (String) -> Unit) {
        // Returns after the toast without calling either callback.
        if (mPageCategoryId < 0) {
            ToastUtil.showToast("未知分类ID，请联系管理员")
            return
        }
        val cachedVideos = VideoCacheDao.getBatchCachedVideos(mPageCategoryId, mPageSize)
        if (cachedVideos.isNotEmpty()) {
            val videoIds = Utils.getVideoIdsFromCache(cachedVideos)
            Log.e("VideoCacheDao", "getVideosById = $videoIds")
            mRxManager.add(RequestService.getInstance().getVideosById(videoIds).subscribe(VideoListSubscriber(cachedVideos, successCallback, failureCallback)))
        } else {
            mRxManager.add(RequestService.getInstance().getCategoryVideoList(Gson().toJson(CategoryJsonBean(mPageCategoryId)), mPageNum, mPageSize, 1, "speedApp-category", App.get().h5MsgVid, App.get().cutBoard, App.get().cutBoardInfo)
                    .subscribe(object : BaseResponseSubscriber<MutableList<VideoBean>>() {
                        override fun responseOnError(message: String) {
                            super.responseOnError(message)
                            failureCallback(message)
                        }

                        override fun responseOnNext(t: MutableList<VideoBean>?) {

                        }

                        // Network path: it updates the global pre-request size, drops videos
                        // already shown, caches what is left for the category, and then passes the
                        // list on with false as the third argument.
                        override fun responseOnNext(t: MutableList<VideoBean>?, extData: ExtData?) {
                            super.responseOnNext(t, extData)
                            extData?.let {
                                Constants.DEFAULT_PRE_REQUEST_SIZE = it.preRequestSize
                                LogUtils.d(LogUtils.TAG, "preRequestSize:${Constants.DEFAULT_PRE_REQUEST_SIZE}")
                            }
                            // Filters the list in place, so the same list is cached and passed on;
                            // the return value is not needed.
                            filterDuplicateVideos(t)
                            if (t != null) {
                                VideoCacheDao.insertVideoCache(t, mPageCategoryId)
                            }
                            successCallback(t, extData, false)
                        }
                    }))
        }
    }

    /**
     * Removes, through the iterator, each fetched video whose id equals the top video id of any
     * current page; videos nested deeper in a page are not compared. Example: tops [5,8] and a
     * fetch of [8,9,5] gives [9]. A null list stays null.
     */
    private fun filterDuplicateVideos(t: MutableList<VideoBean>?): MutableList<VideoBean>? {
        Log.e("filterDuplicateVideos", "请求回来视频数：${t?.size}")
        t?.iterator()?.apply {
            while (hasNext()) {
                val timelineData = next()
                for (entity in mVideoPageAdapter.data) {
                    if (entity.topVideoBean.id == timelineData.id) {
                        Log.e("filterDuplicateVideos", "发现接口请求的视频，和当前列表中的重复了，移除该视频")
                        remove()
                        break
                    }
                }
            }
        }
        Log.e("filterDuplicateVideos", "过滤重复后的视频数：${t?.size}")
        return t
    }

    internal fun isCurrentPageShow(): Boolean {
        return if (activity is MainActivity) (activity as MainActivity).isCurrentPageShow(this) else false
    }

    /**
     * Returns null when no view holder is bound at that position (off screen or not yet laid out),
     * when the holder is not a BaseViewHolder, or when the lookup throws.
     */
    private fun getVideoPager(position: Int): VideoListPager? {
        return try {
            val viewHolder = swipe_target.findViewHolderForAdapterPosition(position)
            if (viewHolder is BaseViewHolder) viewHolder.getView<VideoListPager>(R.id.video_list_pager_view) else null
        } catch (ex: Exception) {
            ex.printStackTrace()
            null
        }
    }

    /**
     * Updates every video of every page whose uploader matches. An unfollow also resets
     * subscribeStatus to 0. Each changed page gets one payload notification, so only the follow
     * part is rebound.
     */
    @Subscribe
    fun onFollowEvent(followedEvent: FollowedEvent) {
        for ((index, videoPageEntity) in mVideoPageAdapter.data.withIndex()) {
            var changed = false
            for (videoBean in videoPageEntity.listVideos) {
                val user = videoBean.user
                if (user != null && user.uid == followedEvent.targetUid) {
                    videoBean.user?.followed = followedEvent.followed
                    if (!followedEvent.followed) {
                        videoBean.user?.subscribeStatus = 0
                    }
                    changed = true
                }
            }
            if (changed) {
                mVideoPageAdapter.notifyItemChanged(index, "VIDEO_PAGER_PAYLOAD_FOLLOW")
            }
        }
    }

    /**
     * Same walk as onFollowEvent, but only copies the subscribe status; the same payload rebinds
     * the follow area.
     */
    @Subscribe
    fun onUserSubscribeEvent(userSubscribeEvent: UserSubscribeEvent) {
        for ((index, videoPageEntity) in mVideoPageAdapter.data.withIndex()) {
            var changed = false
            for (videoBean in videoPageEntity.listVideos) {
                val user = videoBean.user
                if (user != null && user.uid == userSubscribeEvent.targetUid) {
                    videoBean.user?.subscribeStatus = userSubscribeEvent.subscribeStatus
                    changed = true
                }
            }
            if (changed) {
                mVideoPageAdapter.notifyItemChanged(index, "VIDEO_PAGER_PAYLOAD_FOLLOW")
            }
        }
    }

    /**
     * Shared request counter for getRecommendVideosOfInsert; the caller resets it before each
     * round.
     */
    private var mRecommendVideosOfInsertTryCount = 0
    /**
     * Collects exactly two recommendations, skipping ids in insertVideoRecommends and ids already
     * collected. It re-requests while fewer than two are held, up to five extra requests. Example:
     * [a excluded, b] keeps b, then [b, c] adds c and calls back with [b, c]. Only the success
     * path is overridden, so a failed request ends without calling back.
     */
    fun getRecommendVideosOfInsert(insertVideoRecommends: List<VideoBean>,
                                   insertVideoId: Int,
                                   currentVideos: MutableList<VideoBean>,
                                   callback: (List<VideoBean>, Int) -> Unit) {
        mRxManager.add(RequestService.getInstance().getRecommendVideos(insertVideoId, 2, "speedApp-category").subscribe(object : BaseResponseSubscriber<List<VideoBean>>() {
            override fun responseOnNext(t: List<VideoBean>) {
                for (currentVideoBean in t) {
                    val existIndex = insertVideoRecommends.indexOfFirst { it.id == currentVideoBean.id }
                    if (existIndex == -1 && currentVideos.size < 2 && currentVideos.none { it.id == currentVideoBean.id }) {
                        currentVideos.add(currentVideoBean)
                    }
                }
                if (currentVideos.size != 2 && mRecommendVideosOfInsertTryCount < 5) {
                    mRecommendVideosOfInsertTryCount++
                    getRecommendVideosOfInsert(insertVideoRecommends, insertVideoId, currentVideos, callback)
                } else {
                    callback(currentVideos, insertVideoId)
                }
            }
        }))
    }

    @Subscribe
    fun onVideoRecommendRequestFinishEvent(videoRecommendRequestFinishEvent: VideoRecommendRequestFinishEvent) {
        Log.e("nieqi-recommend", "onVideoRecommendRequestFinishEvent = ${videoRecommendRequestFinishEvent.id}")
        // Acts only on the video placed by the last insertVideo. Resetting the id right away,
        // before the async lookup returns, makes a repeated event for the same id do nothing.
        if (mInsertedVideoId == videoRecommendRequestFinishEvent.id) {
            mRecommendVideosOfInsertTryCount = 0
            getRecommendVideosOfInsert(videoRecommendRequestFinishEvent.recommendVideos, mInsertedVideoId, mutableListOf(), { realRecommendsOfInsert, id ->
                if (realRecommendsOfInsert.isNotEmpty()) {
                    val videoPageEntityList = mutableListOf<VideoPageEntity>()
                    realRecommendsOfInsert.forEachIndexed { index, videoBean ->
                        videoBean.belongPageSource = "speedApp-category"
                        videoPageEntityList.add(VideoPageEntity(videoBean, 0, false, mSelectListPosition + index + 1, null, 0, mutableListOf(videoBean), false, false))
                    }
                    // The new pages go directly below mSelectListPosition as it stands when the
                    // callback runs, which may differ from the moment of the request if the user
                    // has scrolled.
                    mVideoPageAdapter.addData(mSelectListPosition + 1, videoPageEntityList)
                }
                Log.e("nieqi",
                        "插入的视频ID：$id , 它的相关推荐为： ${Utils.getVideoIds(videoRecommendRequestFinishEvent.recommendVideos)}" +
                                "底部插入的推荐为：${Utils.getVideoIds(realRecommendsOfInsert)}")
            })
            mInsertedVideoId = 0
        }
    }

    @Subscribe
    fun onVideoRecommendLoadEvent(videoRecommendLoadEvent: VideoRecommendLoadEvent) {
        // Finds the page by its top video id and adds the first recommendation right after that
        // page's current nested position, then preloads its video file through the proxy.
        if (videoRecommendLoadEvent.currentPageEntity.pageType == 1000) {
            Log.e("nieqi-recommend", "onVideoRecommendLoadEvent ${videoRecommendLoadEvent.currentPageEntity.currentPosition}")
            val pagerVideoEntity = mVideoPageAdapter.data.find { it.topVideoBean.id == videoRecommendLoadEvent.currentPageEntity.topVideoBean.id }
            if (pagerVideoEntity != null) {
                val pagerInListPosition = mVideoPageAdapter.data.indexOf(pagerVideoEntity)
                Log.e("nieqi-recommend", "onVideoRecommendLoadEvent pagerInListPosition $pagerInListPosition")
                val videoListPager = getVideoPager(pagerInListPosition)
                videoListPager?.addRecommendVideo(pagerVideoEntity.currentPosition + 1, videoRecommendLoadEvent.recommendVideos[0])
                videoProxyPreload(videoRecommendLoadEvent.recommendVideos[0].videoPath)
            }
        }
    }

    @Subscribe
    fun onVideoRecommendStartCountEvent(videoRecommendStartCountEvent: VideoRecommendStartCountEvent) {
        Log.e("nieqi-recommend", "videoRecommendStartCountEvent: ${videoRecommendStartCountEvent.recommendVideoIndex}")
        // Chooses by what follows the current nested position: a different video there goes
        // through tapedNewRecommendVideo, an empty slot through tapedRecommendVideo, and the same
        // video is left alone. In every case the nested pager then moves to its next video with
        // code 22.
        if (videoRecommendStartCountEvent.currentPageEntity.pageType == 1000) {
            val pagerVideoEntity = mVideoPageAdapter.data.find { it.topVideoBean.id == videoRecommendStartCountEvent.currentPageEntity.topVideoBean.id }
            if (pagerVideoEntity != null) {
                val videoListPager = getVideoPager(mVideoPageAdapter.data.indexOf(pagerVideoEntity))
                val currentNextVideoBean = videoListPager?.getItemByPosition(pagerVideoEntity.currentPosition + 1)
                if (currentNextVideoBean != null) {
                    if (currentNextVideoBean.id != videoRecommendStartCountEvent.videoBean.id) {
                        videoListPager?.tapedNewRecommendVideo(pagerVideoEntity.currentPosition + 1, videoRecommendStartCountEvent.videoBean)
                    }
                } else {
                    videoListPager?.tapedRecommendVideo(pagerVideoEntity.currentPosition + 1, videoRecommendStartCountEvent.videoBean)
                }
                videoListPager?.scroll2NextVideo(22L)
            }
        }
    }

    @Subscribe
    fun onVideoRecommendTapdEvent(videoRecommendTapedEvent: VideoRecommendTapedEvent) {
        Log.e("nieqi-recommend", "videoRecommendTapedEvent: ${videoRecommendTapedEvent.recommendVideoIndex}")
        // Same selection as the start-count event, but the nested pager advances with code 25.
        if (videoRecommendTapedEvent.currentPageEntity.pageType == 1000) {
            val pagerVideoEntity = mVideoPageAdapter.data.find { it.topVideoBean.id == videoRecommendTapedEvent.currentPageEntity.topVideoBean.id }
            if (pagerVideoEntity != null) {
                val videoListPager = getVideoPager(mVideoPageAdapter.data.indexOf(pagerVideoEntity))
                val currentNextVideoBean = videoListPager?.getItemByPosition(pagerVideoEntity.currentPosition + 1)
                if (currentNextVideoBean != null) {
                    if (currentNextVideoBean.id != videoRecommendTapedEvent.videoBean.id) {
                        videoListPager?.tapedNewRecommendVideo(pagerVideoEntity.currentPosition + 1, videoRecommendTapedEvent.videoBean)
                    }
                } else {
                    videoListPager?.tapedRecommendVideo(pagerVideoEntity.currentPosition + 1, videoRecommendTapedEvent.videoBean)
                }
                videoListPager?.scroll2NextVideo(25L)
            }
        }
    }

    @Subscribe
    fun onVideoUnInterestEvent(videoUnInterestEvent: VideoUnInterestEvent) {
        // The last page is never removed. After the removal the next page slides into the same
        // index, so mSelectListPosition now points at it and startPlay plays it. Example: 5 pages,
        // selected 3, leaves 4 pages; 4−3=1 < 2 triggers a load-more.
        if (mSelectListPosition < mVideoPageAdapter.data.size - 1) {
            mVideoPageAdapter.remove(mSelectListPosition)
            if (mVideoPageAdapter.data.size - mSelectListPosition < 2) {
                getVideos(loadMore = true)
            }
            startPlay(12L, "userSlideSingle")
        }
    }

    /**
     * Drops any queued play or resume message first, so only the latest request reaches
     * mPlayHandler.
     */
    internal fun startPlay(autoType: Long, triggerType: String) {
        mPlayHandler.removeCallbacksAndMessages(null)
        val msg = mPlayHandler.obtainMessage()
        val data = Bundle()
        data.putLong("autoType", autoType)
        data.putString("triggerType", triggerType)
        msg.what = 1
        msg.data = data
        mPlayHandler.sendMessage(msg)
    }

    /**
     * Does nothing while the list is empty or an insertion is pending. Otherwise it arms a 1 s
     * watchdog and then either starts playback afresh or resumes.
     */
    fun resumePlay(retry: Boolean = false) {
        if (pageHasVideo()) {
            if (!mInsertVideoPending) {
                if (!retry) {
                    mPlayWatchDogRetryCount = 0
                }
                playerEventReport("speedApp-category", "videoPlayResume", 1)
                // Each resumePlay call posts its own watchdog. If nothing is playing after 1 s
                // while the page is shown, it calls resumePlay again, which posts the next
                // watchdog.
                mPlayWatchDog.postDelayed({
                    val currentPlayer = getCurrentPlayer()
                    val isPlaying = currentPlayer != null && currentPlayer.isInPlayingState
                    Log.e("resumePlay", "$this play watch dog find play : $isPlaying")
                    if (!isPlaying && isCurrentPageShow()) {
                        Log.e("resumePlay", "$this start to resume play")
                        mPlayWatchDogRetryCount++
                        if (mPlayWatchDogRetryCount < MAX_RETRY_COUNT) {
                            resumePlay(true)
                        }
                    } else {
                        playerEventReport("speedApp-category", "videoPlayResumeSuccess", 1)
                    }
                }, 1000)
                // With no listener on the global video manager, a full start is queued (autoType
                // 23); otherwise a resume message (what 2) replaces any queued one.
                if (GSYVideoManager.instance().listener() == null) {
                    startPlay(23L, "autoStart")
                } else {
                    mPlayHandler.removeCallbacksAndMessages(null)
                    val msg = mPlayHandler.obtainMessage()
                    msg.what = 2
                    mPlayHandler.sendMessage(msg)
                }
            }
        }
    }

    /**
     * Only the watchdog is cleared here; messages already queued on mPlayHandler stay.
     */
    override fun onPause() {
        super.onPause()
        Log.e("resumePlay", "onPause")
        mPlayWatchDog.removeCallbacksAndMessages(null)
    }

    /**
     * Waits until the RecyclerView has no pending adapter updates, so the payload reaches the
     * holder that is actually at mSelectListPosition after addData, remove or setNewData. When the
     * page is not shown, the message is used up without effect.
     */
    private val mPlayHandler = object : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            Log.e("nieqi", "vertical ${if (msg.what == 1) "play" else "resume"} handler execute...$mHandlerRetryCount")
            // A null view also takes the retry branch below.
            if (swipe_target != null && !swipe_target.hasPendingAdapterUpdates()) {
                mHandlerRetryCount = 1
                if (isCurrentPageShow()) {
                    if (msg.what == 1) {
                        val autoType = msg.data.getLong("autoType")
                        val triggerType = msg.data.getString("triggerType")
                        mVideoPageAdapter.notifyItemChanged(mSelectListPosition, PlayPayload(autoType, triggerType ?: ""))
                    } else if (msg.what == 2) {
                        mVideoPageAdapter.notifyItemChanged(mSelectListPosition, ResumePayload())
                    }
                }
            } else {
                // adapter updates still pending: retry shortly with the same message
                mHandlerRetryCount++
                val message = obtainMessage()
                message.what = msg.what
                message.data = msg.data
                // The counter starts at 1, so at most 99 retries run 10 ms apart (about one
                // second) before the message is dropped and the counter reset.
                if (mHandlerRetryCount < 100) {
                    sendMessageDelayed(message, 10)
                } else {
                    mHandlerRetryCount = 1
                }
            }
        }
    }
    /**
     * Shared by all queued messages; a successful pass or a give-up resets it to 1.
     */
    private var mHandlerRetryCount = 1

    /**
     * Null when the selected page's pager is not bound or has no current player.
     */
    fun getCurrentPlayer() = getVideoPager(mSelectListPosition)?.getCurrentPlayer()

    /**
     * The isInitialized check lets this run before onViewCreated has created the adapter.
     */
    override fun pageHasVideo() = ::mVideoPageAdapter.isInitialized && mVideoPageAdapter.data.size > 0

    /**
     * Ignored while a refresh is already showing. Otherwise it cancels in-flight requests and
     * reloads page 1 after 500 ms.
     */
    fun refreshFromTabReClick() {
        if (!swipe_refresh_layout.isRefreshing) {
            swipe_refresh_layout.isRefreshing = true
            mRxManager.reset()
            swipe_refresh_layout.postDelayed({
                getVideos()
            }, 500)
        }
    }

    internal var mUpdateCountDismissHandler = Handler()

    /**
     * Clears pending dismiss callbacks, hides the count text and cancels the animation. It then
     * restores scale and alpha to 1, because the animation leaves them at 0 and 0.4.
     */
    internal fun resetUpdateCountDismissAnimation() {
        mUpdateCountDismissHandler.removeCallbacksAndMessages(null)
        recommend_count_text.visibility = View.GONE
        mTextAnimSet?.cancel()
        recommend_count_text.scaleX = 1f
        recommend_count_text.scaleY = 1f
        recommend_count_text.alpha = 1f
    }

    /**
     * The animation is built once per view and reused afterwards, bound to the recommend_count_text view
     * present at creation. It shrinks to zero and fades to 40% over 500 ms, then hides the text.
     */
    internal val updateCountDismissAnimation: AnimatorSet get() {
        if (mTextAnimSet != null) {
            return mTextAnimSet!!
        }
        val scaleX = ObjectAnimator.ofFloat(recommend_count_text, "scaleX", 1f, 0f)
        val scaleY = ObjectAnimator.ofFloat(recommend_count_text, "scaleY", 1f, 0f)
        val alpha = ObjectAnimator.ofFloat(recommend_count_text, "alpha", 1f, 0.4f)
        mTextAnimSet = AnimatorSet()
        mTextAnimSet?.playTogether(scaleX, scaleY, alpha)
        mTextAnimSet?.duration = 500
        // AnimatorSet also calls onAnimationEnd after cancel, so cancelling hides the text too;
        // the null check covers a view that is already gone.
        mTextAnimSet?.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                super.onAnimationEnd(animation)
                if (recommend_count_text != null) {
                    recommend_count_text.visibility = View.GONE
                }
            }
        })
        return mTextAnimSet!!
    }

    @Subscribe
    fun onFullScreenEvent(fullScreenEvent: FullScreenEvent) {
        // Scrolls back to the selected page; the safe call skips this when the view no longer
        // exists.
        swipe_target?.scrollToPosition(mSelectListPosition)
    }

    @Subscribe
    fun onRecommendDebugMode(recommendDebugModeEvent: RecommendDebugModeEvent) {
        // Applies the debug flag at runtime; onViewCreated applies the saved value at start.
        recommend_debug_text.visibility = if (recommendDebugModeEvent.debug) View.VISIBLE else View.GONE
    }

    fun getPageCategoryId() = mPageCategoryId

}

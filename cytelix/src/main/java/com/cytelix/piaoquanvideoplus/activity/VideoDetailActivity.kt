/*
 * Shows a vertical, page-by-page feed of videos with one page per video. Each launcher hands its
 * starting list over through the shared sInitVideoList and passes a pageFrom code and paging data
 * as intent extras. onCreate turns the list into VideoPageEntity pages, picks a page-source label
 * and scrolls to the selected video. getVideos then loads more pages from the service that matches
 * pageFrom, and handleVideoListData appends them. Playback requests go through startPlay to
 * mPlayHandler, which waits until the RecyclerView has no pending adapter updates and then sends a
 * PlayPayload or ResumePayload to the page at mSelectListPosition. EventBus subscribers keep
 * follow state, recommendations and inserted pages in step, and a deletion event closes the
 * screen.
 */
package com.cytelix.piaoquanvideoplus.activity

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager

import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.cytelix.piaoquanvideoplus.R
import com.cytelix.piaoquanvideoplus.activity.search.SearchVideoResultBean
import com.cytelix.piaoquanvideoplus.adapter.PlayPayload
import com.cytelix.piaoquanvideoplus.adapter.ResumePayload
import com.cytelix.piaoquanvideoplus.adapter.VideoPageAdapter
import com.cytelix.piaoquanvideoplus.adapter.VideoPageEntity
import com.cytelix.piaoquanvideoplus.api.CreateService
import com.cytelix.piaoquanvideoplus.api.RequestService
import com.cytelix.piaoquanvideoplus.api.UserService
import com.cytelix.piaoquanvideoplus.base.BaseActivity
import com.cytelix.piaoquanvideoplus.bean.SingleFollowData
import com.cytelix.piaoquanvideoplus.bean.VideoBean
import com.cytelix.piaoquanvideoplus.common.FollowedEvent
import com.cytelix.piaoquanvideoplus.common.UserSubscribeEvent
import com.cytelix.piaoquanvideoplus.common.VideoDeletedEvent
import com.cytelix.piaoquanvideoplus.common.VideoRecommendLoadEvent
import com.cytelix.piaoquanvideoplus.common.VideoRecommendRequestFinishEvent
import com.cytelix.piaoquanvideoplus.common.VideoRecommendStartCountEvent
import com.cytelix.piaoquanvideoplus.common.VideoRecommendTapedEvent
import com.cytelix.piaoquanvideoplus.common.playerEventReport
import com.cytelix.piaoquanvideoplus.h5.redpacket.doAfterGetActivityInfo
import com.cytelix.piaoquanvideoplus.http.BaseResponseSubscriber
import com.cytelix.piaoquanvideoplus.http.RxManager
import com.cytelix.piaoquanvideoplus.player.CommonPlayer
import com.cytelix.piaoquanvideoplus.player.ExpandOrientationUtils
import com.cytelix.piaoquanvideoplus.player.GsyVideoStatusManager
import com.cytelix.piaoquanvideoplus.util.ToastUtil
import com.cytelix.piaoquanvideoplus.util.Utils
import com.cytelix.piaoquanvideoplus.view.BetterGesturesRecyclerView
import com.cytelix.piaoquanvideoplus.view.VideoListPager
import com.cytelix.piaoquanvideoplus.view.recycler.OnPagerListener
import com.cytelix.piaoquanvideoplus.view.recycler.PagerLayoutManager
import com.shuyu.gsyvideoplayer.GSYVideoManager
import com.shuyu.gsyvideoplayer.utils.Debuger

import kotlinx.android.synthetic.main.activity_video_detail.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class VideoDetailActivity : BaseActivity() {
    /**
     * Backs the pager. Its data list is what lasTimestamp, the prefetch check in onPageSelected
     * and the event handlers read to find pages and positions.
     */
    private lateinit var mVideoPageAdapter: VideoPageAdapter
    /**
     * Makes onBackPressed run super.onBackPressed and GSYVideoManager.releaseAllVideos only once,
     * even if back is pressed again while the activity is finishing.
     */
    private var mIsBackPressed = false
    /**
     * The entry code from the "pageFrom" extra. It picks the page-source label in onCreate and the
     * request that getVideos sends. It is 0 when the extra is absent, and getVideos has no branch
     * for 0.
     */
    private var mPageFrom = 0
    /**
     * Page index for the sources that page by number: hot collection videos, search and reproduce
     * lists. handleVideoListData increments it after every non-null response, even an empty one.
     */
    private var mPageNum = 1
    private var mIsShare = true
    /**
     * Id of the video whose recommendation-finished event makes this screen insert extra pages
     * after the current one. onCreate sets it only for pageFrom 5, and
     * onVideoRecommendRequestFinishEvent resets it to 0 after the first matching event.
     */
    private var mInsertedVideoId = 0
    private var sortType = 1 // 1:最热 2:最新发布
    private var userId = 0
    private var groupId = 0
    /**
     * Page size for every request in getVideos except search, which passes 10 as a literal.
     */
    private val pageSize = 10
    /**
     * Allows one getVideos request at a time. getVideos returns early while it is true, and each
     * subscriber's requestComplete clears it.
     */
    private var mIsLoadingMore = false
    /**
     * Set when a non-initial response brings no videos. onPageSelected then stops prefetching.
     * Only the pull-to-refresh handler clears it again.
     */
    private var mLoadMoreEnd = false
    /**
     * Adapter position of the page now on screen. Play and resume payloads, getCurrentPlayer and
     * inserted recommendations all target this index.
     */
    private var mSelectListPosition = 0
    /**
     * When another screen sets this to false, the next onPause leaves the player running and sets
     * the flag back to true. The override therefore covers a single pause.
     */
    var pausePlayerWhenActivityPause = true
    /**
     * Runs the delayed dismissal of the update-count label. The refresh handler and onDestroy
     * clear it so a stale dismissal does not fire.
     */
    private var mUpdateCountDismissHandler = Handler()
    /**
     * Built once by getUpdateCountDismissAnimation and reused. The refresh handler cancels it.
     */
    private var mTextAnimSet: AnimatorSet? = null
    /**
     * Counts extra requests made by getRecommendVideosOfInsert. It is reset to 0 for each matching
     * event and caps the retries at 5.
     */
    private var mRecommendVideosOfInsertTryCount = 0
    private var mPlayWatchDogRetryCount = 0
    private var mSearchKeyword = ""
    private var mProjectId = ""
    /**
     * Written into each VideoBean.belongPageSource and passed to playerEventReport. This default
     * stays when the when block in onCreate has no case for mPageFrom, for example 0 or 5.
     */
    private var mPageSource = "speedApp-videoDetail"

    companion object {
        /** The videos a launcher hands to the detail page (too many for an extra). */
        var sInitVideoList: MutableList<VideoBean> = mutableListOf()

        /**
         * pageFrom is 8 for the user's own uploads and 1 otherwise. getVideos loads both through
         * the collection services with groupId and userId. For 8 it also keeps only videos whose
         * isAuditAndTranscodeAvailable is true.
         */
        fun launchVideoDetailFromUserVideos(
            context: Context?,
            videoList: ArrayList<VideoBean>,
            selectedVideoBean: VideoBean,
            pageNum: Int,
            sortType: Int,
            groupId: Int,
            userId: Int,
            isSelfUploadVideo: Boolean
        ) {
            context?.let {
                val intent = Intent(it, VideoDetailActivity::class.java)
                intent.putExtra("selectedVideoBean", selectedVideoBean)
                // The list is assigned by reference just before startActivity. The new activity's
                // onCreate copies it and then replaces it with an empty list, so the list assigned
                // last before that onCreate is the one shown.
                sInitVideoList = videoList
                intent.putExtra("pageNum", pageNum)
                intent.putExtra("sortType", sortType)
                intent.putExtra("groupId", groupId)
                intent.putExtra("userId", userId)
                intent.putExtra(
                    "pageFrom",
                    if (isSelfUploadVideo) 8 else 1
                )
                it.startActivity(intent)
            }

        }

        /**
         * Uses pageFrom 2. getVideos pages favorites by the lastTimestamp of the last loaded video
         * rather than by pageNum, so the pageNum extra only seeds a counter this source does not
         * send.
         */
        fun lauchVideoDetailFromFavoriteVideos(
            context: Context?,
            videoList: ArrayList<VideoBean>,
            selectedVideoBean: VideoBean,
            pageNum: Int,
            userId: Int,
            isShare: Boolean = true
        ) {
            context?.let {
                val intent = Intent(it, VideoDetailActivity::class.java)
                intent.putExtra("selectedVideoBean", selectedVideoBean)
                sInitVideoList = videoList
                intent.putExtra("pageNum", pageNum)
                intent.putExtra("userId", userId)
                intent.putExtra("pageFrom", 2)
                intent.putExtra("isShare", isShare)
                it.startActivity(intent)
            }
        }

        /**
         * Passes no list, so onCreate starts with no pages and calls getVideos(initFetch = true).
         * pageFrom 3 is the only entry that enables pull-to-refresh and the update-count label.
         */
        fun launchVideoDetailFromFollow(context: Context?, userId: Int) {
            context?.let {
                val intent = Intent(it, VideoDetailActivity::class.java)
                intent.putExtra("userId", userId)
                intent.putExtra("pageFrom", 3)
                it.startActivity(intent)
            }
        }

        /**
         * Uses pageFrom 6. getVideos sends the keyword with mPageNum, starting from the page
         * number the search screen passes in.
         */
        fun launchVideoDetailFromSearch(
            context: Context?,
            videoList: ArrayList<VideoBean>,
            selectedVideoBean: VideoBean,
            pageNum: Int,
            searchKeyword: String
        ) {
            context?.let {
                val intent = Intent(it, VideoDetailActivity::class.java)
                intent.putExtra("selectedVideoBean", selectedVideoBean)
                sInitVideoList = videoList
                intent.putExtra("pageNum", pageNum)
                intent.putExtra("searchKeyword", searchKeyword)
                intent.putExtra("pageFrom", 6)
                it.startActivity(intent)
            }
        }

        /**
         * pageFrom defaults to 11, and callers may pass 12. getVideos loads both through
         * listReproduceVideo with projectId, page number and sortType.
         */
        fun launchVideoDetailFromCreateCase(
            context: Context,
            videoList: ArrayList<VideoBean>,
            selectedVideoBean: VideoBean,
            pageNum: Int,
            sortType: Int,
            projectId: String,
            pageFrom: Int = 11
        ) {
            val intent = Intent(context, VideoDetailActivity::class.java)
            intent.putExtra("selectedVideoBean", selectedVideoBean)
            sInitVideoList = videoList
            intent.putExtra("pageNum", pageNum)
            intent.putExtra("projectId", projectId)
            intent.putExtra("sortType", sortType)
            intent.putExtra("pageFrom", pageFrom)
            context.startActivity(intent)
        }

        /**
         * Uses pageFrom 7, which shares the search page-source label. getVideos has no branch for
         * 7, so only the passed list is shown.
         */
        fun launchVideoDetailFromSearchRecommend(
            context: Context?,
            videoList: ArrayList<VideoBean>,
            selectedVideoBean: VideoBean
        ) {
            context?.let {
                val intent = Intent(it, VideoDetailActivity::class.java)
                intent.putExtra("selectedVideoBean", selectedVideoBean)
                sInitVideoList = videoList
                intent.putExtra("pageFrom", 7)
                it.startActivity(intent)
            }
        }

        /**
         * Uses pageFrom 9, which has a page-source label but no loading branch in getVideos.
         */
        fun launchVideoDetailFromCreateCourse(context: Context, videoList: MutableList<VideoBean>, videoBean: VideoBean) {
            val intent = Intent(context, VideoDetailActivity::class.java)
            intent.putExtra("selectedVideoBean", videoBean)
            sInitVideoList = videoList
            intent.putExtra("pageFrom", 9)
            context.startActivity(intent)
        }

        /**
         * With a bean, the list is just that one video. Otherwise the video is fetched by id first
         * and the screen is started from responseOnNext, so nothing opens if the request produces
         * no value.
         */
        fun launchVideoDetailFromMessageByVideoId(context: Context, videoId: Int = 0, videoBean: VideoBean? = null) {
            if (videoBean != null) {
                val intent = Intent(context, VideoDetailActivity::class.java)
                intent.putExtra("selectedVideoBean", videoBean)
                sInitVideoList = mutableListOf(videoBean)
                intent.putExtra("pageFrom", 10)
                context.startActivity(intent)
            } else {
                RxManager().add(RequestService.getInstance().getVideoDetail(videoId).subscribe(object: BaseResponseSubscriber<VideoBean>(true) {
                    override fun responseOnNext(t: VideoBean) {
                        val intent = Intent(context, VideoDetailActivity::class.java)
                        intent.putExtra("selectedVideoBean", t)
                        sInitVideoList = mutableListOf(t)
                        intent.putExtra("pageFrom", 10)
                        context.startActivity(intent)
                    }
                }))
            }

        }
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_video_detail
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registers this activity so the @Subscribe methods below receive follow, subscribe,
        // recommendation and deletion events.
        EventBus.getDefault().register(this)
        // Turns on a translucent status bar on API 19 and above, so content can draw behind it.
        if (Build.VERSION.SDK_INT >= 19) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        }
        mPageFrom = intent.getIntExtra("pageFrom", 0)
        mPageNum = intent.getIntExtra("pageNum", 1)
        mIsShare = intent.getBooleanExtra("isShare", true)
        // The initial list is copied out of sInitVideoList and the shared reference reset to a new
        // empty list, so it holds no videos after launch and the next launcher has to set it again.
        val videos = ArrayList<VideoBean>()
        videos.addAll(sInitVideoList)
        sInitVideoList = mutableListOf()
        // The selected video is matched against the copied list by id, not by object identity.
        val selectedVideoBean = intent.getParcelableExtra<VideoBean>("selectedVideoBean")
        // Only pageFrom 5 remembers the selected video's id for later insertion of recommended
        // pages.
        if (mPageFrom == 5) {
            mInsertedVideoId = selectedVideoBean.id
        }
        val selectedPosition = videos.indexOfFirst {
            it.id == selectedVideoBean.id
        }
        sortType = intent.getIntExtra("sortType", 1)
        userId = intent.getIntExtra("userId", 0)
        groupId = intent.getIntExtra("groupId", 0)
        mSearchKeyword = intent.getStringExtra("searchKeyword") ?: ""
        mProjectId = intent.getStringExtra("projectId") ?: ""
        // Codes that have no case here, such as 0 or 5, keep the default label.
        when (mPageFrom) {
            1 -> {
                mPageSource = "speedApp-videoDetail_userHomePage"
            }
            2 -> {
                mPageSource = "speedApp-videoDetail_favorite"
            }
            6, 7 -> {
                mPageSource = "speedApp-videoDetail_search"
            }
            3 -> {
                mPageSource = "speedApp-followSingle"
            }
            8 -> {
                mPageSource = "speedApp-videoDetail_upload"
            }
            9 -> {
                mPageSource = "speedApp-videoDetail_create"
            }
            10 -> {
                mPageSource = "speedApp-videoDetail_message"
            }
            11 -> {
                mPageSource = "speedApp-videoDetail_reproduceCollection_child"
            }
            12 -> {
                mPageSource = "speedApp-videoDetail_reproduceCollection_father"
            }
        }
        // Builds one page per video, each of pageType 1001, which the recommendation event
        // handlers require. currentPosition is the index in the initial list, so a three-video
        // list gives positions 0, 1 and 2.
        val videoPageDatas = mutableListOf<VideoPageEntity>()
        videos.forEachIndexed { index, it ->
            it.belongPageSource = mPageSource
            videoPageDatas.add(
                VideoPageEntity(
                    listVideos = mutableListOf(it),
                    topVideoBean = it,
                    pageType = 1001,
                    overrideLastTimeStamp = true,
                    currentPosition = index
                )
            )
        }
        mVideoPageAdapter =
            VideoPageAdapter(
                R.layout.layout_video_page_item,
                videoPageDatas
            )
        val linearLayoutManager = PagerLayoutManager(this, RecyclerView.VERTICAL, false)
        linearLayoutManager.setOnViewPagerListener(object : OnPagerListener {
            override fun onInitComplete() {
            }

            override fun onPageRelease(isNext: Boolean, position: Int) {
            }

            // Called when the pager settles on a page. It updates the selection, releases the old
            // players, queues playback and may prefetch more videos.
            override fun onPageSelected(position: Int, isBottom: Boolean) {
                Debuger.printfError("nieqi", "page $position selected")
                // Ignores a report for the page that is already selected, so playback does not
                // restart or release itself.
                if (position == mSelectListPosition) {
                    return
                }
                // The direction comes from the old and new positions. For example, moving from 2
                // to 3 counts as the next page and uses autoType 12; moving back uses 11.
                val isNextPage = position - mSelectListPosition > 0
                mSelectListPosition = position
                // Players are released only outside full-screen, so a full-screen player survives
                // a page change.
                if (GSYVideoManager.isFullState(this@VideoDetailActivity).not()) {
                    doAfterGetActivityInfo(
                        withHandler = false,
                        runnable = { }
                    )
                    GSYVideoManager.releaseAllVideos()
                }
                // Queues playback only when the adapter has an item at the new position.
                if (mVideoPageAdapter.getItem(mSelectListPosition) != null) {
                    startPlay(if (isNextPage) 12 else 11, "userSlideSingle")
                }
                // Prefetches while moving forward when fewer than three pages remain. With 10
                // pages, landing on position 8 gives 10 - 8 = 2, which is below 3, so getVideos
                // runs. Landing on 7 gives 3 and does not.
                if (isNextPage && mLoadMoreEnd.not() && mVideoPageAdapter.data.size - mSelectListPosition < 3) {
                    getVideos()
                }
            }
        })
        detail_list_pager.layoutManager = linearLayoutManager
        // The bottom edge only logs. At the top, every source except follow shows a toast; the
        // follow page has pull-to-refresh there instead.
        detail_list_pager.setEdgeListener(object : BetterGesturesRecyclerView.EdgeListener {
            override fun onVerticalBottom() {
                Debuger.printfError("onVerticalBottom")

            }

            override fun onVerticalTop() {
                Debuger.printfError("onVerticalTop")
                if (mPageFrom != 3) {
                    ToastUtil.showToast("到顶啦～")
                }
            }

        }
        )
        detail_list_pager.adapter = mVideoPageAdapter
        // Releases any player still alive from an earlier screen before the first page queues its
        // own playback.
        GSYVideoManager.releaseAllVideos()
        user_page_back.setOnClickListener {
            onBackPressed()
        }
        // Clamps a missing selection (-1) to the first page.
        mSelectListPosition = Math.max(selectedPosition, 0)
        if (videoPageDatas.size > 0) {
            detail_list_pager.scrollToPosition(mSelectListPosition)

            // Loads more at once when the selected video is the last page. For example, 5 pages
            // with position 4 gives 5 - 4 = 1, which is below 2.
            if (videoPageDatas.size - mSelectListPosition < 2) {
                getVideos()
            }
            // The request goes through mPlayHandler, which waits out pending adapter updates
            // before it targets mSelectListPosition.
            startPlay( 15, "autoStart")
        } else {
            // With no initial list, the loading view stays up until requestComplete.
            // handleVideoListData starts playback itself on this initial fetch.
            loading_layout.visibility = View.VISIBLE
            getVideos(initFetch = true)
        }
        if (mPageFrom == 3) {
            detail_refresh_layout.setEnabled(true)
            detail_refresh_layout.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
                override fun onRefresh() {
                    // Clears request state, paging flags, the selection and the pages, then hides
                    // the update label. The label's scale and alpha go back to 1 because the
                    // dismiss animation leaves them at their end values. It then reloads as an
                    // initial fetch, which shows the label again if there are updates.
                    mRxManager.reset()
                    mIsLoadingMore = false
                    mLoadMoreEnd = false
                    mSelectListPosition = 0
                    mVideoPageAdapter.data.clear()
                    mVideoPageAdapter.notifyDataSetChanged()
                    mUpdateCountDismissHandler.removeCallbacksAndMessages(null)
                    update_count_text.visibility = View.GONE
                    mTextAnimSet?.cancel()
                    update_count_text.scaleX = 1f
                    update_count_text.scaleY = 1f
                    update_count_text.alpha = 1f
                    getVideos(initFetch = true)
                }

            })
        } else {
            detail_refresh_layout.setEnabled(false)
        }
        // Sets the empty view shown when there are no pages and the footer shown after the last
        // page.
        mVideoPageAdapter.setEmptyView(R.layout.layout_follow_empty)
        val loadMoreView = LayoutInflater.from(this).inflate(R.layout.layout_video_list_load_end, null)
        mVideoPageAdapter.setFooterView(loadMoreView)
    }

    /**
     * Returns null when the page's holder is not bound, for example off-screen, or cannot supply
     * the pager view. A failed cast or lookup is caught rather than thrown.
     */
    private fun getVideoPager(position: Int): VideoListPager? {
        val holder = detail_list_pager.findViewHolderForAdapterPosition(position)
        return try {
            (holder as BaseViewHolder).getView<VideoListPager>(R.id.video_list_pager_view)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * The player of the visible page, or null when its holder or current player is not available.
     */
    fun getCurrentPlayer(): CommonPlayer? {
        val pager = getVideoPager(mSelectListPosition)
        return pager?.getCurrentPlayer()
    }

    /**
     * Updates every video by the followed user on every page. An unfollow also resets
     * subscribeStatus to 0. Only pages that changed are notified, and the payload string lets the
     * holder refresh just the follow state.
     */
    @Subscribe
    fun onFollowEvent(followedEvent: FollowedEvent) {
        mVideoPageAdapter.data.forEachIndexed { index, videoPageEntity ->
            var hasEdited = false
            videoPageEntity.listVideos.forEach {
                val user = it.user
                if (user != null && user.uid == followedEvent.getTargetUid()) {
                    it.user?.followed = followedEvent.followed
                    if (followedEvent.followed.not()) {
                        it.user?.subscribeStatus = 0
                    }
                    hasEdited = true
                }
            }
            if (hasEdited) {
                mVideoPageAdapter.notifyItemChanged(index, "VIDEO_PAGER_PAYLOAD_FOLLOW")
            }
        }
    }
    /* 订阅、取消订阅 */
    @Subscribe
    fun onUserSubscribeEvent(userSubscribeEvent: UserSubscribeEvent) {
        // Works like onFollowEvent but copies only subscribeStatus, and reuses the same follow
        // payload to refresh the page.
        mVideoPageAdapter.data.forEachIndexed { index, videoPageEntity ->
            var hasEdited = false
            videoPageEntity.listVideos.forEach {
                val user = it.user
                if (user != null && user.uid == userSubscribeEvent.getTargetUid()) {
                    it.user?.subscribeStatus  = userSubscribeEvent.subscribeStatus
                    hasEdited = true
                }
            }
            if (hasEdited) {
                mVideoPageAdapter.notifyItemChanged(index, "VIDEO_PAGER_PAYLOAD_FOLLOW")
            }
        }
    }

    /**
     * The event's page entity is matched to a page here by top video id. Nothing happens if no
     * page matches or its holder is not bound. Only the first recommended video is added, in the
     * slot after currentPosition.
     */
    @Subscribe
    fun onVideoRecommendLoadEvent(videoRecommendLoadEvent: VideoRecommendLoadEvent) {
        val pagerEntity = videoRecommendLoadEvent.currentPageEntity
        if (pagerEntity.pageType == 1001) {
            Debuger.printfError("nieqi", "onVideoRecommendLoadEvent")
            val pagerEntity = mVideoPageAdapter.data.find { it.topVideoBean.id == videoRecommendLoadEvent.currentPageEntity.topVideoBean.id }
            pagerEntity?.let {
                val targetPager = getVideoPager(mVideoPageAdapter.data.indexOf(it))
                targetPager?.addRecommendVideo(
                    itemPosition = it.currentPosition + 1, // 新增最底下的推荐视频
                    videoBean = videoRecommendLoadEvent.recommendVideos[0]
                )
            }

        }
    }

    /**
     * Fills the slot after currentPosition with the event's video. It inserts when the slot is
     * empty, replaces when it holds a different id, and keeps it when the ids match. It then
     * scrolls that pager on with code 22.
     */
    @Subscribe
    fun onVideoRecommendStartCountEvent(videoRecommendStartCountEvent: VideoRecommendStartCountEvent) {
        val pagerEntity = videoRecommendStartCountEvent.currentPageEntity
        if (pagerEntity.pageType == 1001) {
            Debuger.printfError("nieqi", "videoRecommendStartCountEvent: $videoRecommendStartCountEvent")
            val pagerEntity = mVideoPageAdapter.data.find { it.topVideoBean.id == videoRecommendStartCountEvent.currentPageEntity.topVideoBean.id }
            pagerEntity?.let {
                val targetPager = getVideoPager(mVideoPageAdapter.data.indexOf(it))
                val srcVideoBean = targetPager?.getItemByPosition(it.currentPosition + 1)
                if (srcVideoBean == null) {
                    targetPager?.tapedRecommendVideo(it.currentPosition + 1, videoRecommendStartCountEvent.videoBean)
                } else {
                    if (srcVideoBean.id != videoRecommendStartCountEvent.videoBean.id) {
                        targetPager?.tapedNewRecommendVideo(it.currentPosition + 1, videoRecommendStartCountEvent.videoBean)
                    }
                }
                targetPager?.scroll2NextVideo(22)
            }
        }
    }

    /**
     * Same slot logic as onVideoRecommendStartCountEvent, but it scrolls with code 25.
     */
    @Subscribe
    fun onVideoRecommendTapdEvent(videoRecommendTapedEvent: VideoRecommendTapedEvent) {
        val pagerEntity = videoRecommendTapedEvent.currentPageEntity
        if (pagerEntity.pageType == 1001) {
            Debuger.printfError("nieqi", "videoRecommendTapedEvent: $videoRecommendTapedEvent")
            val pagerEntity = mVideoPageAdapter.data.find { it.topVideoBean.id == videoRecommendTapedEvent.currentPageEntity.topVideoBean.id }
            pagerEntity?.let {
                val targetPager = getVideoPager(mVideoPageAdapter.data.indexOf(it))
                val srcVideoBean = targetPager?.getItemByPosition(it.currentPosition + 1)
                if (srcVideoBean == null) {
                    targetPager?.tapedRecommendVideo(it.currentPosition + 1, videoRecommendTapedEvent.videoBean)
                } else {
                    if (srcVideoBean.id != videoRecommendTapedEvent.videoBean.id) {
                        targetPager?.tapedNewRecommendVideo(it.currentPosition + 1, videoRecommendTapedEvent.videoBean)
                    }
                }
                targetPager?.scroll2NextVideo(25)
            }
        }
    }

    /**
     * Turns a response into pages. A null or empty non-initial response marks the end. An empty
     * initial fetch does not, so a later refresh or prefetch can still try. New positions continue
     * from the adapter size, so 10 existing pages plus 3 new ones get 10, 11 and 12.
     */
    fun handleVideoListData(t: List<VideoBean>?, initFetch: Boolean = false) {
        if (Utils.isListEmpty(t) && initFetch.not()) {
            mLoadMoreEnd = true
        }
        t?.let {
            if (it.isNotEmpty()) {
                val pageDatas = mutableListOf<VideoPageEntity>()
                var index = mVideoPageAdapter.data.size
                it.forEachIndexed { _, it ->
                    it.belongPageSource = mPageSource
                    pageDatas.add(
                        VideoPageEntity(
                            listVideos = mutableListOf(it),
                            topVideoBean = it,
                            pageType = 1001,
                            overrideLastTimeStamp = true,
                            currentPosition = index++
                        )
                    )
                }
                // Playback is queued before addData, and mPlayHandler waits until the added pages
                // have been applied.
                if (initFetch) {
                    GSYVideoManager.releaseAllVideos()
                    startPlay(24, "autoStart")
                }
                mVideoPageAdapter.addData(pageDatas)
            }
            // Advances for any non-null response, including an empty one.
            mPageNum++
        }
    }


    /**
     * Sends one request at a time, chosen by mPageFrom. Each branch hands its result to
     * handleVideoListData.
     */
    fun getVideos(initFetch: Boolean = false) {
        if (mIsLoadingMore) {
            return
        }
        mIsLoadingMore = true
        val subscriber = object : BaseResponseSubscriber<List<VideoBean>>() {
            override fun responseOnNext(t: List<VideoBean>?) {
                // For own uploads, unavailable videos are filtered out before the empty check. A
                // later page whose videos are all filtered out therefore counts as the end.
                handleVideoListData(
                    if (mPageFrom == 8 && t != null)
                        t.filter { it.isAuditAndTranscodeAvailable }
                    else t, initFetch
                )
            }

            override fun requestComplete() {
                loading_layout.visibility = View.GONE
                mIsLoadingMore = false
            }

        }
        // User collections sort by heat through the page number when sortType is 1. Any other
        // sortType pages by lasTimestamp.
        if (mPageFrom == 1 || mPageFrom == 8) {
            if (sortType == 1) {
                mRxManager.add(
                    UserService.getInstance().loadHotVideosByCollectionId(
                        groupId,
                        userId,
                        mPageNum,
                        pageSize
                    ).subscribe(subscriber)
                )
            } else {

                mRxManager.add(
                    UserService.getInstance().loadLatelyVideosByCollectionId(
                        groupId,
                        userId,
                        lasTimestamp,
                        pageSize
                    ).subscribe(subscriber)
                )
            }
        } else if (mPageFrom == 2) {
            // Favorites page by lasTimestamp, so the first request, made with no pages loaded,
            // sends 0.
            mRxManager.add(
                RequestService.getInstance().getFavoriteList(
                    0, pageSize, lasTimestamp
                ).subscribe(subscriber)
            )
        } else if (mPageFrom == 6) {
            // Search needs its own subscriber because the videos arrive inside a
            // SearchVideoResultBean.
            mRxManager.add(
                RequestService.getInstance().searchVideo(mSearchKeyword, 10, mPageNum).subscribe(object : BaseResponseSubscriber<SearchVideoResultBean>() {
                    override fun responseOnNext(t: SearchVideoResultBean) {
                        handleVideoListData(t.videos, initFetch)
                    }

                    override fun requestComplete() {
                        mIsLoadingMore = false
                    }
                })
            )
        } else if (mPageFrom == 3) {
            // Follow pages by timestamp. On an initial fetch, a positive updatedCount shows a
            // label capped at 99, so 150 shows 99, and the label shrinks away after 2500 ms.
            // requestComplete also stops the refresh spinner.
            mRxManager.add(
                RequestService.getInstance()
                    .getFollowSingleList(userId, lasTimestamp, pageSize)
                    .subscribe(object : BaseResponseSubscriber<SingleFollowData>() {
                        override fun responseOnNext(t: SingleFollowData?) {
                            handleVideoListData(t?.videoVOList, initFetch)
                            if (initFetch) {
                                val updatedCount = t?.updatedCount ?: 0
                                if (updatedCount > 0) {
                                    update_count_text.visibility = View.VISIBLE
                                    update_count_text.text =
                                        if (updatedCount > 0) "${Math.min(updatedCount, 99)}条更新" else "暂无更新"
                                    mUpdateCountDismissHandler.postDelayed({
                                        getUpdateCountDismissAnimation().start()
                                    }, 2500)
                                }
                            }
                        }

                        override fun requestComplete() {
                            loading_layout.visibility = View.GONE
                            mIsLoadingMore = false
                            detail_refresh_layout.isRefreshing = false
                        }
                    })
            )
        } else if (mPageFrom == 11 || mPageFrom == 12) {
            // Reproduce lists page by number and pass sortType through to the service.
            mRxManager.add(
                CreateService.getInstance().listReproduceVideo(
                    mProjectId,
                    mPageNum,
                    pageSize,
                    sortType
                ).subscribe(subscriber)
            )
        }
    }

    /**
     * The lastTimestamp of the last page's top video. It is 0 when there are no pages or the value
     * is missing, so the first timestamp-paged request always sends 0.
     */
    private val lasTimestamp: Long
        get() {
            if (mVideoPageAdapter.data.size == 0) {
                return 0L
            }
            return mVideoPageAdapter.getItem(mVideoPageAdapter.data.size - 1)?.topVideoBean?.lastTimestamp
                ?: 0L
        }

    override fun pageHasVideo(): Boolean {
        return mVideoPageAdapter.itemCount > 0
    }


    /**
     * Stops queued watchdog callbacks. It then pauses the shared player and brings it back from
     * window full-screen, unless pausePlayerWhenActivityPause was cleared for this one pause.
     */
    override fun onPause() {
        super.onPause()
        mPlayWatchDog.removeCallbacksAndMessages(null)
        if (pausePlayerWhenActivityPause) {
            GSYVideoManager.onPause()
            GSYVideoManager.backFromWindowFull(this)
        } else {
            pausePlayerWhenActivityPause = true
        }
    }

    /**
     * Drops any queued play or resume message so only the latest request runs. autoType and
     * triggerType travel in the message bundle until the handler builds the PlayPayload.
     */
    private fun startPlay(autoType: Long, triggerType: String) {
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
     * On every resume after the first, reports the resume and walks the whole view tree to resume
     * visible players.
     */
    override fun onNotFirstResume() {
        super.onNotFirstResume()
        playerEventReport(mPageSource, "videoPlayResume", 1)
        val window = window
        val decorView = window.decorView
        findPlayerAndPlay(decorView)

    }

    private val mPlayWatchDog = Handler()

    /**
     * Depth-first walk that visits children before the view itself. Only a CommonPlayer whose left
     * edge sits at window x 0 is resumed, so players shifted sideways off screen are left alone.
     */
    private fun findPlayerAndPlay(view: View) {
        if (view is ViewGroup) {
            val vp = view as ViewGroup
            val childCount = vp.childCount
            for (i in 0 until childCount) {
                val childView = vp.getChildAt(i)
                findPlayerAndPlay(childView)
            }
        }
        if (view is CommonPlayer) {
            val playPosition = IntArray(2)
            view.getLocationInWindow(playPosition)
            Log.e("printAllViews", "view = ${view.isShown} , x = ${playPosition[0]} , y = ${playPosition[1]} ， isPlaying = ${view.isInPlayingState}")
            if (playPosition[0] == 0) {
                view.resumePlay()
            }
        }
    }

    private val MAX_RETRY_COUNT = 3

    private fun resumePlay() {
        val instance = GsyVideoStatusManager.instance()
        if (instance.isFullScreen) {
            GSYVideoManager.onResume()
        } else {
            if (GSYVideoManager.instance().listener() == null) {
                startPlay( 23, "autoStart")
            } else {
                mPlayHandler.removeCallbacksAndMessages(null)
                val msg = mPlayHandler.obtainMessage()
                msg.what = 2
                mPlayHandler.sendMessage(msg)
            }
        }
    }

    /**
     * Shared by all messages in mPlayHandler. It is back at 1 after each run that sends a payload
     * and after each dropped message.
     */
    private var mHandlerRetryCount = 1

    /**
     * Replays play (what 1) and resume (what 2) requests once the pager has no pending adapter
     * updates, so the payload reaches a bound holder at mSelectListPosition. While updates are
     * pending it re-posts the same message every 10 ms; re-posting stops once mHandlerRetryCount
     * reaches 100, and the count is then reset to 1, as after a successful run.
     */
    private val mPlayHandler = object : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            Log.e("nieqi", "vertical ${if (msg.what == 1) "play" else "resume"} handler execute...${mHandlerRetryCount}")
            if (mHandlerRetryCount > 100) {
                return
            }
            // A null pager view is treated like pending updates and retried.
            if (detail_list_pager == null || detail_list_pager.hasPendingAdapterUpdates()) {
                mHandlerRetryCount++
                val resumeMsg = obtainMessage()
                resumeMsg.what = msg.what
                resumeMsg.data = msg.data
                // Starting from 1, a message can be re-posted 98 times, about 980 ms. The 99th
                // check that finds updates still pending drops it.
                if (mHandlerRetryCount < 100) {
                    sendMessageDelayed(resumeMsg, 10)
                } else {
                    mHandlerRetryCount = 1
                }
            } else {
                mHandlerRetryCount = 1
                if (msg.what == 1) {
                    val type = msg.data.getLong("autoType")
                    val trigerType = msg.data.getString("triggerType") ?: ""
                    // A play request that matures while the activity is not resumed is dropped.
                    // onNotFirstResume restarts playback through findPlayerAndPlay instead.
                    if (isResume) {
                        mVideoPageAdapter.notifyItemChanged(
                            mSelectListPosition,
                            PlayPayload(
                                autoType = type,
                                triggerType = trigerType
                            )
                        )
                    }
                } else if (msg.what == 2) {
                    // Resume requests are sent whether or not the activity is resumed.
                    mVideoPageAdapter.notifyItemChanged(
                        mSelectListPosition,
                        ResumePayload()
                    )
                }
            }
        }
    }

    override fun onBackPressed() {
        if (mIsBackPressed.not()) {
            mIsBackPressed = true
            super.onBackPressed()
            GSYVideoManager.releaseAllVideos()
        }

    }

    /**
     * Ignored unless resumed. Otherwise the new configuration goes to the visible player, which
     * switches to full-screen when the device is rotated.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        if (isResume.not()) {
            return
        }
        val pager = getVideoPager(mSelectListPosition)
        val player = pager?.getCurrentPlayer()
        player?.let {
            if (it != null) {
                //如果旋转了就全屏
                it.onConfigurationChanged(
                    this,
                    newConfig,
                    ExpandOrientationUtils.getInstance(),
                    true,
                    true
                )
            }
        }


    }

    /**
     * Removes a pending label dismissal so it cannot run after the views are gone.
     */
    override fun onDestroy() {
        super.onDestroy()
        mUpdateCountDismissHandler.removeCallbacksAndMessages(null)
    }

    /**
     * Shrinks the label to scale 0 and fades it to 0.4 alpha over 500 ms, then hides it. Because
     * the set is reused, refresh restores scale and alpha to 1 before the label can show again.
     */
    private fun getUpdateCountDismissAnimation(): AnimatorSet {
        if (mTextAnimSet != null) {
            return mTextAnimSet!!
        }
        val scaleSmallX = ObjectAnimator.ofFloat(update_count_text, "scaleX", 1f, 0f)
        val scaleSmallY = ObjectAnimator.ofFloat(update_count_text, "scaleY", 1f, 0f)
        val alphaAniamtor = ObjectAnimator.ofFloat(update_count_text, "alpha", 1f, 0.4f)
        mTextAnimSet = AnimatorSet()
        mTextAnimSet!!.playTogether(scaleSmallX, scaleSmallY, alphaAniamtor)
        mTextAnimSet!!.duration = 500
        mTextAnimSet!!.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                super.onAnimationEnd(animation)
                update_count_text.visibility = View.GONE
            }
        })
        return mTextAnimSet!!
    }

    /**
     * Keeps up to two recommended videos that are neither in insertVideoRecommends nor already
     * collected. Each retry adds to the same currentVideos list. It stops once two are found or
     * after 5 retries, 6 requests in total, and then passes on whatever was gathered, which may be
     * none.
     */
    fun getRecommendVideosOfInsert(insertVideoRecommends: List<VideoBean>, insertVideoId: Int, currentVideos: MutableList<VideoBean>, callback: (List<VideoBean>, Int) -> Unit) {
        mRxManager.add(
            RequestService.getInstance()
                .getRecommendVideos(
                    insertVideoId,
                    2,
                    "speedApp-videoDetail"
                )
                .subscribe(object : BaseResponseSubscriber<List<VideoBean>>() {
                    override fun responseOnNext(t: List<VideoBean>) {
                        Log.e("nieqi", "请求到的底部推荐 : ${Utils.getVideoIds(t)}")
                        t.forEach { it1 ->
                            val findIndex = insertVideoRecommends.indexOfFirst { it.id == it1.id }
                            // The size check keeps the list at two even when one response offers
                            // more new videos.
                            if (findIndex == -1 && currentVideos.size < 2 && currentVideos.none { it.id == it1.id }) {
                                currentVideos.add(it1)
                            }
                        }
                        if (currentVideos.size != 2 && mRecommendVideosOfInsertTryCount < 5) {
                            mRecommendVideosOfInsertTryCount += 1
                            getRecommendVideosOfInsert(insertVideoRecommends, insertVideoId, currentVideos, callback)
                        } else {
                            callback(currentVideos, insertVideoId)
                        }
                    }

                })
        )
    }

    /**
     * Reacts only to the event for mInsertedVideoId. The new pages go right after the current one,
     * so from position 4 they get currentPosition 5 and 6, and needRequestRecommend is false. The
     * id is cleared at once, before the async callback, so later events for the same id are
     * ignored.
     */
    @Subscribe
    fun onVideoRecommendRequestFinishEvent(videoRecommendRequestFinishEvent: VideoRecommendRequestFinishEvent) {
        if (mInsertedVideoId == videoRecommendRequestFinishEvent.id) {
            mRecommendVideosOfInsertTryCount = 0
            getRecommendVideosOfInsert(videoRecommendRequestFinishEvent.recommendVideos, mInsertedVideoId, mutableListOf()) { videos, insertVideoId ->
                if (videos.isNotEmpty()) {
                    val pagerDatas = mutableListOf<VideoPageEntity>()
                    videos.forEachIndexed { index, it ->
                        it.belongPageSource = mPageSource
                        pagerDatas.add(
                            VideoPageEntity(
                                listVideos = mutableListOf(it),
                                topVideoBean = it,
                                pageType = 1001,
                                needRequestRecommend = false,
                                overrideLastTimeStamp = true,
                                currentPosition = mSelectListPosition + index + 1
                            )
                        )
                    }
                    mVideoPageAdapter.addData(mSelectListPosition + 1, pagerDatas)
                }
                Log.e("nieqi", "插入的视频ID：$insertVideoId , 它的相关推荐为： ${Utils.getVideoIds(videoRecommendRequestFinishEvent.recommendVideos)}" +
                        "底部插入的推荐为：${Utils.getVideoIds(videos)}")
            }
            mInsertedVideoId = 0
        }
    }

    /**
     * Any deletion event closes the screen, without checking which video was deleted.
     */
    @Subscribe
    fun onVideoDeleted(videoDeletedEvent: VideoDeletedEvent) {
        finish()
    }
}

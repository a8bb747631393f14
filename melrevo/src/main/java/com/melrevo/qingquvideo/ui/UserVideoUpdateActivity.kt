/*
 * Shows one user's video feed, taken from the intent extra "user", in a pull-to-refresh list with
 * paged load-more and a sticky date header. onCreate binds the header views, the adapter, a scroll
 * listener and the sticky container, then calls requestVideos(true). Refresh reloads from
 * timestamp 0, and load-more pages on from the last video's lastTimestamp. While the user scrolls,
 * the listener releases a playing video that leaves view. When scrolling stops it hands the shared
 * toBeReportBrowseIds list to the report helper. EventBus handlers keep favorites, follow state
 * and deletions in step with other screens.
 */
package com.melrevo.qingquvideo.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.widget.ImageView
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
import com.melrevo.qingquvideo.base.BaseActivity
import com.melrevo.qingquvideo.bean.BrowsedVideoId
import com.melrevo.qingquvideo.bean.UserIdolVO
import com.melrevo.qingquvideo.bean.VideoBean
import com.melrevo.qingquvideo.bean.VideoListTimeItem
import com.melrevo.qingquvideo.common.detectListVisibleVideoItems
import com.melrevo.qingquvideo.common.detectWhenScrolling
import com.melrevo.qingquvideo.common.reportBrowsedVideo
import com.melrevo.qingquvideo.common.wrapperVideoListData
import com.melrevo.qingquvideo.event.VideoDeleteEvent
import com.melrevo.qingquvideo.event.user.FollowUserEvent
import com.melrevo.qingquvideo.event.video.VideoFavoriteEvent
import com.melrevo.qingquvideo.http.BaseResponseSubscriber
import com.melrevo.qingquvideo.ui.main.home.adapter.VIDEO_LIST_ITEM_TIME
import com.melrevo.qingquvideo.ui.main.home.adapter.VIDEO_LIST_ITEM_VIDEO
import com.melrevo.qingquvideo.ui.main.home.adapter.VideoListAdapter
import com.melrevo.qingquvideo.util.loadMoreEndAuto
import com.melrevo.qingquvideo.view.sticky.StickyHeadContainer
import com.melrevo.qingquvideo.view.sticky.StickyItemDecoration
import imageloader.libin.com.images.loader.ImageLoader
import kotlinx.android.synthetic.main.activity_user_video_update.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

//仅仅显示对应用户的视频
class UserVideoUpdateActivity : BaseActivity(), OnRefreshListener, BaseQuickAdapter.RequestLoadMoreListener {
    /**
     * Header text inside the sticky container; the DataCallback fills it with the timeDesc of the
     * time item at the top.
     */
    private lateinit var timeTextView: TextView
    private var user: UserIdolVO? = null
    lateinit var videoListAdapter: VideoListAdapter
    lateinit var videoListLinearLayoutManager: LinearLayoutManager
    //为false时，下一次onPause不暂停视频
    var pausePlayerWhenActivityPause = true
    /**
     * Last state seen by onScrollStateChanged; onScrolled acts only while this is not
     * SCROLL_STATE_IDLE.
     */
    var scrollStatus = 0
    /**
     * The same mutable list goes to detectWhenScrolling, detectListVisibleVideoItems and
     * reportBrowsedVideo, so all three work on one pending collection.
     */
    var toBeReportBrowseIds = mutableListOf<BrowsedVideoId>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registered before the null-user check, so even an early finish() reaches the unregister
        // in onDestroy.
        EventBus.getDefault().register(this)
        timeTextView = findViewById<TextView>(R.id.item_divider_text_text)
        // Read under the same "user" key that launchActivity writes.
        user = intent.getParcelableExtra<UserIdolVO>("user")
        if (user == null) {
            Toast.makeText(this, "用户不存在", Toast.LENGTH_SHORT).show()
            finish()
            return;
        } else {
            ImageLoader.with(this).asCircle().placeHolder(R.mipmap.pic_personage).url(user?.avatarUrl)
                .into(findViewById(R.id.user_update_video_avatar))
            findViewById<TextView>(R.id.user_update_video_nick).text = "${user?.nickName} 的更新"
            findViewById<ImageView>(R.id.user_update_video_back_icon).setOnClickListener {
                finish()
            }
        }
        videoListLinearLayoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        // Starts empty; the tag "pqvideoApp-followSingle" is the same string later passed to the
        // browse-report and visibility helpers.
        videoListAdapter = VideoListAdapter(mutableListOf<MultiItemEntity>(), this, "pqvideoApp-followSingle")
        swipe_target.layoutManager = videoListLinearLayoutManager
        Utils.disableRecyclerViewChangeAnimations(swipe_target);
        videoListAdapter.bindToRecyclerView(swipe_target);
        videoListAdapter.setEmptyView(R.layout.layout_list_empty_video)
        swipe_target.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            private var firstVisibleItem: Int = 0
            private var lastVisibleItem: Int = 0
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                scrollStatus = newState
                // Each time scrolling stops, the report call runs before the visibility check, so
                // it is handed the ids gathered so far.
                if (scrollStatus == RecyclerView.SCROLL_STATE_IDLE) {
                    reportBrowsedVideo(this@UserVideoUpdateActivity, toBeReportBrowseIds, "pqvideoApp-followSingle")
                    detectListVisibleVideoItems(swipe_target, this@UserVideoUpdateActivity.videoListLinearLayoutManager, videoListAdapter, toBeReportBrowseIds, this@UserVideoUpdateActivity, "pqvideoApp-followSingle")
                }
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // Only acts while not in fullscreen and while the list is dragging or settling.
                if (!GSYVideoManager.isFullState(this@UserVideoUpdateActivity) && scrollStatus != RecyclerView.SCROLL_STATE_IDLE) {
                    firstVisibleItem = videoListLinearLayoutManager.findFirstVisibleItemPosition()
                    lastVisibleItem = videoListLinearLayoutManager.findLastVisibleItemPosition()
                    //大于等于0说明有播放
                    if (GSYVideoManager.instance().playPosition >= 0) {
                        //当前播放的位置
                        val position: Int = GSYVideoManager.instance().playPosition
                        //对应的播放列表TAG
                        if (GSYVideoManager.instance().playTag == "play_tag" && (position < firstVisibleItem || position > lastVisibleItem)) {
                            if (!GSYVideoManager.isFullState(this@UserVideoUpdateActivity)) {
                                GSYVideoManager.releaseAllVideos()
                            }
                        }
                    }
                    detectWhenScrolling(swipe_target, videoListLinearLayoutManager, videoListAdapter, toBeReportBrowseIds)
                }
            }
        })
        //设置停靠view，更新显示时间标签
        val divider = StickyItemDecoration(video_list_shc, VIDEO_LIST_ITEM_TIME)
        swipe_target.addItemDecoration(divider)
        videoListAdapter.setOnLoadMoreListener(this, swipe_target)
        refresh.setOnRefreshListener(this@UserVideoUpdateActivity)
        findViewById<SwipeRefreshHeaderLayout>(R.id.swipe_refresh_header).setmRefreshVisibleListener(object : SwipeRefreshHeaderLayout.RefreshVisibleListener {
            override fun onRefreshGone() {
                // The sticky header is hidden while the refresh header shows, and comes back
                // afterwards only if the adapter has items.
                if (videoListAdapter.itemCount > 0) {
                    video_list_shc.setShow(true);
                }
            }

            override fun onRefreshVisible() {
                video_list_shc.setShow(false);
            }

        })
        video_list_shc.setDataCallback(object : StickyHeadContainer.DataCallback {
            override fun onDataChange(pos: Int) {
                // The pos >= 0 check and the view-type test make the VideoListTimeItem cast valid.
                if (pos >= 0 && videoListAdapter.getItemViewType(pos) == VIDEO_LIST_ITEM_TIME) {
                    //此类型的item带有日期描述
                    timeTextView.setText((videoListAdapter.getItem(pos) as VideoListTimeItem).timeDesc)
                }
            }
        })
        requestVideos(true)
    }

    //下拉刷新响应
    override fun onRefresh() {
        // The playing video is released before the list data is replaced, and mRxManager is reset
        // before requestVideos adds the new subscription to it.
        GSYVideoManager.releaseAllVideos()
        mRxManager.reset()
        requestVideos(true)
    }

    //加载更多响应
    override fun onLoadMoreRequested() {
        requestVideos(false)
    }

    //请求视频
    private fun requestVideos(refreshRequest: Boolean) {
        // Zero asks for the newest page; load more instead uses the lastTimestamp of the last
        // VIDEO item, skipping any trailing time items.
        var lastTimestamp: Long = 0
        //下拉刷新，lastTimestamp传0，获取最新的20条
        if (!refreshRequest) {
            // last throws NoSuchElementException when no video item is present, so load more needs
            // the list to already hold a video.
            val video = videoListAdapter.data.last {
                it.itemType == VIDEO_LIST_ITEM_VIDEO
            } as VideoBean
            lastTimestamp = video.lastTimestamp
        }
        // Asks for 20 videos of this user; a missing uid is sent as -1.
        mRxManager.add(RequestService.getInstance().getUserLatestVideos(
            20,
            lastTimestamp,
            user?.uid ?: -1,
            -1,
            4
        ).subscribe(object : BaseResponseSubscriber<List<VideoBean>>() {
            override fun responseOnNext(t: List<VideoBean>?) {
                refresh.setRefreshing(false)
                if (refreshRequest) {
                    // On refresh the data is cleared first, so wrapperVideoListData receives an
                    // empty existing list. On load more it receives the current items.
                    videoListAdapter.data.clear()
                    // On refresh, t!! throws if the response body is null.
                    videoListAdapter.setNewData(wrapperVideoListData(videoListAdapter.data, t!!.toMutableList()))
                    // Detection runs 300 ms later instead of at once, so the RecyclerView has a
                    // chance to lay out the new items first.
                    swipe_target.postDelayed(object : Runnable {
                        override fun run() {
                            //检测首屏可见的视频
                            detectListVisibleVideoItems(swipe_target, videoListLinearLayoutManager, videoListAdapter, toBeReportBrowseIds, this@UserVideoUpdateActivity, "pqvideoApp-followSingle");
                        }
                    }, 300)

                } else {
                    // A null or empty page ends paging through loadMoreEndAuto; otherwise loading
                    // is marked complete before the page is appended.
                    if (Utils.listNotEmpty(t)) {
                        videoListAdapter.loadMoreComplete()
                        videoListAdapter.addData(wrapperVideoListData(videoListAdapter.data, t!!.toMutableList()))
                    } else {
                        loadMoreEndAuto(videoListAdapter)
                    }
                }
            }

            override fun responseOnError(message: String?) {
                refresh.setRefreshing(false)
                super.responseOnError(message)
                // Appending "" turns a null message into the text "null" rather than failing.
                Toast.makeText(this@UserVideoUpdateActivity, message + "", Toast.LENGTH_SHORT).show()
                // Only load more is marked failed; a failed refresh keeps the items already shown.
                if (!refreshRequest) {
                    videoListAdapter.loadMoreFail()
                }
            }
        }))
    }

    override fun onPause() {
        super.onPause()
        // A false flag skips just one pause and is then reset, so the next onPause pauses as
        // usual.
        if (pausePlayerWhenActivityPause) {
            GSYVideoManager.onPause()
        } else {
            pausePlayerWhenActivityPause = true
        }
    }

    override fun onResume() {
        super.onResume()
        GSYVideoManager.onResume(false)
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
        GSYVideoManager.releaseAllVideos()
    }

    override fun onBackPressed() {
        // A true result means the back press was consumed to leave fullscreen, so the activity
        // stays open.
        if (GSYVideoManager.backFromWindowFull(this)) {
            return
        }
        super.onBackPressed()
    }

    override fun getLayoutId() = R.layout.activity_user_video_update

    /**
     * Type 1 sets favorited and adds one to favoriteds (5 becomes 6); any other type clears it and
     * subtracts one. The loop does not stop at the first match, so every matching video is
     * updated, each with the "normal" payload.
     */
    @Subscribe
    fun onFaoviteVideoEvent(favoriteEvent: VideoFavoriteEvent) {
        val videoId = favoriteEvent.videoId
        for ((index, item) in videoListAdapter.data.withIndex()) {
            if (videoListAdapter.getItemViewType(index) == VIDEO_LIST_ITEM_VIDEO) {
                item as VideoBean
                if (item.id == videoId) {
                    item.favorited = favoriteEvent.type == 1
                    item.favoriteds = item.favoriteds + (if (favoriteEvent.type == 1) 1 else -1)
                    videoListAdapter.notifyItemChanged(index, "normal")
                }
            }
        }
    }

    /**
     * Every video by the followed user is updated, since one user can own several entries.
     */
    @Subscribe
    fun onUserFollowEvent(followUserEvent: FollowUserEvent) {
        val userId = followUserEvent.userId
        for ((index, item) in videoListAdapter.data.withIndex()) {
            if (videoListAdapter.getItemViewType(index) == VIDEO_LIST_ITEM_VIDEO) {
                item as VideoBean
                if (item.user?.uid == userId) {
                    item.user?.followed = followUserEvent.type == 1
                    videoListAdapter.notifyItemChanged(index, "normal")
                }
            }
        }
    }

    /**
     * Finds the first video with the deleted id, then removes it from the adapter by index.
     */
    @Subscribe
    fun onVideoDeleteEvent(videoDeleteEvent: VideoDeleteEvent) {
        for (item in videoListAdapter.data) {
            if (item.itemType == VIDEO_LIST_ITEM_VIDEO) {
                if ((item as VideoBean).id == videoDeleteEvent.videoBean.id) {
                    videoListAdapter.data.findLast { item == it }?.let {
                        // indexOf returns the first index equal to the match, which is the one
                        // removed.
                        videoListAdapter.remove(videoListAdapter.data.indexOf(it))
                    }

                    // Returning at once stops the for loop over data, which was just changed by
                    // the remove.
                    return
                }
            }
        }
    }


    companion object {
        /**
         * Writes the user under the "user" key that onCreate reads; without it onCreate shows a
         * toast and finishes.
         */
        fun launchActivity(context: Context, user: UserIdolVO) {
            val intent = Intent(context, UserVideoUpdateActivity::class.java)
            intent.putExtra("user", user)
            context.startActivity(intent)
        }
    }
}

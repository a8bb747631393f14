/*
 * Shows the user's video play history in a two-column staggered grid that mixes time rows with
 * video rows, with a sticky header, pull-to-refresh and paged load-more. onCreate wires the
 * adapter, decorations and listeners, then calls request(true). onRefresh and onLoadMoreRequested
 * both go back through request, which fetches one page by a timestamp cursor and either replaces
 * or appends adapter data through wrapperVideoRecordListData. Two EventBus subscribers keep
 * favorite and follow state on already loaded rows in step with events posted elsewhere, between
 * the register in onCreate and the unregister in onDestroy.
 */
package com.melrevo.qingquvideo.ui

import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.StaggeredGridLayoutManager
import android.view.View
import android.widget.TextView
import android.widget.Toast

import com.chad.library.adapter.base.BaseQuickAdapter
import com.shuyu.gsyvideoplayer.utils.CommonUtil
import com.melrevo.base.util.Utils
import com.melrevo.base.view.swipetoload.OnRefreshListener
import com.melrevo.base.view.swipetoload.SwipeRefreshHeaderLayout
import com.melrevo.qingquvideo.R
import com.melrevo.qingquvideo.api.RequestService
import com.melrevo.qingquvideo.base.BaseActivity
import com.melrevo.qingquvideo.bean.VideoBean
import com.melrevo.qingquvideo.bean.VideoListTimeItem
import com.melrevo.qingquvideo.common.wrapperVideoRecordListData
import com.melrevo.qingquvideo.event.user.FollowUserEvent
import com.melrevo.qingquvideo.event.video.VideoFavoriteEvent
import com.melrevo.qingquvideo.http.BaseResponseSubscriber
import com.melrevo.qingquvideo.ui.main.home.adapter.StaggeredGridBorderExpandDecoration
import com.melrevo.qingquvideo.ui.main.home.adapter.VIDEO_LIST_ITEM_TIME
import com.melrevo.qingquvideo.ui.main.home.adapter.VIDEO_LIST_ITEM_VIDEO
import com.melrevo.qingquvideo.ui.main.mine.VideoPlayRecordAdapter
import com.melrevo.qingquvideo.util.loadMoreEndAuto
import com.melrevo.qingquvideo.view.sticky.StickyHeadContainer
import com.melrevo.qingquvideo.view.sticky.StickyItemDecoration

import kotlinx.android.synthetic.main.activity_video_record_list.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class VideoRecordListActivity : BaseActivity(), BaseQuickAdapter.RequestLoadMoreListener, OnRefreshListener {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registering at the start of onCreate lets both @Subscribe methods receive events for the
        // whole life of the activity; onDestroy unregisters it.
        EventBus.getDefault().register(this)
        record_navigation_bar.setBackClickListener(
                object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        finish()
                    }
                }
        )
        videoPlayRecordAdapter = VideoPlayRecordAdapter(ArrayList(), this@VideoRecordListActivity)
        // This text view sits inside the sticky header container; onDataChange below writes the
        // pinned time row's description into it.
        timeTextView = findViewById(R.id.item_divider_text_text)
        Utils.disableRecyclerViewChangeAnimations(swipe_target)
        swipe_target.layoutManager = StaggeredGridLayoutManager(2, RecyclerView.VERTICAL)
        // The spacing is 6 dp, converted to pixels for the current screen density.
        swipe_target.addItemDecoration(StaggeredGridBorderExpandDecoration(CommonUtil.dip2px(this@VideoRecordListActivity, 6f), VIDEO_LIST_ITEM_TIME))
        swipe_target.addItemDecoration(StickyItemDecoration(video_list_shc, VIDEO_LIST_ITEM_TIME))
        // Binding first gives the adapter the RecyclerView that the empty view and the load-more
        // listener below attach to.
        videoPlayRecordAdapter.bindToRecyclerView(swipe_target)
        videoPlayRecordAdapter.setEmptyView(R.layout.layout_list_empty_video)
        videoPlayRecordAdapter.setOnLoadMoreListener(this@VideoRecordListActivity, swipe_target)
        refresh.setOnRefreshListener(this@VideoRecordListActivity)
        // The sticky header is hidden while the refresh header is visible so the two don't
        // overlap, and is shown again only when the adapter reports items.
        findViewById<SwipeRefreshHeaderLayout>(R.id.swipe_refresh_header).setmRefreshVisibleListener(object : SwipeRefreshHeaderLayout.RefreshVisibleListener {
            override fun onRefreshGone() {
                if (videoPlayRecordAdapter.itemCount > 0) {
                    video_list_shc.setShow(true)
                }
            }

            override fun onRefreshVisible() {
                video_list_shc.setShow(false)
            }
        })
        video_list_shc.setDataCallback(object : StickyHeadContainer.DataCallback {
            override fun onDataChange(pos: Int) {
                // A negative position is ignored, and only time rows carry a timeDesc, so for any
                // other row the header text keeps its last value.
                if (pos >= 0 && videoPlayRecordAdapter.getItemViewType(pos) == VIDEO_LIST_ITEM_TIME) {
                    val item = videoPlayRecordAdapter.getItem(pos) as VideoListTimeItem
                    timeTextView.text = item.timeDesc
                }
            }
        })

        request(true)
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_video_record_list
    }

    private lateinit var videoPlayRecordAdapter: VideoPlayRecordAdapter
    private lateinit var timeTextView: TextView
    private fun request(refreshRequest: Boolean) {
        if (refreshRequest) {
            // Only a refresh resets mRxManager; load-more requests are added alongside whatever it
            // already holds.
            mRxManager.reset()
        }
        // A cursor of 0 asks for the first page; load-more replaces it with the last video's
        // lastTimestamp.
        var nextTimeStamp: Long = 0
        if (!refreshRequest) {
            // Continue paging from the timestamp of the last video item in the list
            videoPlayRecordAdapter.data.last { item -> item.itemType == VIDEO_LIST_ITEM_VIDEO }
                    .let {
                        // last throws if the list holds no video row, so this path relies on
                        // load-more firing only after videos have been shown.
                        nextTimeStamp = (it as VideoBean).lastTimestamp
                    }
        }
        // Each page asks for 20 records older than the cursor.
        mRxManager.add(RequestService.getInstance().getVideoPlayRecordList(20, nextTimeStamp).subscribe(object : BaseResponseSubscriber<List<VideoBean>>() {
            override fun responseOnNext(t: List<VideoBean>?) {
                if (refreshRequest) {
                    refresh.isRefreshing = false
                    t?.let {
                        // A null or empty refresh result leaves the current list on screen.
                        // Clearing first means wrapperVideoRecordListData receives an empty
                        // existing list, so grouping starts fresh.
                        if (it.isNotEmpty()) {
                            videoPlayRecordAdapter.data.clear()
                            videoPlayRecordAdapter.setNewData(wrapperVideoRecordListData(videoPlayRecordAdapter.data, it.toMutableList()))
                        }
                    }
                } else {
                    if (Utils.listNotEmpty(t)) {
                        // The current data is passed in so the new page is grouped against the
                        // rows already shown.
                        videoPlayRecordAdapter.addData(wrapperVideoRecordListData(videoPlayRecordAdapter.data, t!!.toMutableList()))
                        videoPlayRecordAdapter.loadMoreComplete()
                    } else {
                        videoPlayRecordAdapter.loadMoreEndAuto()
                    }
                }
            }

            override fun responseOnError(message: String?) {
                super.responseOnError(message)
                // An error stops whichever indicator this request started: the load-more footer or
                // the refresh spinner.
                if (!refreshRequest) {
                    videoPlayRecordAdapter.loadMoreFail()
                } else {
                    refresh.isRefreshing = false
                }
                Toast.makeText(this@VideoRecordListActivity, "$message", Toast.LENGTH_SHORT).show()
            }
        }))
    }

    @Subscribe
    fun onFaoviteVideoEvent(favoriteEvent: VideoFavoriteEvent) {
        val videoId = favoriteEvent.videoId
        videoPlayRecordAdapter.data.forEachIndexed { index, item ->
            if (videoPlayRecordAdapter.getItemViewType(index) == VIDEO_LIST_ITEM_VIDEO) {
                val videoBean = item as VideoBean
                if (videoBean.id == videoId) {
                    // Type 1 means favorited and any other value means unfavorited; a count of 5
                    // becomes 6 or 4. The loop does not stop at the first match, so every row with
                    // this id is updated.
                    videoBean.favorited = favoriteEvent.type == 1
                    videoBean.favoriteds = videoBean.favoriteds + if (favoriteEvent.type == 1) 1 else -1
                    // The "normal" payload requests a partial rebind of the row, not a full one.
                    videoPlayRecordAdapter.notifyItemChanged(index, "normal")
                }
            }
        }
    }

    @Subscribe
    fun onUserFollowEvent(followUserEvent: FollowUserEvent) {
        val userId = followUserEvent.userId
        videoPlayRecordAdapter.data.forEachIndexed { index, item ->
            if (videoPlayRecordAdapter.getItemViewType(index) == VIDEO_LIST_ITEM_VIDEO) {
                val videoBean = item as VideoBean
                // Videos with no user are skipped; every video by the followed uid gets the new
                // followed flag.
                videoBean.user?.let {
                    if (it.uid == userId) {
                        it.followed = followUserEvent.type == 1
                        videoPlayRecordAdapter.notifyItemChanged(index, "normal")
                    }
                }
            }
        }
    }

    override fun onLoadMoreRequested() {
        request(false)
    }

    override fun onRefresh() {
        request(true)
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }
}

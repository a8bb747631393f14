/*
 * Shows the videos of one favorite group in a two-column staggered grid, with pull-to-refresh and
 * load-more paging. The group arrives as a Parcelable argument read in onCreate, and onViewCreated
 * builds the list and fetches the first page. Each page is requested with the timestamp of the
 * last loaded item as a cursor, where zero starts from the top; a refresh replaces the list and
 * load-more appends to it. EventBus events keep the shown items in step: favorite events remove or
 * prepend videos, and follow events update each creator's followed flag. The fragment registers
 * for events in onCreateView and unregisters in onDestroyView.
 */
package com.melrevo.qingquvideo.ui.main

import android.os.Bundle
import android.support.v7.widget.StaggeredGridLayoutManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.shuyu.gsyvideoplayer.utils.CommonUtil
import com.melrevo.base.util.Utils
import com.melrevo.base.view.swipetoload.OnRefreshListener
import com.melrevo.qingquvideo.R
import com.melrevo.qingquvideo.api.RequestService
import com.melrevo.qingquvideo.base.BaseFragment
import com.melrevo.qingquvideo.bean.GroupBean
import com.melrevo.qingquvideo.bean.VideoBean
import com.melrevo.qingquvideo.event.user.FollowUserEvent
import com.melrevo.qingquvideo.event.video.VideoFavoriteEvent
import com.melrevo.qingquvideo.http.BaseResponseSubscriber
import com.melrevo.qingquvideo.ui.VideoDetailActivity
import com.melrevo.qingquvideo.ui.main.home.adapter.StaggeredGridBorderDecoration
import com.melrevo.qingquvideo.ui.main.home.adapter.VIDEO_LIST_ITEM_VIDEO
import com.melrevo.qingquvideo.ui.main.home.adapter.VideoListGridAdapter
import com.melrevo.qingquvideo.util.disableRecyclerViewChangeAnimations
import com.melrevo.qingquvideo.util.loadMoreEndAuto

import kotlinx.android.synthetic.main.fragment_favorite_group.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

/**
 * 收藏夹视频列表fragment
 */
class FavoriteGroupFragment : BaseFragment(),
    BaseQuickAdapter.RequestLoadMoreListener, OnRefreshListener {

    /**
     * Read from the arguments in onCreate; its id selects the group in every page request.
     */
    private lateinit var mFavoriteGroupBean: GroupBean
    /**
     * Assigned in onViewCreated; the event handlers and the request method all read its data list.
     */
    private lateinit var favoriteVideoListAdapter: VideoListGridAdapter

    companion object {
        /**
         * Stores the group under the same key that onCreate reads, so the fragment should be built
         * through this method.
         */
        fun newInstance(favoriteGroupBean: GroupBean): FavoriteGroupFragment {
            val fragment = FavoriteGroupFragment()
            val bundle = Bundle()
            bundle.putParcelable("favoriteGroupBean", favoriteGroupBean)
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Depends on the arguments bundle set by newInstance being present.
        mFavoriteGroupBean = arguments.getParcelable("favoriteGroupBean")
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_favorite_group
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Paired with the unregister call in onDestroyView.
        EventBus.getDefault().register(this)
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        swipe_layout.setOnRefreshListener(this)

        swipe_target.layoutManager = StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL)
        // A 6dp gap converted to pixels for the current screen density.
        swipe_target.addItemDecoration(
            StaggeredGridBorderDecoration(CommonUtil.dip2px(activity, 6f))
        )
        swipe_target.disableRecyclerViewChangeAnimations()

        favoriteVideoListAdapter = VideoListGridAdapter(arrayListOf(), activity)
        favoriteVideoListAdapter.bindToRecyclerView(swipe_target)
        // Reaching the list end calls onLoadMoreRequested, which fetches the next page.
        favoriteVideoListAdapter.setOnLoadMoreListener(this, swipe_target)
        favoriteVideoListAdapter.setOnItemClickListener(object : BaseQuickAdapter.OnItemClickListener {
            override fun onItemClick(adapter: BaseQuickAdapter<Any, BaseViewHolder>, view: View, i: Int) {
                // Only video rows open the detail screen and pass a fixed source tag; other view
                // types do nothing.
                when (adapter.getItemViewType(i)) {
                    VIDEO_LIST_ITEM_VIDEO -> {
                        VideoDetailActivity.launchActivity(activity, adapter.getItem(i) as VideoBean,"pqvideoApp-favorite")
                    }
                    else -> {
                    }
                }
            }
        })

        Utils.disableRecyclerViewChangeAnimations(swipe_target)

        // Shown whenever the adapter holds no items, for example after a refresh returns an empty
        // page.
        favoriteVideoListAdapter.setEmptyView(R.layout.layout_list_empty_favorite)

        // The list is still empty here, so this request uses a timestamp of zero.
        requestFavoriteVideos()
    }

    override fun onLoadMoreRequested() {
        requestFavoriteVideos()
    }

    @Subscribe
    fun onFavoriteEvent(favoriteEvent: VideoFavoriteEvent) {
        // Type 2 removes the matching video by id; any other type marks the event's video as
        // favorited and puts it first.
        when (favoriteEvent.type) {
            2 -> {
                for ((index, item) in favoriteVideoListAdapter.data.withIndex()) {
                    // Every item is treated as a VideoBean.
                    if ((item as VideoBean).id == favoriteEvent.videoId) {
                        favoriteVideoListAdapter.remove(index)
                        // the list changed, so iteration must stop here
                        break
                    }
                }
            }

            else -> {
                favoriteEvent.videoBean?.favorited = true
                favoriteVideoListAdapter.addData(0, favoriteEvent.videoBean)
            }
        }
    }

    @Subscribe
    fun onFollowEvent(followUserEvent: FollowUserEvent) {
        val userId = followUserEvent.userId
        // The loop does not stop at the first match, because one user can be the creator of
        // several listed videos.
        for ((index, item) in favoriteVideoListAdapter.data.withIndex()) {
            val videoCreatorBean = (item as VideoBean).user
            if (videoCreatorBean != null && videoCreatorBean.uid == userId) {
                // Type 1 sets the flag to followed; any other type clears it.
                videoCreatorBean.followed = followUserEvent.type == 1
            }
        }
    }

    override fun onRefresh() {
        requestFavoriteVideos(true)
    }

    fun requestFavoriteVideos(refresh: Boolean = false) {
        // For example, after one page of 20 videos the next request passes the 20th item's
        // lastTimestamp, while a refresh or an empty list passes 0.
        val lastTimestamp =
            if (favoriteVideoListAdapter.data.isEmpty() || refresh) 0L
            else (favoriteVideoListAdapter.data[favoriteVideoListAdapter.data.lastIndex] as VideoBean).lastTimestamp
        // The subscription is held by mRxManager, and each page asks for 20 videos.
        mRxManager.add(RequestService.getInstance()
            .getFavoriteVideos(lastTimestamp, 20, mFavoriteGroupBean.id)
            .subscribe(object : BaseResponseSubscriber<List<VideoBean>>() {

                override fun responseOnNext(t: List<VideoBean>?) {
                    layout_loading_container.visibility = View.GONE
                    if (Utils.listNotEmpty(t)) {
                        if (refresh) {
                            // A refresh replaces the old items, stops the spinner and scrolls back
                            // to the top.
                            favoriteVideoListAdapter.setNewData(t!!)
                            swipe_layout.isRefreshing = false
                            swipe_target.scrollToPosition(0)
                        } else {
                            favoriteVideoListAdapter.addData(t!!)
                        }
                        // Any non-empty page, even one shorter than 20, allows another load;
                        // paging ends only when a later page comes back empty.
                        favoriteVideoListAdapter.loadMoreComplete()
                    } else {
                        // An empty page ends paging. On a refresh it also stops the spinner and
                        // clears the current items.
                        if (refresh) {
                            favoriteVideoListAdapter.setNewData(arrayListOf())
                            swipe_layout.isRefreshing = false
                        }
                        loadMoreEndAuto(favoriteVideoListAdapter)
                    }

                }

                override fun responseOnError(message: String?) {
                    super.responseOnError(message)
                    // Stops a running refresh spinner and marks load-more as failed, so that it
                    // can be tried again.
                    if (refresh) swipe_layout.isRefreshing = false
                    favoriteVideoListAdapter.loadMoreFail()
                }
            })
        )
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Stops event delivery once the view is gone.
        EventBus.getDefault().unregister(this)
    }
}

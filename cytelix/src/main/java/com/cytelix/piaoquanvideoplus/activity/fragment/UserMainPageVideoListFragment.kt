/*
 * Loads the videos of one collection into a 3-column grid, 10 at a time. requestData builds one
 * subscriber and sends either the hot request, paged by pageNum, or the latest request, paged by
 * the last video's lastTimestamp. A refresh replaces the list, while load-more appends to it. The
 * load-more listener calls requestData(false) and stays disabled until the first answer decides
 * whether more pages exist. EventBus is registered in onCreateView and unregistered in
 * onDestroyView. Sort events restart loading, and follow events edit the shown users in place.
 */
package com.cytelix.piaoquanvideoplus.activity.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.entity.MultiItemEntity
import com.cytelix.piaoquanvideoplus.R
import com.cytelix.piaoquanvideoplus.activity.VideoDetailActivity
import com.cytelix.piaoquanvideoplus.activity.user.UserMainPageActivity
import com.cytelix.piaoquanvideoplus.adapter.UserMainPageAdapter
import com.cytelix.piaoquanvideoplus.api.UserService
import com.cytelix.piaoquanvideoplus.base.BaseFragment
import com.cytelix.piaoquanvideoplus.bean.VideoBean
import com.cytelix.piaoquanvideoplus.common.FollowedEvent
import com.cytelix.piaoquanvideoplus.common.UserMainPageVideoSortEvent
import com.cytelix.piaoquanvideoplus.http.BaseResponseSubscriber
import com.cytelix.piaoquanvideoplus.util.ToastUtil
import com.cytelix.piaoquanvideoplus.util.getCurrentUser
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

/**
 * The videos of one collection on a user's page: sortType 1 the hottest (paged by number), 2 the latest (paged by
 * the last video's timestamp); the page's hot/new switch re-sorts it. A tap opens the videos in the detail pager.
 */
class UserMainPageVideoListFragment : BaseFragment() {
    /**
     * Holds MultiItemEntity items. Only items of view type 2018 are treated as videos.
     */
    val adapter = UserMainPageAdapter(mutableListOf(), false)
    /**
     * The next page number for the hot sort. It becomes 2 after a refresh and rises by 1 for each
     * non-empty load-more.
     */
    private var pageNum = 1
    private val pageSize = 10
    var sortType = 1

    private val targetUid get() = requireArguments().getInt("targetUid")
    private val groupId get() = requireArguments().getInt("groupId")

    override fun getLayoutId() = R.layout.fragment_user_main_video_list

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // EventBus throws on a second register of the same object, and onCreateView can run again
        // for this instance.
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this)
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun pageInit() {
        val list = mRootView!!.findViewById<RecyclerView>(R.id.recycler_view)
        list.layoutManager = GridLayoutManager(context, 3)
        list.adapter = adapter
        adapter.loadMoreModule.setOnLoadMoreListener { requestData() }
        // Stays off until requestData's first answer turns it on.
        adapter.loadMoreModule.isEnableLoadMore = false
        adapter.setOnItemClickListener { _, _, position ->
            if (adapter.getItemViewType(position) == 2018) {
                // Only VideoBean items are handed over. The tapped item is passed separately, so
                // its position in data does not need to match.
                val videos = ArrayList(adapter.data.filterIsInstance<VideoBean>())
                VideoDetailActivity.launchVideoDetailFromUserVideos(context, videos, adapter.data[position] as VideoBean, pageNum, sortType,
                    groupId, targetUid, getCurrentUser()?.uid == targetUid)
            }
        }
    }

    override fun lazyLoadData() {
        requestData(true)
    }

    @Subscribe
    fun onUserMainPageVideoSortEvent(event: UserMainPageVideoSortEvent) {
        sortType = event.sortType
        // Answers still running under the old order are dropped.
        mRxManager.reset()
        // Restarts from the first page: pageNum goes back to 1 for the hot sort, and the cursor
        // goes back to 0 for the latest sort.
        requestData(true)
    }

    @Subscribe
    fun onFollowEvent(followedEvent: FollowedEvent) {
        // User objects are changed in place without notify, so visible cells show the change only
        // when they are next bound.
        for (videoBean in adapter.data.filterIsInstance<VideoBean>()) {
            val user = videoBean.user
            if (user != null && user.uid == followedEvent.targetUid) {
                user.followed = followedEvent.followed
                // Unfollowing also resets the subscribe status to 0.
                if (!followedEvent.followed) {
                    user.subscribeStatus = 0
                }
            }
        }
    }

    fun requestData(refreshRequest: Boolean = false) {
        val subscriber = object : BaseResponseSubscriber<List<VideoBean>>() {
            override fun responseOnNext(t: List<VideoBean>?) {
                val videos = t.orEmpty()
                if (refreshRequest) {
                    adapter.setList(videos.toMutableList<MultiItemEntity>())
                    // Page 1 has just been loaded, so the next load-more asks for page 2.
                    pageNum = 2
                } else if (videos.isNotEmpty()) {
                    adapter.addData(videos)
                    pageNum++
                }
                // With pageSize 10, an answer of 7 items marks the end, while an answer of 10
                // leaves more to load.
                if (videos.size < pageSize) adapter.loadMoreModule.loadMoreEnd() else adapter.loadMoreModule.loadMoreComplete()
                // A refresh returning 4 items disables load-more. After any load-more it stays
                // enabled, and loadMoreEnd shows the end footer.
                adapter.loadMoreModule.isEnableLoadMore = videos.size >= pageSize || !refreshRequest
            }

            override fun responseOnError(message: String?) {
                ToastUtil.showToast(message)
                // pageNum is unchanged, so a retry asks for the same page again.
                adapter.loadMoreModule.loadMoreFail()
            }

            override fun requestComplete() {
                (activity as? UserMainPageActivity)?.run {
                    setPageRefreshStatus(false)
                    hidePageLoading()
                }
            }
        }
        if (sortType == 1) {
            if (refreshRequest) pageNum = 1
            mRxManager.add(UserService.getInstance().loadHotVideosByCollectionId(groupId, targetUid, pageNum, pageSize).subscribe(subscriber))
        } else {
            // On a refresh, with an empty list or with a null timestamp, the cursor is 0.
            val last = if (refreshRequest) 0L else adapter.data.filterIsInstance<VideoBean>().lastOrNull()?.lastTimestamp ?: 0L
            mRxManager.add(UserService.getInstance().loadLatelyVideosByCollectionId(groupId, targetUid, last, pageSize).subscribe(subscriber))
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // This pairs with the guarded register in onCreateView.
        EventBus.getDefault().unregister(this)
    }

    companion object {
        /**
         * Stores the keys that the targetUid and groupId getters read through requireArguments.
         */
        fun newInstance(targetUid: Int, groupId: Int) = UserMainPageVideoListFragment().apply {
            arguments = Bundle().apply {
                putInt("targetUid", targetUid)
                putInt("groupId", groupId)
            }
        }
    }
}

/*
 * Shows video search results in a two-column staggered grid with 6dp borders, using the same
 * base-class flow as user search: loadData requests a page and convertData appends its videos. A
 * null response becomes an empty result. An error shows the message in a toast and calls
 * onLoadFail. While the view exists, the fragment is registered with EventBus. It keeps loaded
 * videos in step with favorite and follow events by changing the beans in place and refreshing
 * affected rows with a "normal" payload.
 */
package com.melrevo.qingquvideo.ui.main.search.fragment

import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.StaggeredGridLayoutManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import com.chad.library.adapter.base.BaseViewHolder
import com.chad.library.adapter.base.entity.MultiItemEntity
import com.shuyu.gsyvideoplayer.utils.CommonUtil
import com.melrevo.base.util.Utils
import com.melrevo.qingquvideo.api.RequestService
import com.melrevo.qingquvideo.bean.SearchVideoResultBean
import com.melrevo.qingquvideo.bean.VideoBean
import com.melrevo.qingquvideo.event.user.FollowUserEvent
import com.melrevo.qingquvideo.event.video.VideoFavoriteEvent
import com.melrevo.qingquvideo.http.BaseResponseSubscriber
import com.melrevo.qingquvideo.ui.main.home.adapter.StaggeredGridBorderDecoration
import com.melrevo.qingquvideo.ui.main.home.adapter.VIDEO_LIST_ITEM_VIDEO
import com.melrevo.qingquvideo.ui.main.search.adapter.SearchKeywordAdapter
import com.melrevo.qingquvideo.ui.main.search.adapter.SearchVideoAdapter
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class SearchVideoFragment : BaseSearchResultFragment<SearchVideoResultBean>() {
    override fun getLayoutManager(): RecyclerView.LayoutManager {
        // Two spans laid out vertically give the two-column grid.
        return StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL)
    }

    override fun setItemDecoration(): RecyclerView.ItemDecoration? {
        // dip2px converts 6dp to pixels for the activity's screen density. For example, at density
        // 3.0 this is about 18px.
        return StaggeredGridBorderDecoration(
            CommonUtil.dip2px(
                activity,
                6f
            )
        )
    }

    override fun setAdapter(
        searchResultItemEntities: MutableList<MultiItemEntity>
    ): SearchKeywordAdapter<MultiItemEntity, BaseViewHolder> {
        // The adapter needs the host activity, so the fragment must be attached when the adapter
        // is built.
        return SearchVideoAdapter(
            searchResultItemEntities, activity!!
        )
    }

    override fun loadData(keywords: String, pageNo: Int, pageSize: Int, loadDataCallBack: LoadDataCallBack<SearchVideoResultBean>) {
        // searchVideo takes pageSize before pageNo, the reverse of this method's parameter order.
        mRxManager.add(RequestService.getInstance().searchVideo(keywords, pageSize, pageNo)
                .subscribe(object : BaseResponseSubscriber<SearchVideoResultBean>() {
                    override fun responseOnNext(t: SearchVideoResultBean?) {
                        loadDataCallBack.onDataCallBack(t ?: SearchVideoResultBean(0, mutableListOf()))
                    }

                    override fun responseOnError(message: String?) {
                        super.responseOnError(message)
                        Toast.makeText(context!!, "$message", Toast.LENGTH_SHORT).show()
                        loadDataCallBack.onLoadFail()
                    }
                }))
    }

    override fun convertData(t: SearchVideoResultBean): Boolean {
        // Pages accumulate in searchResultItemEntities. The result is whether this page's video
        // list is non-empty.
        searchResultItemEntities.addAll(t.videos)
        return Utils.listNotEmpty(t.videos)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        EventBus.getDefault().register(this)
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    @Subscribe
    fun onFaoviteVideoEvent(favoriteEvent: VideoFavoriteEvent) {
        val targetVideoId = favoriteEvent.videoId
        // The view type is read from the adapter at the list index, which requires adapter
        // positions to match indices in searchResultItemEntities.
        searchResultItemEntities.forEachIndexed { index, multiItemEntity ->
            // 2018: video item type
            if (listAdapter.getItemViewType(index) == VIDEO_LIST_ITEM_VIDEO) {
                val actualVideoBean = multiItemEntity as VideoBean
                if (actualVideoBean.id == targetVideoId) {
                    // Worked example: with favoriteds at 10, a type 1 event gives favorited true
                    // and 11. Any other type gives false and 9.
                    actualVideoBean.favorited =
                        favoriteEvent.type == 1
                    actualVideoBean.favoriteds =
                        actualVideoBean.favoriteds + if (favoriteEvent.type == 1) 1 else -1
                    
                    // The "normal" payload reaches the adapter's payload-aware bind instead of
                    // forcing a full rebind of the card.
                    listAdapter.notifyItemChanged(index,
                            "normal"
                        )
                }
            }
        }
    }

    @Subscribe
    fun onUserFollowEvent(followUserEvent: FollowUserEvent) {
        val targetUserId = followUserEvent.userId
        // Every video is checked because one user can own several results, and each matching
        // card's user bean is updated.
        searchResultItemEntities.forEachIndexed { index, multiItemEntity ->
            if (listAdapter.getItemViewType(index) == VIDEO_LIST_ITEM_VIDEO) {
                val actualVideoBean = multiItemEntity as VideoBean
                val bean = actualVideoBean.user
                // Videos without a user are skipped, so the check and update below only touch
                // videos that have one.
                if (bean != null) {
                    if (bean.uid == targetUserId) {
                        bean.followed = followUserEvent.type == 1
                        listAdapter.notifyItemChanged(index,
                            "normal")
                    }
                }
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Unregisters after super.onDestroyView, matching the registration in onCreateView, so
        // events stop reaching this fragment once its view is gone.
        EventBus.getDefault().unregister(this)
    }
}

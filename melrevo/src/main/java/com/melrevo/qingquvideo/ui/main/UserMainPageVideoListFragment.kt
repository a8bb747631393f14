/*
 * Shows one video collection from a user's page as a two-column staggered grid, loaded page by
 * page in either of two orderings. pageInit builds the adapter and its listeners from the fragment
 * arguments. lazyLoadData and onLoadMoreRequested both go through requestData, whose subscriber
 * passes each result to handleRequestedData. Tapping the sort header posts a
 * UserMainPageVideoSortEvent on the default EventBus; this fragment also subscribes to that event,
 * and resortVideo then redraws the header and reloads from the start. The fragment registers on
 * the bus in onCreateView and unregisters in onDestroyView, so it gets events only while its view
 * exists.
 */
package com.melrevo.qingquvideo.ui.main

import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.StaggeredGridLayoutManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.entity.MultiItemEntity
import com.shuyu.gsyvideoplayer.utils.CommonUtil
import com.melrevo.base.util.Utils
import com.melrevo.qingquvideo.R
import com.melrevo.qingquvideo.api.UserService
import com.melrevo.qingquvideo.base.BaseFragment
import com.melrevo.qingquvideo.bean.GroupBean
import com.melrevo.qingquvideo.bean.UserMainEmptyEntity
import com.melrevo.qingquvideo.bean.UserMainHeaderBean
import com.melrevo.qingquvideo.bean.UserMainSortEntity
import com.melrevo.qingquvideo.bean.VideoBean
import com.melrevo.qingquvideo.event.user.UserMainPageVideoSortEvent
import com.melrevo.qingquvideo.http.BaseResponseSubscriber
import com.melrevo.qingquvideo.ui.UserMainPageActivity
import com.melrevo.qingquvideo.ui.VideoDetailActivity
import com.melrevo.qingquvideo.ui.main.home.adapter.StaggeredGridBorderExpandDecoration
import com.melrevo.qingquvideo.ui.main.home.adapter.VIDEO_LIST_ITEM_VIDEO
import com.melrevo.qingquvideo.ui.main.mine.UserMainPageAdapter
import com.melrevo.qingquvideo.util.loadMoreEndAuto

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

/**
 * Acts as the adapter's load-more listener; pageNum and sortType together decide what the next
 * request asks for.
 */
class UserMainPageVideoListFragment:BaseFragment(),
    BaseQuickAdapter.RequestLoadMoreListener {
    private lateinit var recyclerView: RecyclerView

    private lateinit var adapter: UserMainPageAdapter

    /**
     * The single placeholder row added when a refresh returns no videos; reusing one instance lets
     * contains and remove find it on a later refresh.
     */
    private var emptyEntityItem = UserMainEmptyEntity()

    private lateinit var videoGroupBean: GroupBean

    private lateinit var userMainHeaderBean: UserMainHeaderBean

    /**
     * The single sort header row; handleRequestedData inserts it at position 0 only if it is not
     * already in the list, so it never appears twice.
     */
    private var userMainSortEntity = UserMainSortEntity(1)

    /**
     * Next page to request in hot order; set to 1 on a hot refresh and incremented after every
     * refresh and every non-empty load-more page.
     */
    private var pageNum = 1
    private val pageSize = 20

    // 1: hot videos (paged by number), 2: latest videos (paged by timestamp)
    private var sortType = 1

    override fun getLayoutId(): Int {
        return R.layout.layout_recycler_view
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        EventBus.getDefault().register(this)
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun pageInit() {
        super.pageInit()
        recyclerView = mRootView!!.findViewById(R.id.recycler_view)

        // Missing arguments fall back to empty beans, so the lateinit fields are always set before
        // they are read.
        videoGroupBean = arguments?.getParcelable("videoGroupBean") ?: GroupBean()

        userMainHeaderBean = arguments?.getParcelable("userMainHeaderBean") ?: UserMainHeaderBean()

        // The sort header row shows the collection name, its videos and the title background flag
        // passed in newInstance.
        userMainSortEntity.groupName = videoGroupBean.collectionName
        userMainSortEntity.videos = videoGroupBean.videos
        userMainSortEntity.backgroundIsWhite=arguments.getBoolean("titleBackgroundIsWhite")
        adapter = UserMainPageAdapter(mutableListOf(),activity)
        val layoutManager = StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL)
        recyclerView.layoutManager = layoutManager

        recyclerView.addItemDecoration(
            StaggeredGridBorderExpandDecoration(CommonUtil.dip2px(activity, 6F),1))
        adapter.bindToRecyclerView(recyclerView)

        adapter.setOnLoadMoreListener(this, recyclerView)
        // Load more stays off until a refresh returns videos; handleRequestedData switches it on
        // only then.
        adapter.setEnableLoadMore(false)

        adapter.setEmptyView(R.layout.layout_list_empty_loading)

        adapter.setOnItemClickListener  { baseQuickAdapter, view, i ->
            // 2018 is the video item type
            if (baseQuickAdapter.getItemViewType(i) == VIDEO_LIST_ITEM_VIDEO){
                VideoDetailActivity.launchActivity(activity,
                    baseQuickAdapter.getItem(i) as VideoBean,"pqvideoApp-userHomePage")
            }
        }

        // The sort text toggles between 1 and 2 and posts an event rather than calling resortVideo
        // directly; the reload then happens in onUserMainPageVideoSortEvent.
        adapter.setOnItemChildClickListener { _, view, _ ->
            if (view.id==R.id.all_video_sort_text){
               when(sortType){
                   1 -> sortType = 2
                   2 -> sortType = 1
               }
                EventBus.getDefault().post(UserMainPageVideoSortEvent(sortType))
            }
        }
    }

    @Subscribe
    fun onUserMainPageVideoSortEvent(userMainPageVideoSortEvent : UserMainPageVideoSortEvent){
        resortVideo(userMainPageVideoSortEvent.sortType)
    }

    /**
     * Does anything only when the sort header row is already in the list, which happens only after
     * a refresh that returned videos. Example: showing hot videos, tap sort, type becomes 2, the
     * header is redrawn, mRxManager is reset, and requestData(true) asks for latest videos with
     * time 0. With no video rows, nothing is requested.
     */
    private fun resortVideo(type:Int){
        sortType = type
        userMainSortEntity.sortType = type
        // item type 1 is the sort header
        val sortTitleItem = adapter.data.firstOrNull { it.itemType == 1 }
        val index = adapter.data.indexOf(sortTitleItem)
        if (index != -1) {
            (sortTitleItem as UserMainSortEntity).sortType = type
            adapter.notifyItemChanged(index)

            var hasVideo = false

            adapter.data.forEach {
                if (it.itemType == VIDEO_LIST_ITEM_VIDEO) {
                    hasVideo = true
                }
            }

            mRxManager.reset()
            if (hasVideo){
                // Load more is turned off during the refresh so a scroll cannot request a page for
                // the previous ordering; handleRequestedData turns it back on.
                adapter.setEnableLoadMore(false)
                requestData(true)
            }

        }
    }

    override fun lazyLoadData() {
        super.lazyLoadData()
        requestData(true)
    }

    override fun onLoadMoreRequested() {
        requestData()
    }

    /**
     * A refresh starts from the beginning: hot order resets pageNum to 1, latest order sends time
     * 0. Otherwise, hot order sends the current pageNum and latest order sends the lastTimestamp
     * of the last video row. Both request pageSize (20) items.
     */
    fun requestData(refreshRequest:Boolean = false){
        val webSub = object : BaseResponseSubscriber<List<VideoBean>>(){
            // A null result is treated as an empty list, so it takes the same path as an empty
            // page.
            override fun responseOnNext(t: List<VideoBean>?) {
                handleRequestedData(refreshRequest,t?: ArrayList())
            }

            // On error, the page's refresh indicator is stopped, the message is shown, and the
            // adapter is marked as having failed to load more.
            override fun responseOnError(message: String?) {
                super.responseOnError(message)
                (activity as UserMainPageActivity).setPageRefreshStatus(false)

                Toast.makeText(activity,"$message",Toast.LENGTH_SHORT).show()
                adapter.loadMoreFail()
            }

        }
        if (sortType == 1){
            if (refreshRequest){
                pageNum = 1
            }
            mRxManager.add(UserService.getInstance().loadHotVideosByCollectionId(videoGroupBean.id,userMainHeaderBean.uid,pageNum,pageSize).subscribe(webSub))
        }else{
            // latest videos are paged by the timestamp of the last loaded video
            val time:Long = if (refreshRequest){
                0L
            }else{
                (adapter.data.last { it.itemType == VIDEO_LIST_ITEM_VIDEO} as VideoBean).lastTimestamp
            }
            mRxManager.add(UserService.getInstance().loadLatelyVideosByCollectionId(videoGroupBean.id,userMainHeaderBean.uid,time,pageSize).subscribe(webSub))
        }
    }

    /**
     * A refresh keeps every non-video row and replaces all old videos. Example: [header, v1..v20]
     * refreshed with 5 videos becomes [header, n1..n5], load more is enabled, and pageNum goes
     * from 1 to 2. An empty result instead leaves the kept rows plus the placeholder.
     */
    private fun handleRequestedData(refreshRequest: Boolean, t:List<VideoBean>){
        if (refreshRequest){
            val tempList = adapter.data.filter { it.itemType != VIDEO_LIST_ITEM_VIDEO }.toMutableList()
            if (t.isNotEmpty()){
                if (tempList.contains(emptyEntityItem)){
                    tempList.remove(emptyEntityItem)
                }
                if (!tempList.contains(userMainSortEntity)){
                    tempList.add(0,userMainSortEntity)
                }
                tempList.addAll(t)
            }else{
                tempList.add(emptyEntityItem)
            }
            adapter.setNewData(tempList)
            adapter.setEnableLoadMore(t.isNotEmpty())
            pageNum++

            (activity as UserMainPageActivity).setPageRefreshStatus(false)

        }else{
            // A non-empty load-more page is appended and pageNum advances; an empty page ends
            // loading through loadMoreEndAuto.
            if (Utils.listNotEmpty(t)){
                adapter.addData(t)
                adapter.loadMoreComplete()

                pageNum++
            }else{
                adapter.loadMoreEndAuto()
            }

        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        EventBus.getDefault().unregister(this)
    }

    companion object{
        /**
         * Stores the beans and the flag under the keys pageInit reads; videoGroupBean may be null,
         * in which case pageInit uses an empty GroupBean.
         */
        fun newInstance(userMainHeaderBean: UserMainHeaderBean, videoGroupBean: GroupBean?,titleBackgroundIsWhite:Boolean):UserMainPageVideoListFragment{
            val fragment = UserMainPageVideoListFragment()
            val bundle = Bundle()
            bundle.putParcelable("userMainHeaderBean",userMainHeaderBean)
            bundle.putParcelable("videoGroupBean",videoGroupBean)
            bundle.putBoolean("titleBackgroundIsWhite",titleBackgroundIsWhite)
            fragment.arguments = bundle
            return fragment
        }
    }
}

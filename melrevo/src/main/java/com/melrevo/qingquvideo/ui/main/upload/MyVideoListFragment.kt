/*
 * Shows the videos of one group as a paged RecyclerView: a title row followed by video rows, shown
 * either as a linear list or as a two-column staggered grid. Data comes from UserService in pages
 * of 20, keyed by the last row's timestamp. lazyLoadData and refreshFromPage start a refresh, and
 * the adapter's load-more callback fetches the next page. EventBus handlers for deletes,
 * favorites, edits and display-mode changes patch the shared adapter data in place, and
 * insertVideo and removeVideoFromListById keep videoTitleEntity's count in step with the video
 * rows. pageInit has to run before any of these, because it initializes the lateinit mRecyclerView
 * and adapter they all use.
 */
package com.melrevo.qingquvideo.ui.main.upload

import android.os.Bundle
import android.os.Parcelable
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.StaggeredGridLayoutManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.chad.library.adapter.base.entity.MultiItemEntity
import com.google.gson.Gson
import com.shuyu.gsyvideoplayer.GSYVideoManager
import com.shuyu.gsyvideoplayer.utils.CommonUtil
import com.shuyu.gsyvideoplayer.utils.Debuger
import com.melrevo.base.util.PUtil
import com.melrevo.base.util.Utils
import com.melrevo.qingquvideo.R
import com.melrevo.qingquvideo.api.UserService
import com.melrevo.qingquvideo.base.BaseFragment
import com.melrevo.qingquvideo.bean.GroupBean
import com.melrevo.qingquvideo.bean.VideoBean
import com.melrevo.qingquvideo.bean.VideoTitleEntity
import com.melrevo.qingquvideo.bean.my_video_list_display_type
import com.melrevo.qingquvideo.common.currentUser
import com.melrevo.qingquvideo.event.RefreshVideoGroupEvent
import com.melrevo.qingquvideo.event.VideoDeleteEvent
import com.melrevo.qingquvideo.event.VideoGroupEmptyEvent
import com.melrevo.qingquvideo.event.VideoUpdateEvent
import com.melrevo.qingquvideo.event.video.MyVideoDisplayChangeEvent
import com.melrevo.qingquvideo.event.video.VideoFavoriteEvent
import com.melrevo.qingquvideo.http.BaseResponseSubscriber
import com.melrevo.qingquvideo.ui.VideoDetailActivity
import com.melrevo.qingquvideo.ui.main.home.adapter.StaggeredGridBorderExpandDecoration
import com.melrevo.qingquvideo.ui.main.home.adapter.VIDEO_LIST_ITEM_TITLE
import com.melrevo.qingquvideo.ui.main.home.adapter.VIDEO_LIST_ITEM_VIDEO
import com.melrevo.qingquvideo.ui.main.home.adapter.VideoListAdapter
import com.melrevo.qingquvideo.ui.main.home.adapter.VideoListGridAdapter
import com.melrevo.qingquvideo.util.loadMoreEndAuto

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

/**
 * Implements RequestLoadMoreListener so that initRecyclerView can register the fragment itself as
 * the adapter's load-more handler.
 */
class MyVideoListFragment : BaseFragment(), BaseQuickAdapter.RequestLoadMoreListener {


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Registered when the view is created and unregistered in onDestroyView, so the handlers,
        // which touch view-bound fields, receive events only while a view exists.
        EventBus.getDefault().register(this)
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        EventBus.getDefault().unregister(this)
    }

    private lateinit var mRecyclerView: RecyclerView
    /**
     * False until the first initRecyclerView finishes; after that, a rebuild reuses the existing
     * adapter's rows instead of starting from an empty list.
     */
    private var initList = false

    private lateinit var mEmptyImageView:ImageView
    private lateinit var mEmptyTextView:TextView
    private lateinit var mLayoutManager: RecyclerView.LayoutManager
    private lateinit var mVideoListAdapter: BaseQuickAdapter<MultiItemEntity, BaseViewHolder>
    private lateinit var mVideoGroupBean: GroupBean
    private lateinit var videoTitleEntity: VideoTitleEntity

    /**
     * Last scroll state reported by the scroll listener; 0 is the idle state, and onScrolled skips
     * the playback check while it is 0.
     */
    var scrollStatus: Int = 0

    private fun initRecyclerView() {
        // On a display-mode rebuild the old adapter's list is handed to the new adapter, so the
        // rows survive the switch without a new request.
        var data =
                if (initList) {
                    mVideoListAdapter.data
                } else {
                    ArrayList<MultiItemEntity>()
                }
        // 2 = grid display, anything else = list display
        when (my_video_list_display_type) {
            2 -> {
                // Grid mode uses two columns; the decoration gets a 6dp size and the title item
                // type.
                mVideoListAdapter = VideoListGridAdapter(data, activity!!, false, false)
                mLayoutManager = StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL)
                mRecyclerView.addItemDecoration(StaggeredGridBorderExpandDecoration(CommonUtil.dip2px(activity, 6f), *intArrayOf(VIDEO_LIST_ITEM_TITLE)))
                mVideoListAdapter.setOnItemClickListener(object : BaseQuickAdapter.OnItemClickListener {
                    override fun onItemClick(adapter: BaseQuickAdapter<Any, BaseViewHolder>, view: View?, position: Int) {
                        // Only video rows open the detail screen; a click on the title row is
                        // ignored.
                        if (adapter.getItemViewType(position) == VIDEO_LIST_ITEM_VIDEO) {
                            VideoDetailActivity.launchActivity(activity!!, adapter.getItem(position) as VideoBean,"pqvideoApp-upload")
                        }
                    }

                })
            }
            else -> {
                // List mode removes the decoration at index 0, which the grid branch added, so
                // grid spacing does not carry over into the linear list.
                if (mRecyclerView.itemDecorationCount > 0 && mRecyclerView.getItemDecorationAt(0) != null) {
                    mRecyclerView.removeItemDecoration(mRecyclerView.getItemDecorationAt(0))
                }
                mVideoListAdapter = VideoListAdapter(data, activity!!,"pqvideoApp-upload")
                mLayoutManager = LinearLayoutManager(activity!!, LinearLayoutManager.VERTICAL, false)
            }
        }
        // Registered in both modes. Tapping the sort icon flips the shared
        // my_video_list_display_type between 1 and 2, releases all videos and posts
        // MyVideoDisplayChangeEvent. The handler for that event calls initRecyclerView again, so,
        // for example, type 1 becomes 2 and the list is rebuilt as a grid.
        mVideoListAdapter.setOnItemChildClickListener { adapter, view, position ->
            when (view.id) {
                R.id.video_sort_title_icon -> {
                    my_video_list_display_type = if (my_video_list_display_type == 1) 2 else 1
                    GSYVideoManager.releaseAllVideos()
                    EventBus.getDefault().post(MyVideoDisplayChangeEvent())
                }
            }
        }
        mRecyclerView.layoutManager = mLayoutManager
        mVideoListAdapter.bindToRecyclerView(mRecyclerView)
        mVideoListAdapter.setEmptyView(R.layout.layout_list_empty_video)

        // The empty view's image and text are looked up on every rebuild; the image starts as
        // pic_font, and showListEmptyView later swaps it to pic_video and shows the text.
        mEmptyImageView = mVideoListAdapter.emptyView.findViewById(R.id.empty_image_icon)
        mEmptyTextView = mVideoListAdapter.emptyView.findViewById(R.id.empty_text)
        mEmptyImageView.setImageResource(R.mipmap.pic_font)
        // Only a rebuild checks the carried-over data; on the first setup nothing has loaded yet,
        // and an empty result is handled by requestData.
        if (initList){
            if (mVideoListAdapter.data.isEmpty()) {
                showListEmptyView()
            }
        }
        mVideoListAdapter.setOnLoadMoreListener(this, mRecyclerView)
        initList = true
    }

    /**
     * Load-more pages are appended after the last row, so refresh is false here.
     */
    override fun onLoadMoreRequested() {
        requestData(false)
    }

    override fun lazyLoadData() {
        Debuger.printfError("lazyLoad , " + this)
        requestData(true)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The group has to arrive through the arguments bundle; the non-null assertion and the
        // cast throw if the bundle is missing or the key holds null.
        mVideoGroupBean = arguments!!.getParcelable<Parcelable>("videoGroupBean") as GroupBean
        val collectionName = mVideoGroupBean.collectionName
        val videos = mVideoGroupBean.videos
        // The title row is built from the group's name and video count, and that count is adjusted
        // in place later as videos are inserted or removed.
        videoTitleEntity = VideoTitleEntity(collectionName, videos, 1)
    }

    override fun pageInit() {
        super.pageInit()
        mRecyclerView = mRootView!!.findViewById(R.id.recycler_view)
        PUtil.disableRecyclerViewChangeAnimations(mRecyclerView)
        initRecyclerView()
        mRecyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            internal var firstVisibleItem: Int = 0
            internal var lastVisibleItem: Int = 0

            override fun onScrollStateChanged(recyclerView: RecyclerView?, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                scrollStatus = newState
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // Playback is checked only while not in fullscreen and only while the list is
                // moving, that is, with a state other than 0.
                if (!GSYVideoManager.isFullState(activity) && scrollStatus != 0) {
                    firstVisibleItem = Utils.findFirstVisibleItemPosition(mLayoutManager)
                    lastVisibleItem = Utils.findLastVisibleItemPosition(mLayoutManager)
                    // List mode only: the playing adapter position is compared with the visible
                    // range. For example, with rows 3..7 visible, playPosition 9 releases playback
                    // while 5 keeps it.
                    if (mLayoutManager is LinearLayoutManager) {
                        if (GSYVideoManager.instance().playPosition >= 0) {
                            val position = GSYVideoManager.instance().playPosition
                            // release the playing video once it scrolls out of view
                            if (GSYVideoManager.instance().playTag == MyVideoListFragment.TAG && (position < firstVisibleItem || position > lastVisibleItem)) {
                                if (!GSYVideoManager.isFullState(activity)) {
                                    GSYVideoManager.releaseAllVideos()
                                }
                            }
                        }
                    }
                }
            }
        })
    }


    companion object {
        /**
         * Compared with GSYVideoManager's playTag, so the scroll listener releases playback only
         * when the play tag matches this constant.
         */
        const val TAG = "play_tag"
        fun newInstance(videoGroupBean: GroupBean?): MyVideoListFragment {
            val fragment = MyVideoListFragment()
            val bundle = Bundle()
            // putParcelable accepts null here, but the cast in onCreate then fails, so callers
            // need to pass a group.
            bundle.putParcelable("videoGroupBean", videoGroupBean)
            fragment.arguments = bundle
            return fragment
        }

    }

    override fun getLayoutId(): Int = R.layout.layout_recycler_view

    fun insertVideo(videoBean: VideoBean){
        val data = mVideoListAdapter.data
        // When there is no title row, find returns null and indexOf(null) gives -1, which makes
        // the code below re-add the title at position 0.
        val titleEntity = mVideoListAdapter.data.find { it.itemType == VIDEO_LIST_ITEM_TITLE }
        //标题存在坐标
        var index = data.indexOf(titleEntity)
        // The count is increased before the title is added or redrawn, so the title shows the new
        // total. For example, a title at 0 with count 4 becomes 5, and the new video goes to index
        // 1, the top of the videos.
        videoTitleEntity.count += 1
        if (index == -1) {
            mVideoListAdapter.addData(0, videoTitleEntity)
            index = 0
        } else {
            mVideoListAdapter.notifyItemChanged(index)
        }
        mVideoListAdapter.addData(index + 1, videoBean)
        // The staggered grid caches which span each item uses; invalidating that cache makes it
        // re-lay items after an insert near the top.
        if (mLayoutManager is StaggeredGridLayoutManager ){
            (mLayoutManager as StaggeredGridLayoutManager).invalidateSpanAssignments()
        }
        mRecyclerView.scrollToPosition(0)
    }

    @Subscribe
    fun onDeleteVideoEvent(videoDeleteEvent: VideoDeleteEvent) {
        val videoId = videoDeleteEvent.videoBean.id
        removeVideoFromListById(videoId)
    }

    private fun removeVideoFromListById(videoId: Int) {
        // Only the first video row with this id is removed; if none matches, the function returns
        // before the count is touched.
        mVideoListAdapter.data.find { it.itemType == VIDEO_LIST_ITEM_VIDEO && (it as VideoBean).id == videoId }?.let {
            val removedPosition = mVideoListAdapter.data.indexOf(it)
            // If the removed row is the one playing, playback is released before the row goes
            // away.
            if (GSYVideoManager.instance().getPlayPosition() == removedPosition) {
                GSYVideoManager.releaseAllVideos()
            }
            mVideoListAdapter.remove(removedPosition)
        } ?: return

        val data = mVideoListAdapter.data
        val videoGroupTitle = mVideoListAdapter.data.find { it.itemType == VIDEO_LIST_ITEM_TITLE }
        val index = data.indexOf(videoGroupTitle)
        // For example, count 3 becomes 2 and the title is redrawn; count 1 becomes 0, row 0 is
        // removed, the empty view is shown and VideoGroupEmptyEvent is posted with this group's
        // id.
        videoTitleEntity.count -= 1
        if (videoTitleEntity.count > 0) {
            mVideoListAdapter.notifyItemChanged(index)

        } else {
            mVideoListAdapter.remove(0)
            showListEmptyView()

            EventBus.getDefault().post(VideoGroupEmptyEvent(mVideoGroupBean.id))
        }
    }

    @Subscribe
    fun onMyVideoDisplayChangeEvent(myVideoDisplayChangeEvent: MyVideoDisplayChangeEvent) {
        initRecyclerView()
    }

    @Subscribe
    fun onFaoviteVideoEvent(favoriteEvent: VideoFavoriteEvent) {
        val videoId = favoriteEvent.videoId
        // Matches rows by view type and id. Type 1 marks a video as favorited and adds 1 to
        // favoriteds; any other type clears the flag and subtracts 1. The loop stops at the first
        // match.
        mVideoListAdapter.data.forEachIndexed { index, it ->
            if (mVideoListAdapter.getItemViewType(index) == VIDEO_LIST_ITEM_VIDEO) {
                val videoBean = it as VideoBean
                if (videoBean.id == videoId) {
                    videoBean.favorited = favoriteEvent.type == 1
                    videoBean.favoriteds += if (favoriteEvent.type == 1) 1 else -1
                    // Only the list adapter is asked to redraw, with the partial payload; in grid
                    // mode the bean changes but no redraw is requested here.
                    if (mVideoListAdapter is VideoListAdapter) {//改{ isFavorited } 的属性，需要加"normal"后缀
                        Debuger.printfError("update video bean is " + Gson().toJson(videoBean))
                        mVideoListAdapter.notifyItemChanged(index, "normal")
                    }
                    return@onFaoviteVideoEvent
                }
            }
        }
    }

    @Subscribe
    public fun onVideoUpdateEvent(videoUpdateEvent: VideoUpdateEvent) {
        // Update events are ignored until mIsInitData is set.
        if (mIsInitData) {
            mVideoListAdapter.data.forEachIndexed { index, it ->
                if (it.itemType == VIDEO_LIST_ITEM_VIDEO) {
                    val videoBean = it as VideoBean
                    if (videoBean.id == videoUpdateEvent.videoId) {
                        // If this is a real group (id not 0) and the video moved to another group,
                        // the row is removed here; otherwise its title and cover path are patched
                        // and the row is redrawn.
                        if (mVideoGroupBean.id != 0 && videoUpdateEvent.changedVideoGroup) {
                            if (videoUpdateEvent.changedVideoGroup) {
                                removeVideoFromListById(videoUpdateEvent.videoId)
                            }
                        } else {
                            videoBean.title = videoUpdateEvent.title
                            videoBean.coverImg?.coverImgPath = videoUpdateEvent.coverPath
                            mVideoListAdapter.notifyItemChanged(index)
                        }
                        // The labelled return leaves the whole handler, so the group reload below
                        // runs only when the video is not in this list.
                        return@onVideoUpdateEvent
                    }
                }
            }
            // A video that is not listed here but whose event names this group triggers a full
            // reload, and RefreshVideoGroupEvent is posted.
            if (videoUpdateEvent.groupId != null && mVideoGroupBean.id == videoUpdateEvent.groupId) {
                requestData(true)
                EventBus.getDefault().post(RefreshVideoGroupEvent())
            }
        }
    }

    /**
     * The title is updated first; the reload happens only once data has been loaded before.
     */
    fun refreshFromPage(videoGroupBean: GroupBean) {
        refreshTitleEntity(videoGroupBean = videoGroupBean)
        if (mIsInitData) {
            requestData(true)
        }
    }

    private fun requestData(refresh: Boolean) {
        // Paging cursor: 0 on a refresh or when the list is empty, otherwise the lastTimestamp of
        // the last row, which is cast to VideoBean.
        val lastTimestamp = if (mVideoListAdapter.data.isEmpty() || refresh) 0L else {
            with(mVideoListAdapter.data[mVideoListAdapter.data.lastIndex] as VideoBean) {
                this.lastTimestamp
            }
        }
        // Asks for 20 videos of this group for the current user, passing -1 as the uid when no
        // user is set.
        mRxManager.add(UserService.instance.loadLatelyVideosByCollectionId(mVideoGroupBean.id, currentUser?.uid
                ?: -1, lastTimestamp, 20)
                .subscribe(object : BaseResponseSubscriber<List<VideoBean>>(true) {
                    override fun responseOnNext(t: List<VideoBean>?) {
                        if (Utils.listNotEmpty(t)) {
                            // A refresh replaces every row with the title row plus the page and
                            // scrolls to the top; a later page is appended.
                            if (refresh) {
                                var list = mutableListOf<MultiItemEntity>()
                                list.add(videoTitleEntity)
                                list.addAll(t!!)
                                mVideoListAdapter.setNewData(list)
                                mRecyclerView.scrollToPosition(0)
                            } else {
                                mVideoListAdapter.addData(t!!)
                            }
                            mVideoListAdapter.loadMoreComplete()
                        } else {
                            // An empty refresh clears the rows and switches the empty-view image
                            // and text.
                            if (refresh) {
                                mVideoListAdapter.setNewData(mutableListOf<MultiItemEntity>())
                                showListEmptyView()
                            }
                            mVideoListAdapter.loadMoreEndAuto()
                        }
                    }

                    override fun responseOnError(message: String?) {
                        super.responseOnError(message)
                        // A failed request marks the load-more as failed on the adapter.
                        mVideoListAdapter.loadMoreFail()
                    }
                }))
    }

    /**
     * When both arguments are given, groupName is applied after videoGroupBean, so its name wins;
     * a blank groupName leaves the title unchanged. The title row is redrawn only if it is
     * currently in the list.
     */
    fun refreshTitleEntity(groupName:String="",videoGroupBean: GroupBean? =null){
        if (videoGroupBean != null){
            mVideoGroupBean = videoGroupBean
            videoTitleEntity.count =  videoGroupBean.videos
            videoTitleEntity.titleName = videoGroupBean.collectionName
        }
        if (!groupName.isNullOrBlank()){
            videoTitleEntity.titleName = groupName
        }
        if (mVideoListAdapter.data.contains(videoTitleEntity)) {
            mVideoListAdapter.notifyItemChanged(mVideoListAdapter.data.indexOf(videoTitleEntity))
        }
    }

    /**
     * Switches the empty view from its initial pic_font picture to pic_video and makes the text
     * visible.
     */
    private fun showListEmptyView(){
        mEmptyTextView.visibility = View.VISIBLE
        mEmptyImageView.setImageResource(R.mipmap.pic_video)
    }
}

/*
 * Lists network media material (images, GIFs and videos) found by keyword search or by
 * recommendation, with a type filter and paged loading. Type-button clicks pick a MediaSearchType,
 * search() clears the list and shows the loading view, and startRequest() fires one or three
 * requests through doRequest(), each with its own ResponseSubscriber. handleRequestComplete()
 * counts down mSearchRequestCount and, once it reaches zero, ends loading and shows the empty
 * state if nothing arrived. covert() and asyncMaterialAvailable() prepare returned items by
 * adjusting them, dropping ones already in the adapter and checking their URLs with HEAD requests.
 * doInit() must run before any request, because it builds mHttpClient.
 */
package com.cytelix.piaoquanvideoplus.videocreate.view

import android.content.Context
import android.os.Handler
import android.util.AttributeSet
import android.util.Log
import android.view.View
import androidx.core.content.ContextCompat
import com.chad.library.adapter.base.listener.OnLoadMoreListener
import com.cytelix.piaoquanvideoplus.R
import com.cytelix.piaoquanvideoplus.util.getCurrentUser
import com.cytelix.piaoquanvideoplus.videocreate.MediaSearchParam
import com.cytelix.piaoquanvideoplus.videocreate.bean.MaterialMediaItem
import com.cytelix.piaoquanvideoplus.videocreate.media.MediaMaterialDownloader
import com.cytelix.piaoquanvideoplus.view.CustomLoadMoreView
import com.cytelix.piaoquanvideoplus.api.CreateService
import kotlinx.android.synthetic.main.layout_video_create_net_material_view.view.*
import kotlin.concurrent.thread
import kotlin.jvm.internal.Ref
import okhttp3.OkHttpClient
import okhttp3.Request
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class VideoCreateNetMaterialView : BaseVideoCreateView, OnLoadMoreListener {

    /**
     * Built in doInit(); touching it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var mHttpClient: OkHttpClient

    /**
     * type is the string sent as the request type in doRequest(), and desc only appears in the
     * log. AllSearch and AllRecommend are never sent: startRequest() expands them into the three
     * concrete types of their group.
     */
    enum class MediaSearchType(val type: String, val desc: String) {
        AllSearch("allSearch", "搜索"),
        ImageSearch("IMAGE_SEARCH_EVENT", "图片搜索"),
        VideoSearch("VIDEO_SEARCH_EVENT", "视频搜索"),
        GifSearch("GIF_SEARCH_EVENT", "动图搜索"),
        AllRecommend("allRecommend", "推荐"),
        ImageRecommend("IMAGE_RECOMMEND_EVENT", "图片推荐"),
        VideoRecommend("VIDEO_RECOMMEND_EVENT", "视频推荐"),
        GifRecommend("GIF_RECOMMEND_EVENT", "动图推荐")
    }

    /**
     * Keyword the user entered; cleared by the clear button and resetSearch(). toggleSelect() uses
     * it to choose between the search and recommend variants of a type.
     */
    internal var mInputKeyword = ""
    /**
     * Last non-blank text passed to search(); sent with every request, recommend requests
     * included.
     */
    internal var mSearchKeyword = ""

    private val SEARCH_TYPE_COUNT = 3
    /**
     * Requests still outstanding in the current round; handleRequestComplete() finishes the round
     * when this hits zero.
     */
    private var mSearchRequestCount = 1
    /**
     * Sent with every request; renewed only on a fresh round, so load-more pages share the id of
     * their first page.
     */
    private var mSearchSessionId = System.currentTimeMillis()

    /**
     * Page counters are incremented before each request, so after a reset the first page requested
     * is 1.
     */
    private var mImagePageNum = 0
    private var mGifPageNum = 0
    private var mVideoPageNum = 0

    internal var mSearchResultHandler = Handler()
    internal var mMediaSearchType = MediaSearchType.AllRecommend
    /**
     * Keeps onLoadMore() from starting a second round while one is running; cleared by search()
     * and when a round completes.
     */
    private var mIsLoadingMore = false

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    )

    override fun doInit() {
        // Each HEAD check fails after one second. With redirects off, a 3xx reply is handed back
        // as-is rather than followed.
        mHttpClient = OkHttpClient().newBuilder()
            .readTimeout(1L, TimeUnit.SECONDS)
            .callTimeout(1L, TimeUnit.SECONDS)
            .followRedirects(false)
            .connectTimeout(1L, TimeUnit.SECONDS)
            .build()
        // Raised from OkHttp's defaults (5 per host, 64 total) because availability checks enqueue
        // many HEAD requests at once.
        mHttpClient.dispatcher()
            .maxRequestsPerHost = 100
        mHttpClient.dispatcher()
            .maxRequests = 200
        video_create_search_container.setOnClickListener(SearchContainerClickListener(this))
        // Resets only the label and mInputKeyword; mSearchKeyword stays and no new search is
        // started.
        search_text_clear_keyword.setOnClickListener {
            search_text.text = "搜索"
            search_text_clear_keyword.visibility = View.GONE
            mInputKeyword = ""
        }

        mVideoCreateMediaAdapter.loadMoreModule.setOnLoadMoreListener(this)
        mVideoCreateMediaAdapter.loadMoreModule.loadMoreView = CustomLoadMoreView()
        MediaMaterialDownloader.registerObserver(mVideoCreateMediaAdapter)

        video_create_net_material_type_gif.setOnClickListener {
            toggleSelect(MediaSearchType.GifSearch, MediaSearchType.GifRecommend)
        }
        video_create_net_material_type_video.setOnClickListener {
            toggleSelect(MediaSearchType.VideoSearch, MediaSearchType.VideoRecommend)
        }
        video_create_net_material_type_image.setOnClickListener {
            toggleSelect(MediaSearchType.ImageSearch, MediaSearchType.ImageRecommend)
        }
    }

    /**
     * Tapping the selected type deselects it, back to the All variant; tapping another type
     * selects it. Example: blank keyword, ImageRecommend selected, tap image gives AllRecommend,
     * tap gif gives GifRecommend. With a keyword typed, tapping video gives VideoSearch. If
     * mSearchKeyword is blank, search() returns at once, so only the button colours change.
     */
    private fun toggleSelect(searchType: MediaSearchType, recommendType: MediaSearchType) {
        val status =
            if (mMediaSearchType == recommendType || mMediaSearchType == searchType) {
                if (mInputKeyword.isNotBlank()) {
                    MediaSearchType.AllSearch
                } else {
                    MediaSearchType.AllRecommend
                }
            } else {
                if (mInputKeyword.isNotBlank()) {
                    searchType
                } else {
                    recommendType
                }
            }
        setSearchTypeStatus(status)
        search(mSearchKeyword)
    }

    /**
     * Fetches the next page of the same types without resetting page counters or the session id.
     */
    override fun onLoadMore() {
        Log.e(TAG, "mIsLoadingMore = $mIsLoadingMore")
        if (!mIsLoadingMore) {
            mIsLoadingMore = true
            startRequest(loadMore = true)
        }
    }


    /**
     * Highlights the button whose search or recommend type matches; AllSearch and AllRecommend
     * leave all three grey.
     */
    internal fun setSearchTypeStatus(type: MediaSearchType) {
        mMediaSearchType = type
        video_create_net_material_type_video.setTextColor(
            ContextCompat.getColor(
                context,
                if (type == MediaSearchType.VideoSearch || type == MediaSearchType.VideoRecommend) R.color.follow_red else R.color.c_999999
            )
        )
        video_create_net_material_type_gif.setTextColor(
            ContextCompat.getColor(
                context,
                if (type == MediaSearchType.GifSearch || type == MediaSearchType.GifRecommend) R.color.follow_red else R.color.c_999999
            )
        )
        video_create_net_material_type_image.setTextColor(
            ContextCompat.getColor(
                context,
                if (type == MediaSearchType.ImageSearch || type == MediaSearchType.ImageRecommend) R.color.follow_red else R.color.c_999999
            )
        )
    }


    override fun getLayoutId(): Int {
        return R.layout.layout_video_create_net_material_view
    }

    override fun getRecyclerViewId(): Int {
        return com.melrevo.qingquvideo.R.id.video_create_net_material_recycler_view
    }

    /**
     * Searches only when the user has typed no keyword and the text differs from the last search.
     * Example: input "", last "a", text "b" runs search("b").
     */
    fun searchIfNecessary(text: String) {
        if (mInputKeyword.isBlank() && text != mSearchKeyword) {
            search(text)
        }
    }

    /**
     * Returns the view to its initial state: all-recommend filter, no keywords, empty list and
     * empty container with no text. Like search(), it calls mRxManager.reset() first.
     */
    fun resetSearch() {
        Log.e(TAG, "resetSearch")
        mRxManager.reset()
        mSearchKeyword = ""
        mInputKeyword = ""

        search_text.text = "搜索"
        mMediaSearchType = MediaSearchType.AllRecommend
        setSearchTypeStatus(mMediaSearchType)

        search_text_clear_keyword.visibility = GONE
        video_create_net_material_recycler_view.visibility = GONE

        media_search_loading_view.visibility = GONE

        video_create_material_empty_container.visibility = VISIBLE
        video_create_material_empty_text.text = ""
        mVideoCreateMediaAdapter.setNewInstance(ArrayList())
    }

    /**
     * Blank text is ignored and the current list stays. Otherwise the list is cleared, loading is
     * shown and mRxManager is reset before a fresh round starts.
     */
    internal fun search(text: String) {
        if (text.isBlank()) {
            return
        }
        mSearchKeyword = text

        video_create_net_material_recycler_view.visibility = GONE
        video_create_material_empty_container.visibility = GONE
        video_create_material_empty_text.text = ""
        mVideoCreateMediaAdapter.setNewInstance(ArrayList())

        media_search_loading_view.visibility = VISIBLE
        media_search_loading_view.startLoading()

        mRxManager.reset()
        mIsLoadingMore = false

        startRequest()
    }

    /**
     * A fresh round zeroes the page counters and renews the session id; load more keeps both. The
     * single-type branch passes typeFilterSearch = true and emptyRetryCount = 3 to the subscriber.
     */
    private fun startRequest(loadMore: Boolean = false) {
        if (!loadMore) {
            mImagePageNum = 0
            mGifPageNum = 0
            mVideoPageNum = 0
            mSearchSessionId = System.currentTimeMillis()
        }
        when (mMediaSearchType) {
            MediaSearchType.AllSearch -> {
                // Set before the three doRequest() calls so the count covers the whole round.
                mSearchRequestCount = SEARCH_TYPE_COUNT
                doRequest(MediaSearchType.ImageSearch, loadMore)
                doRequest(MediaSearchType.GifSearch, loadMore)
                doRequest(MediaSearchType.VideoSearch, loadMore)
            }
            MediaSearchType.AllRecommend -> {
                mSearchRequestCount = SEARCH_TYPE_COUNT
                doRequest(MediaSearchType.ImageRecommend, loadMore)
                doRequest(MediaSearchType.GifRecommend, loadMore)
                doRequest(MediaSearchType.VideoRecommend, loadMore)
            }
            else -> {
                mSearchRequestCount = 1
                doRequest(
                    mMediaSearchType,
                    loadMore,
                    true,
                    3
                )
            }
        }
    }


    internal fun doRequest(
        type: MediaSearchType,
        loadMore: Boolean = false,
        typeFilterSearch: Boolean = false,
        emptyRetryCount: Int = 0
    ) {
        // Advances only the counter for the requested media kind. Example: fresh round, image
        // counter goes 0 to 1; the next load more requests page 2. The else value is for the All
        // types, which startRequest() never passes here.
        val pageNum = when (type) {
            MediaSearchType.ImageSearch, MediaSearchType.ImageRecommend -> {
                mImagePageNum += 1
                mImagePageNum
            }
            MediaSearchType.GifSearch, MediaSearchType.GifRecommend -> {
                mGifPageNum += 1
                mGifPageNum
            }
            MediaSearchType.VideoSearch, MediaSearchType.VideoRecommend -> {
                mVideoPageNum += 1
                mVideoPageNum
            }
            else -> {
                1
            }
        }
        Log.e(
            "search",
            "搜索 = $mSearchKeyword , type = ${type.desc} , pageNum = $pageNum , loadmore = $loadMore , emptyRetryCount = $emptyRetryCount"
        )

        // A fresh flag per request, shared with its subscriber.
        val isSearchComplete = Ref.BooleanRef().apply {
            element = false
        }

        // Captures the keyword and selected filter as they are when the request is made, so later
        // changes to the fields do not alter what this subscriber receives.
        val subscriber = ResponseSubscriber(
            this,
            type,
            pageNum,
            loadMore,
            mSearchKeyword,
            mMediaSearchType,
            isSearchComplete,
            emptyRetryCount,
            typeFilterSearch
        )

        when (type) {
            MediaSearchType.ImageSearch,
            MediaSearchType.GifSearch,
            MediaSearchType.VideoSearch
            -> {
                // Search requests ask for 20 items per page, recommend requests for 13. With no
                // current user, uid -1 and an empty token are sent.
                mRxManager.add(
                    CreateService.getInstance()
                        .createMediaSearch(
                            getCurrentUser()?.uid ?: -1,
                            getCurrentUser()?.accessToken ?: "",
                            MediaSearchParam(mSearchKeyword, pageNum, 20),
                            type.type,
                            mSearchSessionId.toString()
                        ).subscribe(subscriber)
                )
            }
            MediaSearchType.ImageRecommend,
            MediaSearchType.GifRecommend,
            MediaSearchType.VideoRecommend
            -> {
                mRxManager.add(
                    CreateService.getInstance()
                        .createMediaRecommend(
                            getCurrentUser()?.uid ?: -1,
                            getCurrentUser()?.accessToken ?: "",
                            MediaSearchParam(mSearchKeyword, pageNum, 13),
                            type.type,
                            mSearchSessionId.toString()
                        ).subscribe(subscriber)
                )
            }
            else -> {
            }
        }
    }

    /**
     * Example for an All round: count goes 3, 2, 1, 0. The loading view hides as soon as the
     * adapter holds any data, but the empty state and load-more end are decided only at 0.
     * loadMoreEnd(false) is called only for single-type rounds that report loadEnd.
     */
    internal fun handleRequestComplete(typeFilterSearch: Boolean, loadEnd: Boolean) {
        // 数据没有返回完之前不关闭
        mSearchRequestCount -= 1
        if (mVideoCreateMediaAdapter.data.size > 0) {
            media_search_loading_view.visibility = GONE
        }
        if (mSearchRequestCount == 0) {
            mIsLoadingMore = false
            media_search_loading_view.stopLoading()
            media_search_loading_view.visibility = GONE
            if (mVideoCreateMediaAdapter.data.isEmpty()) {
                video_create_net_material_recycler_view.visibility = GONE
                video_create_material_empty_container.visibility = VISIBLE
                video_create_material_empty_text.text =
                    "暂无搜索结果"
            }
            if (typeFilterSearch && loadEnd) {
                mVideoCreateMediaAdapter.loadMoreModule.loadMoreEnd(false)
            }
        }
    }

    private val mLock = Any()
    /**
     * Changes each item in place: duration is divided by 1000 (15000 becomes 15) and video volume
     * is set to 0. Items whose materialKey is already in the adapter are dropped. The lock
     * serialises covert() calls only.
     */
    internal fun covert(data: List<MaterialMediaItem>): List<MaterialMediaItem> {
        Log.e(TAG, "data size = ${data.size}")
        return synchronized(mLock) {
            val lists = data.map {
                // 如果视频有时长的，也应该是秒秒秒
                it.duration = it.duration / 1000
                // 视频静音
                if (it.isVideo) {
                    it.volume = 0
                }
                it
            }
                .filterNot {
                    exist(it)
                }
            Log.e(TAG, "lists size = ${lists.size}")
            lists
        }
    }

    /**
     * Images and GIFs get one HEAD check of getUrl(). Default videos check the cover and the video
     * URL, and Douyin items check only the cover. Each result reaches success through the callback
     * objects.
     */
    internal fun asyncMaterialAvailable(
        item: MaterialMediaItem,
        countDownLatch: CountDownLatch,
        success: (MaterialMediaItem) -> Unit
    ) {
        if (item.isImage || item.isGif) {
            httpHeadRequest(
                item.getUrl(), AsyncMaterialAvailableHead(success, item, countDownLatch)
            )
        } else {
            when (item.materialType) {
                MaterialMediaItem.Companion.NetMaterialType.Default -> {
                    // Runs on its own thread because it blocks on a two-count latch until both
                    // HEAD callbacks have counted down.
                    thread {
                        val latchRequest = CountDownLatch(2)
                        val coverError = Ref.BooleanRef()
                        coverError.element = false

                        val videoError = Ref.BooleanRef()
                        videoError.element = false
                        // 封面请求
                        httpHeadRequest(
                            item.coversImageUrl ?: "",
                            CoverHeadResult(
                                coverError,
                                latchRequest
                            )
                        )
                        // 视频请求
                        httpHeadRequest(
                            item.getUrl(),
                            UrlHeadResult(videoError, latchRequest)
                        )
                        // 等待执行完成
                        latchRequest.await()
                        // 两个请求都正常，则判断为可用素材
                        if (coverError.element && videoError.element) {
                            // Called only when both flags were set to true by their callbacks;
                            // countDownLatch is counted down either way, once per item.
                            success(item)
                        }
                        // 异步任务执行完成
                        countDownLatch.countDown()
                    }
                }
                MaterialMediaItem.Companion.NetMaterialType.Douyin -> {
                    httpHeadRequest(
                        item.coversImageUrl ?: "",
                        AsyncMaterialAvailableDouyin(success, item, countDownLatch)
                    )
                }
                else -> {
                }
            }
        }
    }

    /**
     * A blank URL reports false synchronously without a request. Otherwise the HEAD request is
     * enqueued and HttpHeadCallback delivers the result on an OkHttp thread.
     */
    private fun httpHeadRequest(url: String, result: (Boolean) -> Unit) {
        if (url.isBlank()) {
            result(false)
            return
        }
        val request = Request.Builder()
            .head()
            .url(url)
            .build()
        mHttpClient
            .newCall(request)
            .enqueue(HttpHeadCallback(result))
    }

    /**
     * Linear scan of the adapter data; entries that are not MaterialMediaItem are skipped.
     */
    private fun exist(materialMediaItem: MaterialMediaItem): Boolean {
        mVideoCreateMediaAdapter.data.forEach {
            if (it is MaterialMediaItem
                && materialMediaItem.materialKey == it.materialKey
            ) {
                return true
            }
        }
        return false
    }


    /**
     * Duplicates are judged by equals/hashCode of T, and the output order follows the HashSet
     * rather than the input. An empty list is returned unchanged.
     */
    internal fun <T> filterDuplicate(data: List<T>): List<T> {
        if (data.isEmpty()) {
            return data
        } else {
            val set = HashSet<T>(data)
            val list = ArrayList<T>()
            list.addAll(set)
            Log.e(
                TAG,
                "filterDuplicate , input size = ${data.size} , output size = ${list.size}"
            )
            return list.toMutableList()
        }
    }
}

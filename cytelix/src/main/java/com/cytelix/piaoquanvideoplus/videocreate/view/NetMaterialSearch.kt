package com.cytelix.piaoquanvideoplus.videocreate.view

import android.view.View
import com.cytelix.piaoquanvideoplus.http.BaseResponseSubscriber
import com.cytelix.piaoquanvideoplus.videocreate.MediaSearchResult
import com.cytelix.piaoquanvideoplus.videocreate.bean.MaterialMediaItem
import com.cytelix.piaoquanvideoplus.videocreate.view.VideoCreateNetMaterialView.MediaSearchType
import kotlinx.android.synthetic.main.layout_video_create_net_material_view.view.*
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException
import java.util.Collections
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.jvm.internal.Ref

/** The search box: opens the keyword input; a keyword searches the chosen kind (or all kinds). */
class SearchContainerClickListener(private val view: VideoCreateNetMaterialView) : View.OnClickListener {
    override fun onClick(v: View?) {
        MediaSearchInputWindow.show(view.mInputKeyword, view.context, object : MediaSearchInputWindow.InputActionListener {
            override fun doSearch(text: String) {
                view.mInputKeyword = text
                view.search_text.text = text
                view.search_text_clear_keyword.visibility = View.VISIBLE
                view.setSearchTypeStatus(when (view.mMediaSearchType) {
                    MediaSearchType.ImageRecommend, MediaSearchType.ImageSearch -> MediaSearchType.ImageSearch
                    MediaSearchType.GifRecommend, MediaSearchType.GifSearch -> MediaSearchType.GifSearch
                    MediaSearchType.VideoRecommend, MediaSearchType.VideoSearch -> MediaSearchType.VideoSearch
                    else -> MediaSearchType.AllSearch
                })
                view.search(text)
            }
        })
    }
}

/**
 * One search/recommend page of one kind: the new, reachable materials (HEAD-checked) join the grid; an answer of a
 * search that was replaced meanwhile is dropped. A filtered search whose page left nothing asks for the next page
 * (up to emptyRetryCount times). Each request counts down the view's pending requests once.
 */
class ResponseSubscriber(
    private val view: VideoCreateNetMaterialView,
    private val type: MediaSearchType,
    private val pageNum: Int,
    private val loadMore: Boolean,
    private val keyword: String,
    private val filterType: MediaSearchType,
    private val isComplete: Ref.BooleanRef,
    private val emptyRetryCount: Int,
    private val typeFilterSearch: Boolean
) : BaseResponseSubscriber<MediaSearchResult>() {

    private fun isStale() = keyword != view.mSearchKeyword || filterType != view.mMediaSearchType

    private fun complete(loadEnd: Boolean) {
        if (isComplete.element || isStale()) return
        isComplete.element = true
        view.handleRequestComplete(typeFilterSearch, loadEnd)
    }

    override fun responseOnNext(t: MediaSearchResult?) {
        if (isStale()) return
        val found = t?.data ?: emptyList()
        if (found.isEmpty()) {
            complete(true)
            return
        }
        val items = view.covert(view.filterDuplicate(found))
        thread {
            val available = Collections.synchronizedList(mutableListOf<MaterialMediaItem>())
            val latch = CountDownLatch(items.size)
            items.forEach { item -> view.asyncMaterialAvailable(item, latch) { available.add(it) } }
            latch.await(10, TimeUnit.SECONDS)
            view.mSearchResultHandler.post {
                if (isStale()) return@post
                val ordered = items.filter { it in available }
                val adapter = view.mVideoCreateMediaAdapter
                if (ordered.isEmpty() && typeFilterSearch && emptyRetryCount > 0) {
                    isComplete.element = true // the next page's request completes in its place
                    view.doRequest(type, loadMore, typeFilterSearch, emptyRetryCount - 1)
                    return@post
                }
                if (ordered.isNotEmpty()) {
                    adapter.addData(ordered)
                    view.video_create_net_material_recycler_view.visibility = View.VISIBLE
                    view.video_create_material_empty_container.visibility = View.GONE
                }
                adapter.loadMoreModule.loadMoreComplete()
                complete(t?.hasMore == false)
            }
        }
    }

    override fun responseOnError(message: String?) {
        view.mVideoCreateMediaAdapter.loadMoreModule.loadMoreFail()
        complete(false)
    }
}

/** An image/GIF is offered once its url answers. */
class AsyncMaterialAvailableHead(
    private val success: (MaterialMediaItem) -> Unit,
    private val item: MaterialMediaItem,
    private val latch: CountDownLatch
) : (Boolean) -> Unit {
    override fun invoke(ok: Boolean) {
        if (ok) success(item)
        latch.countDown()
    }
}

/** An outside (Douyin) video is offered once its cover answers (its address comes when it is chosen). */
class AsyncMaterialAvailableDouyin(
    private val success: (MaterialMediaItem) -> Unit,
    private val item: MaterialMediaItem,
    private val latch: CountDownLatch
) : (Boolean) -> Unit {
    override fun invoke(ok: Boolean) {
        if (ok) success(item)
        latch.countDown()
    }
}

/** Stores whether the video's cover answers. */
class CoverHeadResult(private val ok: Ref.BooleanRef, private val latch: CountDownLatch) : (Boolean) -> Unit {
    override fun invoke(result: Boolean) {
        ok.element = result
        latch.countDown()
    }
}

/** Stores whether the video's url answers. */
class UrlHeadResult(private val ok: Ref.BooleanRef, private val latch: CountDownLatch) : (Boolean) -> Unit {
    override fun invoke(result: Boolean) {
        ok.element = result
        latch.countDown()
    }
}

/** A HEAD request's outcome: answered with 2xx or not. */
class HttpHeadCallback(private val result: (Boolean) -> Unit) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        result(false)
    }

    override fun onResponse(call: Call, response: Response) {
        response.use { result(it.isSuccessful) }
    }
}

/*
 * Kotlin extension helpers for list UI, Rx network results, dimension conversion and monitor
 * locking. In the exposure path, addExposureListener installs an adapter observer and a scroll
 * listener. Both call getCurrentVisibleItems, which tests each on-screen row with
 * detectPercentVisible. It flags every ExposureBean it returns, so later calls skip it. That flag
 * on the item is the only state shared by the change path and the scroll path.
 */
package com.cytelix.piaoquanvideoplus.util

import android.content.Context
import android.content.res.Resources
import android.util.Log
import android.util.TypedValue
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.cytelix.piaoquanvideoplus.http.CoreResponse
import com.cytelix.piaoquanvideoplus.http.ResponseDataWrapper
import com.cytelix.piaoquanvideoplus.http.RxHelper
import okhttp3.OkHttpClient
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

// 数据量达到该值时才显示加载结束视图
const val LOAD_MORE_OFFSET_SHOW_LENGTH = 10
/**
 * Passes true to loadMoreEnd when fewer than LOAD_MORE_OFFSET_SHOW_LENGTH items are loaded. So 9
 * items hide the end view, and 10 or more pass false.
 */
fun <T : Any, K : BaseViewHolder> BaseQuickAdapter<T, K>.loadMoreEndAuto(){
    if (data.size >= LOAD_MORE_OFFSET_SHOW_LENGTH) {
        loadMoreModule.loadMoreEnd(false)
    } else {
        loadMoreModule.loadMoreEnd(true)
    }
}

/**
 * Runs the upstream on the IO scheduler and delivers on the main thread. It then maps each
 * CoreResponse to RxHelper.createData of a wrapper holding its result and extData.
 */
fun <T> Observable<CoreResponse<T>>.schedulersAndHandleResult(): Observable<ResponseDataWrapper<T>> {
    return this.compose(Observable.Transformer<CoreResponse<T>, CoreResponse<T>> {
        it.subscribeOn(Schedulers.io())
            ?.observeOn(AndroidSchedulers.mainThread())
    }).compose(Observable.Transformer<CoreResponse<T>, ResponseDataWrapper<T>> { response ->
        return@Transformer response.flatMap {
            RxHelper.createData(ResponseDataWrapper(it.result, it.extData))
        }
    })
}

fun RecyclerView.disableRecyclerViewChangeAnimations() {
    // The cast requires the animator to be a SimpleItemAnimator; a null or other animator makes it
    // throw.
    val itemAnimator = itemAnimator as SimpleItemAnimator

    itemAnimator.supportsChangeAnimations = false
}

/**
 * Blocks on this object's monitor until another thread notifies the same object, for example
 * through syncAndNotify; wait releases the lock while blocked.
 */
fun Any.syncAndWait(name: String = "") {
    synchronized(this) {
        Log.e("Lock", name + " waiting............")
        Exception("").printStackTrace()
        (this as java.lang.Object).wait()
    }
}

/**
 * Wakes one waiting thread; a notify sent before any thread waits is not remembered.
 */
fun Any.syncAndNotify(name: String = "") {
    synchronized(this) {
        Log.e("Lock", name + "  notify............")
        Exception("").printStackTrace()
        (this as java.lang.Object).notify()

    }
}

/**
 * Uses the system-wide display metrics rather than a Context's.
 */
fun Float.getDp(): Float {
    val displayMetrics = Resources.getSystem().displayMetrics
    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, this, displayMetrics);
}

/**
 * Truncates toward zero: at density 2.75, 5 becomes 13.75 and then 13.
 */
fun Int.getDp(): Int {
    val displayMetrics = Resources.getSystem().displayMetrics
    return TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP,
        this.toFloat(),
        displayMetrics
    ).toInt();
}

/**
 * Uses the given Context's density and truncates, so at density 2.75, 10 becomes 27.
 */
fun Int.px(context: Context): Int {
    return (this * context.resources.displayMetrics.density).toInt()
}

fun OkHttpClient.Builder.ignoreHttpsSSL() = apply {
}

/**
 * 为RecyclerView打开曝光上报监听
 * 分别会在以下时候启动监听
 * 1. notify 改变数据的时候
 * 2. RecyclerView 滑动列表后
 */
fun <T : Any> RecyclerView.addExposureListener(
    adapter: BaseQuickAdapter<T, BaseViewHolder>?,
    callback: (List<T>) -> Unit
) {
    // Without an adapter only the scroll path is installed, and every report is empty.
    if (adapter != null) {
        adapter.registerAdapterDataObserver(object :
            RecyclerView.AdapterDataObserver() {
            // Only full-data notifications reach onChanged; range notifications such as inserts do
            // not. Visibility is measured when the 500 ms post runs, not at notify time.
            override fun onChanged() {
                super.onChanged()
                Log.e("addExposureListener", "onChanged~~~~~~~~")
                this@addExposureListener.postDelayed({
                    callback(getCurrentVisibleItems(0.1f, adapter))
                }, 500)
            }
        })
    }
    // Scroll reports stay off until the first touch, so programmatic scrolling before that reports
    // nothing.
    var hasTouchScrolled = false
    // Replaces any touch listener already set; returning false leaves the event to the
    // RecyclerView.
    setOnTouchListener { v, event ->
        hasTouchScrolled = true
        false
    }
    this.addOnScrollListener(object : RecyclerView.OnScrollListener() {
        // Buffers items passed during one scroll; none appears twice because
        // getCurrentVisibleItems marks what it returns.
        var toBeReportData: MutableList<T> = mutableListOf()
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            super.onScrollStateChanged(recyclerView, newState)
            if (!hasTouchScrolled) {
                return
            }
            when (newState) {
                RecyclerView.SCROLL_STATE_IDLE -> {
                    // The callback gets a copy, so the clear below cannot empty a list it kept;
                    // the copy may be empty.
                    val data = mutableListOf<T>()
                    data.addAll(toBeReportData)
                    Log.e("addExposureListener", "onScrolled ~~~~~~~~")
                    callback(data)
                    toBeReportData.clear()
                }
            }
        }

        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            if (!hasTouchScrolled) {
                return
            }
            val currentVisibleItems = getCurrentVisibleItems(0.1f, adapter)
            // 本次收集的数据
            toBeReportData.addAll(currentVisibleItems)
        }
    })
}

/**
 * 获取可见且尚未上报曝光的item
 * return 符合条件的列表
 */
fun <T : Any> RecyclerView.getCurrentVisibleItems(
    videoVisiblePercent: Float,
    adapter: BaseQuickAdapter<T, BaseViewHolder>?
): List<T> {
    val videoList: MutableList<T> = mutableListOf()
    adapter ?: return videoList
    val layoutManager = this.layoutManager
    val firstCompletelyVisibleItemPosition =
        Utils.findFirstVisibleItemPosition(this.layoutManager)
    val lastCompletelyVisibleItemPosition =
        Utils.findLastVisibleItemPosition(layoutManager)
    // Returns an empty list when no position is found or the range is inverted.
    if (firstCompletelyVisibleItemPosition < 0 || lastCompletelyVisibleItemPosition < 0 || firstCompletelyVisibleItemPosition > lastCompletelyVisibleItemPosition) {
        return videoList
    }
    // Positions past the data list are skipped, and non-ExposureBean items are never reported.
    for (i in firstCompletelyVisibleItemPosition..lastCompletelyVisibleItemPosition) {
        if (i < adapter.data.size) {
            val data = adapter.getItem(i)
            if (data is ExposureBean) {
                if (!data.hasReportExposure
                    && this.detectPercentVisible(
                        videoVisiblePercent,
                        i,
                        firstCompletelyVisibleItemPosition
                    )
                ) {
                    videoList.add(data)
                    // This flag keeps the delayed change report and the scroll buffer from
                    // reporting the same item again.
                    data.hasReportExposure = true
                }
            }
        }

    }
    return videoList
}

/**
 * 判断item的可见高度比例是否达到videoVisiblePercent
 */
fun RecyclerView.detectPercentVisible(
    videoVisiblePercent: Float,
    position: Int,
    firstVisibleItem: Int = 0
): Boolean {
    val firstPosition = firstVisibleItem
    // Maps the adapter position to a child index counted from the first visible position; a
    // missing child yields false.
    val cell = this.layoutManager?.getChildAt(position - firstPosition)
    if (cell != null) {
        // 当前item可见高度
        val visibleItemHeight: Int
        val startItemLocationArray = IntArray(2)
        cell.getLocationOnScreen(startItemLocationArray)
        val startItemY = startItemLocationArray[1]
        val endItemY = startItemLocationArray[1] + cell.height
        val startRecyclerViewLocationArray = IntArray(2)
        this.getLocationOnScreen(startRecyclerViewLocationArray)
        val startRecyclerViewY = startRecyclerViewLocationArray[1]
        val endRecycyclerY = startRecyclerViewLocationArray[1] + this.height
        // Visible height runs from the lower of the item's and the RecyclerView's tops to the higher
        // of their bottoms. E.g. item top 100, height 200, list top 250: 300 - 250 = 50, and 50/200 = 0.25.
        visibleItemHeight = minOf(endItemY, endRecycyclerY) - maxOf(startItemY, startRecyclerViewY)
        // 可见高度比例大于等于videoVisiblePercent
        if (visibleItemHeight / (cell.height * 1.0f) >= videoVisiblePercent) {
            return true
        }
    }
    return false
}

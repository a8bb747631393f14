package com.melrevo.qingquvideo.util

import android.support.design.internal.LabelVisibilityMode
import android.support.design.widget.BottomNavigationView
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SimpleItemAnimator
import com.chad.library.adapter.base.BaseQuickAdapter
import com.melrevo.qingquvideo.http.CoreResponse
import com.melrevo.qingquvideo.http.ResponseDataWrapper
import com.melrevo.qingquvideo.http.RxHelper
import rx.Observable

/**
 * The request runs on the io threads, its answer comes on the main thread as a [ResponseDataWrapper].
 */
fun <T> Observable<CoreResponse<T>>.schedulersAndHandleResult(): Observable<ResponseDataWrapper<T>> {
    return this.compose(RxHelper.rxSchedulerHelper<CoreResponse<T>>())
        .map { ResponseDataWrapper(it.result, it.extData, it.code, it.msg) }
}

// 数据量达到该值时才显示加载结束视图
const val LOAD_MORE_OFFSET_SHOW_LENGTH = 10

/**
 * Ends load-more; the end view shows only when the list holds at least [LOAD_MORE_OFFSET_SHOW_LENGTH] items.
 */
fun BaseQuickAdapter<*, *>.loadMoreEndAuto() = loadMoreEnd(data.size < LOAD_MORE_OFFSET_SHOW_LENGTH)

@JvmName("loadMoreEndAutoOf")
fun loadMoreEndAuto(adapter: BaseQuickAdapter<*, *>) = adapter.loadMoreEndAuto()

fun RecyclerView.disableRecyclerViewChangeAnimations() {
    (itemAnimator as? SimpleItemAnimator)?.supportsChangeAnimations = false
}

/**
 * Every tab shows its label and no tab shifts when selected.
 */
fun BottomNavigationView.disableShiftMode() {
    labelVisibilityMode = LabelVisibilityMode.LABEL_VISIBILITY_LABELED
    isItemHorizontalTranslationEnabled = false
}

package com.melrevo.qingquvideo.util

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

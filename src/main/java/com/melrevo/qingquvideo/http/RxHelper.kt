package com.melrevo.qingquvideo.http

import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

object RxHelper {
    /** Work on the io threads, answers on the main thread. */
    @JvmStatic
    fun <T> rxSchedulerHelper(): Observable.Transformer<T, T> =
        Observable.Transformer { it.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()) }

    @JvmStatic
    fun <T> createData(t: T): Observable<T> = Observable.just(t)
}

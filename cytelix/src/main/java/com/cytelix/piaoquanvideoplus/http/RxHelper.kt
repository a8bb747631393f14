package com.cytelix.piaoquanvideoplus.http

import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

object RxHelper {
    /** An Observable that emits data once and completes. */
    @JvmStatic
    fun <T> createData(data: T): Observable<T> = Observable.create { subscriber ->
        try {
            subscriber.onNext(data)
            subscriber.onCompleted()
        } catch (e: Exception) {
            subscriber.onError(e)
        }
    }

    /** Work on the io scheduler, results on the main thread. */
    @JvmStatic
    fun <T> rxSchedulerHelper(): Observable.Transformer<T, T> =
        Observable.Transformer { it.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()) }
}

package com.cytelix.piaoquanvideoplus.util

import com.cytelix.piaoquanvideoplus.http.CoreResponse
import rx.Observable

/** The plain-function form of the schedulersAndHandleResult extension (Extends.kt) that the services call. */
fun <T> schedulersAndHandleResult(observable: Observable<CoreResponse<T>>) = observable.schedulersAndHandleResult()

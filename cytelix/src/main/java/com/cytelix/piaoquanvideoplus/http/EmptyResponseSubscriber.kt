package com.cytelix.piaoquanvideoplus.http

/** For requests whose answer nobody reads (reports). */
class EmptyResponseSubscriber<T> : BaseResponseSubscriber<T>()

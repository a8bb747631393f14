package com.cytelix.piaoquanvideoplus.http

/** JSON body {"data": ...} of the message requests. */
class RequestBody<T>(val data: T?) {
    companion object {
        @JvmStatic
        fun <T> build(data: T?): RequestBody<T> = RequestBody(data)
    }
}

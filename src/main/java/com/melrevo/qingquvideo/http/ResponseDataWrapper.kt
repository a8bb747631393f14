package com.melrevo.qingquvideo.http

import com.melrevo.qingquvideo.bean.ExtData

/**
 * What a subscriber gets from [com.melrevo.qingquvideo.util.schedulersAndHandleResult]: the payload, the extra
 * data, and the envelope's code and message.
 */
class ResponseDataWrapper<T>(val data: T?, val extData: ExtData?, val code: Int = 0, val msg: String? = null)

package com.cytelix.piaoquanvideoplus.http

import com.cytelix.piaoquanvideoplus.bean.ExtData
import com.google.gson.annotations.SerializedName

/**
 * The backend's envelope {code, msg, data, extData}. code 0 is success; reading result of any
 * other code raises an ApiException, which the subscribers turn into responseOnErrorCode.
 */
class CoreResponse<T>(
    val code: Int = 0,
    val msg: String? = null,
    @SerializedName("data") private val data: T? = null,
    val extData: ExtData? = null
) {
    val result: T?
        get() {
            if (code != 0) throw ApiException(code, msg)
            return data
        }
}

class ApiException(val code: Int, message: String?) : RuntimeException(message)

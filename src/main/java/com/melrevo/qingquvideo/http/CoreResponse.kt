package com.melrevo.qingquvideo.http

import com.google.gson.annotations.SerializedName
import com.melrevo.qingquvideo.bean.ExtData

/**
 * The envelope of every backend answer: code 0 is success, any other code an error that msg explains.
 */
class CoreResponse<T>(
    val code: Int,
    val msg: String?,
    @SerializedName("data") val result: T?,
    val extData: ExtData?
)

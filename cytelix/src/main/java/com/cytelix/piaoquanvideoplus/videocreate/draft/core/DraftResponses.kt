@file:JvmName("DraftResponses")

package com.cytelix.piaoquanvideoplus.videocreate.draft.core

import com.cytelix.piaoquanvideoplus.http.CoreResponse
import retrofit2.Response

/** The function form of [Response.checkResponseAvailable]. */
fun <T> checkResponseAvailable(response: Response<CoreResponse<T>>?, tag: String): T? = response.checkResponseAvailable(tag)

/*
 * Declares a Retrofit suspend endpoint that posts a form to oss/getStsToken and returns a wrapped
 * OSS STS token, with type defaulting to 2 and fileType to 1.
 */
package com.cytelix.piaoquanvideoplus.api

import com.cytelix.piaoquanvideoplus.bean.OssStsToken
import com.cytelix.piaoquanvideoplus.http.CoreResponse
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

public interface ApiInterface {

    @FormUrlEncoded
    @POST("oss/getStsToken")
    suspend fun getStsToken(@Field("type") type: Int = 2,
                            @Field("fileType") fileType: Int = 1): CoreResponse<OssStsToken>


}

/*
 * Retrofit interface for shared endpoints: loading common configuration for an itemBelong group,
 * plus two statistics uploads, each returning an RxJava 1 Observable of CoreResponse. It holds no
 * logic of its own; CommonService wraps each call.
 */
package com.cytelix.piaoquanvideoplus.api

import com.cytelix.piaoquanvideoplus.bean.CommonDataConfig
import com.cytelix.piaoquanvideoplus.http.CoreResponse
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query
import rx.Observable

interface CommonApi {

    @GET("common/loadCommonDataConfig")
    fun loadCommonDataConfig(@Query("itemBelong") itemBelong: String): Observable<CoreResponse<List<CommonDataConfig>>>

    /**
     * All five values go out as form text, so eventData and extParams must already be serialized
     * strings, which CommonService builds with Gson.
     */
    @FormUrlEncoded
    @POST("statistics/uploadLogFromFrontend")
    fun commonReport(@Field("logType") logType: Long, @Field("eventId") eventId: Int,
                     @Field("eventData") eventData:String,@Field("extParams")extParams:String,
                     @Field("pageSource")pageSource:String): Observable<CoreResponse<String>>

    /**
     * 按钮点击
     */
    @FormUrlEncoded
    @POST("statistics/uploadClickInfo")
    fun buttonClickReport(
            @Field("pageSource") pageSource: String,
            @Field("buttonType") buttonType: String,
            @Field("buttonStatus") buttonStatus: Int,
            @Field("extParams") extParams: String
    ): Observable<CoreResponse<String>>

}

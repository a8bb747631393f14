/*
 * Declares the Retrofit endpoints for draft boxes and their sdata, for project records, and for a
 * few lookups (voice, background music, material owner). Each method maps to a path under
 * producevideo, and most send form-encoded fields. The return type decides how a call runs:
 * Observable methods suit reactive callers, while Call methods are executed or enqueued by hand.
 * The draft save and sdata fetch endpoints are each declared twice, once per style, against the
 * same path.
 */
package com.cytelix.piaoquanvideoplus.api

import com.cytelix.piaoquanvideoplus.bean.User
import com.cytelix.piaoquanvideoplus.bean.VideoChooseMusicBean
import com.cytelix.piaoquanvideoplus.http.CoreResponse
import com.cytelix.piaoquanvideoplus.videocreate.VoiceData
import com.cytelix.piaoquanvideoplus.videocreate.draft.ListUserDraftBoxItem

import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

import rx.Observable

interface DraftApi {

    /**
     * save and syncSave post the same four fields to the same path; only the return type differs.
     */
    @FormUrlEncoded
    @POST("producevideo/draftbox/save")
    fun save(
            @Field("draftboxId") draftboxId: String,
            @Field("title") title: String,
            @Field("coverUrl") coverUrl: String,
            @Field("sdata") sdata: String
    ): Observable<CoreResponse<String>>

    @FormUrlEncoded
    @POST("producevideo/draftbox/save")
    fun syncSave(
            @Field("draftboxId") draftboxId: String,
            @Field("title") title: String,
            @Field("coverUrl") coverUrl: String,
            @Field("sdata") sdata: String
    ): Call<CoreResponse<String>>

    /**
     * Sends the same fields as syncSave but to the v2 path. The response carries a
     * ListUserDraftBoxItem instead of a String.
     */
    @FormUrlEncoded
    @POST("producevideo/draftbox/save/v2")
    fun syncSaveV2(
        @Field("draftboxId") draftboxId: String,
        @Field("title") title: String,
        @Field("coverUrl") coverUrl: String,
        @Field("sdata") sdata: String
    ): Call<CoreResponse<ListUserDraftBoxItem>>

    /**
     * Pages by lastTimestamp plus pageSize rather than a page number.
     */
    @FormUrlEncoded
    @POST("producevideo/draftbox/listUserDraftbox")
    fun listUserDraftbox(
            @Field("lastTimestamp") lastTimestamp: Long,
            @Field("pageSize") pageSize: Int
    ): Observable<CoreResponse<List<ListUserDraftBoxItem>>>

    @POST("producevideo/draftbox/countUserDraftbox")
    fun countUserDraftbox(): Observable<CoreResponse<Int>>

    /**
     * All ids travel in a single draftboxIds field, so callers must first combine them into one
     * String.
     */
    @FormUrlEncoded
    @POST("producevideo/draftbox/deleteMulti")
    fun deleteDraftsInBulk(
            @Field("draftboxIds") draftboxIds: String
    ): Observable<CoreResponse<String>>

    @FormUrlEncoded
    @POST("producevideo/draftbox/getSdata")
    fun getSdata(@Field("draftboxId") draftboxId: String): Observable<CoreResponse<String>>

    @FormUrlEncoded
    @POST("producevideo/draftbox/getSdata")
    fun syncGetSdata(@Field("draftboxId") draftboxId: String): Call<CoreResponse<String>>

    /**
     * Uses GET with a query parameter, unlike the form posts around it.
     */
    @GET("producevideo/voice/getVoiceInfo")
    fun getSpeakerInfo(@Query("voice") voice: String): Call<CoreResponse<VoiceData>>

    @GET("producevideo/bgm/v2/getBgmInfo")
    fun getBgmInfo(@Query("musicId") musicId: String?, @Query("originType") originType: Int?): Call<CoreResponse<VideoChooseMusicBean>>

    @FormUrlEncoded
    @POST("producevideo/material/getMaterialOwnerUserInfo")
    fun getMaterialOwnerUserInfo(@Field("materialId") materialId: String): Call<CoreResponse<User>>

    /**
     * copyType is an Int passed without interpretation. copy returns only a String, while
     * copyFromProject takes the same title and copyType, starts from a projectId and returns a
     * ListUserDraftBoxItem.
     */
    @FormUrlEncoded
    @POST("producevideo/draftbox/copy")
    fun copy(@Field("draftboxId") draftboxId: String, @Field("title") title: String, @Field("copyType") copyType: Int): Observable<CoreResponse<String>>

    @FormUrlEncoded
    @POST("producevideo/draftbox/copyFromProject")
    fun copyFromProject(@Field("projectId") projectId: String, @Field("title") title: String, @Field("copyType") copyType: Int): Observable<CoreResponse<ListUserDraftBoxItem>>

    @FormUrlEncoded
    @POST("producevideo/draftbox/updateTitle")
    fun updateTitle(@Field("draftboxId") draftboxId: String,
                    @Field("title") title: String): Observable<CoreResponse<ListUserDraftBoxItem>>

    /**
     * All five fields are required and non-null. projectId and draftboxId are both Strings, so
     * swapping them compiles without warning.
     */
    @FormUrlEncoded
    @POST("producevideo/saveProject")
    fun saveProject(@Field("projectId") projectId: String,
                    @Field("draftboxId") draftboxId: String,
                    @Field("ossObjectKey") ossObjectKey: String,
                    @Field("videoId") videoId: Long,
                    @Field("sdata") sdata: String): Observable<CoreResponse<String>>

    /**
     * produceStatus is sent as a raw Int with no mapping here.
     */
    @FormUrlEncoded
    @POST("producevideo/updateProject")
    fun updateProject(@Field("projectId") projectId: String,
                      @Field("produceStatus") produceStatus: Int): Observable<CoreResponse<String>>
}

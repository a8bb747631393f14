/*
 * Retrofit endpoints for video creation: sentence phrasing, voice and background-music catalogues
 * and favourites, material lookup and upload, media search and recommendation, and OSS STS tokens.
 * Most methods return RxJava 1 Observables of CoreResponse. audioMaterialTransferText,
 * syncGetMaterialByContentMd5, syncGetCreateStsToken and saveMaterial return a Retrofit Call, so a
 * caller can execute them synchronously. Form-encoded POSTs send fields, the search, recommend and
 * music search calls send a request object as the body, and GETs send query parameters. Several
 * endpoints have a plain and a v2 form that differ in path or in the type used to identify the
 * music.
 */
package com.cytelix.piaoquanvideoplus.api

import com.cytelix.piaoquanvideoplus.bean.FavoriteBean
import com.cytelix.piaoquanvideoplus.bean.OssStsToken
import com.cytelix.piaoquanvideoplus.bean.VideoBean
import com.cytelix.piaoquanvideoplus.bean.VideoChooseMusicCategoryNameBean
import com.cytelix.piaoquanvideoplus.http.CoreResponse
import com.cytelix.piaoquanvideoplus.videocreate.AudioMaterialTransferTextBean
import com.cytelix.piaoquanvideoplus.videocreate.FavoriteVoice
import com.cytelix.piaoquanvideoplus.videocreate.MediaSearchRequestBody
import com.cytelix.piaoquanvideoplus.videocreate.MediaSearchResult
import com.cytelix.piaoquanvideoplus.videocreate.MusicSearchRequestBody
import com.cytelix.piaoquanvideoplus.videocreate.OssMaterial
import com.cytelix.piaoquanvideoplus.videocreate.VideoClipBgMusicBean
import com.cytelix.piaoquanvideoplus.videocreate.VoiceData
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query
import rx.Observable

interface CreateApi {

    /**
     * Posts the raw text as one form field; the whole result comes back as a single String.
     */
    @FormUrlEncoded
    @POST("producevideo/phraseSentence")
    fun phraseSentence(@Field("text") text: String): Observable<CoreResponse<String>>

    /**
     * Same path as syncGetCreateStsToken, but this one returns an Observable rather than a Call.
     * Both need type and fileType passed explicitly, unlike ApiInterface.getStsToken, which has
     * defaults and a different path.
     */
    @FormUrlEncoded
    @POST("oss/producevideo/getStsToken")
    fun getCreateStsToken(@Field("type") type: Int,
                          @Field("fileType") fileType: Int): Observable<CoreResponse<OssStsToken>>

    /**
     * Takes no parameters and returns the whole voice list in one response, with no paging.
     */
    @GET("producevideo/voice/listAllVoices")
    fun listAllVoices(): Observable<CoreResponse<List<VoiceData>>>

    /**
     * The Kotlin parameters id and config are sent as the form fields voice and voiceConfig.
     * voiceConfig must already be a string, and the response carries a Long.
     */
    @FormUrlEncoded
    @POST("producevideo/voice/favoriteVoice")
    fun favoriteVoice(@Field("name") name: String,
                      @Field("voice") id: String,
                      @Field("voiceConfig") config: String): Observable<CoreResponse<Long>>

    /**
     * 获取精选视频接口
     */
    @GET("producevideo/guide/listAllGuideVideos")
    fun listAllGuideVideos(): Observable<CoreResponse<List<VideoBean>>>

    /**
     * 视频复用列表接口
     */
    @FormUrlEncoded
    @POST("producevideo/listReproduceVideo")
    fun listReproduceVideo(@Field("projectId") projectId: String,
                           @Field("pageNum") pageNo: Int,
                           @Field("pageSize") pageSize: Int,
                           @Field("orderBy") orderBy: Int): Observable<CoreResponse<List<VideoBean>>>

    /**
     * 音频素材转文字，同步请求使用Call
     */
    @FormUrlEncoded
    @POST("producevideo/material/audioMaterialTransferText")
    fun audioMaterialTransferText(@Field("materialId") materialId: Long):
            Call<CoreResponse<AudioMaterialTransferTextBean>>

    /**
     * 根据contentMd5判断素材是否存在
     */
    @FormUrlEncoded
    @POST("producevideo/material/getMaterialByContentMd5")
    fun getMaterialByContentMd5(@Field("contentMd5") contentMd5: String): Observable<CoreResponse<OssMaterial>>

    /**
     * 同步请求
     */
    @FormUrlEncoded
    @POST("producevideo/material/getMaterialByContentMd5")
    fun syncGetMaterialByContentMd5(@Field("contentMd5") contentMd5: String):
            Call<CoreResponse<OssMaterial>>

    /**
     * 同步请求
     */
    @FormUrlEncoded
    @POST("oss/producevideo/getStsToken")
    fun syncGetCreateStsToken(@Field("type") type: Int,
                              @Field("fileType") fileType: Int): Call<CoreResponse<OssStsToken>>

    /**
     * 上传素材
     */
    @FormUrlEncoded
    @POST("producevideo/material/saveMaterial")
    fun saveMaterial(@Field("materialType") materialType: String,
                     @Field("materialSource") materialSource: Int,
                     @Field("name") fileName: String,
                     @Field("fileExtension") fileType: String,
                     @Field("contentMd5") fileMd5: String,
                     @Field("width") fileWidth: Int,
                     @Field("height") fileHeight: Int,
                     @Field("duration") fileDuration: Long,
                     @Field("ossObjectKey") diskPath: String,
                     @Field("frameNumber") frameNumber: Int = 0): Call<CoreResponse<OssMaterial>>

    /**
     * 获取已点赞的声音接口
     */
    @GET("producevideo/voice/listUserfavoriteVoices")
    fun listFavoriteVoices(): Observable<CoreResponse<List<FavoriteVoice>>>

    /**
     * 获取所有bgm类别接口
     */
    @GET("producevideo/bgm/app/getAllBgmCates")
    fun getAllBgmCates(): Observable<CoreResponse<List<VideoChooseMusicCategoryNameBean>>>

    /**
     * 视频搜索
     */
    @POST("v1/search/flow")
    fun createMediaSearch(@Body requestBody: MediaSearchRequestBody): Observable<CoreResponse<MediaSearchResult>>

    /**
     * 视频推荐
     */
    @POST("v1/recommend/flow")
    fun createMediaRecommend(@Body requestBody: MediaSearchRequestBody): Observable<CoreResponse<MediaSearchResult>>

    /**
     * 音乐搜索接口
     */
    @POST("music/search")
    fun musicSearch(@Body requestBody: MusicSearchRequestBody): Observable<CoreResponse<VideoClipBgMusicBean>>

    /**
     * 具体的类目接口
     */
    @GET("producevideo/bgm/pageCateBgm")
    fun pageCateBgm(@Query("cateId") cateId: Int,
                    @Query("pageNum") pageNo: Int = 1,
                    @Query("pageSize") pageSize: Int = 10):
            Observable<CoreResponse<VideoClipBgMusicBean>>

    /**
     * Same path and query names as pageCateBgm, with the same defaults of page 1 and size 10; only
     * the method name differs.
     */
    @GET("producevideo/bgm/pageCateBgm")
    fun pageCateBgmV2(@Query("cateId") cateId: Int,
                      @Query("pageNum") pageNo: Int = 1,
                      @Query("pageSize") pageSize: Int = 10):
            Observable<CoreResponse<VideoClipBgMusicBean>>

    /**
     * 喜欢bgm
     */
    @FormUrlEncoded
    @POST("producevideo/bgm/favoriteBgm")
    fun favoriteBgm(@Field("bgmId") bgmId: Long): Observable<CoreResponse<Long>>

    /**
     * Unlike favoriteBgm, this v2 path names the music by a String musicId plus an originType
     * instead of a Long bgmId.
     */
    @FormUrlEncoded
    @POST("producevideo/bgm/favoriteBgm/v2")
    fun favoriteBgmV2(@Field("musicId") bgmId: String,
                      @Field("originType") originType: Int): Observable<CoreResponse<Long>>

    /**
     * 删除喜欢bgm
     */
    @FormUrlEncoded
    @POST("producevideo/bgm/unFavoriteBgm")
    fun unFavoriteBgm(@Field("bgmId") bgmId: Long): Observable<CoreResponse<Long>>

    /**
     * Also on a v2 path, this names the music by a String musicId, matching favoriteBgmV2, but
     * sends no originType.
     */
    @FormUrlEncoded
    @POST("producevideo/bgm/unFavoriteBgm/v2")
    fun unFavoriteBgmV2(@Field("musicId") bgmId: String): Observable<CoreResponse<Long>>

    /**
     * 删除用户喜欢的人声
     */
    @FormUrlEncoded
    @POST("producevideo/voice/unFavoriteVoice")
    fun unFavoriteVoice(@Field("favoriteId") voiceId: Long): Observable<CoreResponse<String>>

    /**
     * 获取喜欢bgm列表
     */
    @GET("producevideo/bgm/listUserFavoriteBgms")
    fun listUserFavoriteBgms(@Query("lastTimestamp") lastTimestamp: Long = 0L,
                             @Query("pageSize") pageSize: Int): Observable<CoreResponse<List<FavoriteBean>>>

    /**
     * Paging here goes by timestamp rather than page number. lastTimestamp defaults to 0 for the
     * first request, while pageSize has no default and must always be passed.
     */
    @GET("producevideo/bgm/listUserFavoriteBgms/v2")
    fun listUserFavoriteBgmsV2(@Query("lastTimestamp") lastTimestamp: Long = 0L,
                               @Query("pageSize") pageSize: Int): Observable<CoreResponse<List<FavoriteBean>>>

    /**
     * 根据视频素材id获取搜索需要的视频地址
     */
    @FormUrlEncoded
    @POST("v1/search/getVideoAddress")
    fun getVideoAddressById(@Field("outSideChannel") outSideChannel: String?,
                            @Field("outSideVideos") videoLists: String?): Observable<CoreResponse<List<String>>>
}

/*
 * Declares the app's HTTP calls as a Retrofit interface, so each method only builds a request
 * against a base URL configured elsewhere and returns an RxJava 1 Observable that performs it when
 * subscribed. The two WeChat OAuth calls return raw beans: one exchanges an authorization code for
 * an access token, and the other needs an access_token and openid to fetch the user's profile. The
 * remaining calls target the platform, and each result comes wrapped in CoreResponse. Most of them
 * are form-encoded POSTs where each @Field becomes one body entry, and Retrofit omits a field
 * whose value is null, so a null id in the save-or-update calls sends no id at all.
 */
package com.melrevo.qingquvideo.api

import com.melrevo.qingquvideo.bean.GroupBean
import com.melrevo.qingquvideo.bean.VideoBean
import com.melrevo.qingquvideo.bean.VideoFramesBean
import com.melrevo.qingquvideo.bean.WXAccessTokenInfo
import com.melrevo.qingquvideo.bean.WXUserInfo
import com.melrevo.qingquvideo.database.model.UserModel
import com.melrevo.qingquvideo.http.CoreResponse
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query
import rx.Observable

/**
 * 用户相关接口,包括获取微信token和获取微信用户信息
 */
interface UserApi {
    /**
     * 用于获取微信access_token
     **/
    @GET("oauth2/access_token")
    fun getWXAccessTokenInfo(
        @Query("code") code: String,
        @Query("appid") appid: String = "YOUR_WECHAT_APP_ID",
        @Query("secret") secret: String = "YOUR_WECHAT_APP_SECRET",
        @Query("grant_type") grant_type: String = "authorization_code"
    ): Observable<WXAccessTokenInfo>

    /**
     * 用于获取微信用户信息
     * @param access_token:网页授权接口调用凭证,注意：此access_token与基础支持的access_token不同
     * @param openid:用户的唯一标识
     */
    @GET("userinfo")
    fun getWxUserInfo(
        @Query("access_token") access_token: String,
        @Query("openid") openid: String
    ): Observable<WXUserInfo>

    /**
     * 登录轻趣平台,用于获取轻趣平台用户信息userModel
     * @param unionid:微信唯一标识号码;
     * @param openId:微信openId;
     * @param nickName:微信昵称;
     * @param avatarUrl:微信头像地址;
     */
    @FormUrlEncoded
    @POST("login/wx/app")
    fun login(
        @Field("unionid") unionid: String,
        @Field("openId") openId: String,
        @Field("nickName") nickName: String,
        @Field("avatarUrl") avatarUrl: String
    ): Observable<CoreResponse<UserModel>>

    /**
     * 注册该用户推送信息
     * @param registerId:推送id号码,作为推送id标识;
     * @param brand:推送平台;
     */
    @FormUrlEncoded
    @POST("push/device/addOrUpdate")
    fun registerPushInfo(
        @Field("registerId") registerId: String,
        @Field("brand") brand: String
    ): Observable<CoreResponse<String>>

    /**
     * 获取作品分组列表
     * @param targetUid 目标用户ID
     */
    @FormUrlEncoded
    @POST("videoCollection/loadUserVideoCollections")
    fun loadUserVideoCollections(
            @Field("targetUid") targetUid: Int
    ): Observable<CoreResponse<List<GroupBean>>>

    /**
     * 获取某作品分组下的视频列表
     * @param videoCollectionId 作品分组ID
     * @param targetUid 目标用户ID
     * @param lastTimestamp 最后一条时间戳
     * @param pageSize 每页数量
     */
    @FormUrlEncoded
    @POST("video/loadLatelyVideosByCollectionId")
    fun loadLatelyVideosByCollectionId(
            @Field("videoCollectionId") videoCollectionId: Int,
            @Field("targetUid") targetUid: Int,
            @Field("lastTimestamp") lastTimestamp: Long,
            @Field("pageSize") pageSize: Int
    ): Observable<CoreResponse<List<VideoBean>>>
    /**
     * 获取某作品分组下的热门视频列表
     * @param videoCollectionId 作品分组ID
     * @param targetUid 目标用户ID
     * @param pageNum 第几页
     * @param pageSize 每页数量
     */
    @FormUrlEncoded
    @POST("video/loadHotVideosByCollectionId")
    fun loadHotVideosByCollectionId(
            @Field("videoCollectionId") videoCollectionId: Int,
            @Field("targetUid") targetUid: Int,
            @Field("pageNo") pageNum: Int,
            @Field("pageSize") pageSize: Int
    ): Observable<CoreResponse<List<VideoBean>>>
    /**创建/修改 作品分组名称
     * [id]为null时创建新的分组,否则根据[id]修改
     * */
    @FormUrlEncoded
    @POST("videoCollection/saveOrUpdateVideoCollection")
    fun saveOrUpdateVideoCollection(
            @Field("collectionName") collectionName: String,
            @Field("id") id: Int?
    ): Observable<CoreResponse<Int>>
    /**删除 作品分组名称*/
    @FormUrlEncoded
    @POST("videoCollection/deleteVideoCollection")
    fun deleteVideoCollection(
        @Field("collectionName") collectionName: String,
        @Field("id") id: Int
    ): Observable<CoreResponse<String>>
    /**删除 收藏夹名称*/
    @FormUrlEncoded
    @POST("videoFavorite/deleteVideoFavorite")
    fun deleteVideoFavoriteGroup(
        @Field("favoriteName") favoriteGroupName: String,
        @Field("id") favoriteGroupId: Int
    ): Observable<CoreResponse<String>>
    /**
     * 获取收藏夹列表
     * @param targetUid 目标用户ID
     */
    @FormUrlEncoded
    @POST("videoFavorite/loadUserVideoFavorites")
    fun loadUserVideoFavoriteGroups(
            @Field("targetUid") targetUid: Int
    ): Observable<CoreResponse<List<GroupBean>>>
    /**创建/修改 收藏夹分组名称
     * [id]为null时创建新的分组,否则根据[id]修改
     * */
    @FormUrlEncoded
    @POST("videoFavorite/saveOrUpdateVideoFavorite")
    fun saveOrUpdateVideoFavorite(
            @Field("favoriteName") favoriteName: String,
            @Field("id") id: Int?
    ): Observable<CoreResponse<Int>>
    /**获取 视频封面帧集合 (选一个封面 上传)
     id 和videoPath参数二选一*/
    @FormUrlEncoded
    @POST("video/getCoverImagePaths")
    fun getCoverImagePaths(
            @Field("id") id: Int?,
            @Field("videoPath") videoPath: String?,
            @Field("totalTime") totalTime: Int?): Observable<CoreResponse<VideoFramesBean>>
    /**发布视频文件*/
    @FormUrlEncoded
    @POST("video/send")
    fun sendVideo(
            @Field("totalTime") totalTime: Int,
            @Field("width") width: Int,
            @Field("height") height: Int,
            @Field("coverImgWidth") coverImgWidth: Int,
            @Field("coverImgHeight") coverImgHeight: Int,
            @Field("fileExtensions") fileExtensions: String,
            @Field("viewStatus") viewStatus: Int,
            @Field("videoPath") videoPath: String? = null,
            @Field("title") title: String? = null,
            @Field("rotate") rotate: Int = 0,
            @Field("coverImgPath") coverImgPath: String? = null,
            @Field("videoCollectionId") videoCollectionId: Int? = null
    ): Observable<CoreResponse<VideoBean>>

    /**
     * Form-encoded POST that records a mocked value for the current user, and its server answer is
     * unwrapped from CoreResponse as a Boolean. Both tokens travel in the form body beside the
     * data rather than as headers. Each Long bound of the mock window is converted to its decimal
     * string, so 1000L is sent as "1000". Nothing here checks that mockBeginTime is at most
     * mockEndTime; an inverted or zero-length window is passed through exactly as given. An empty
     * string in any text field is still sent as an empty form value.
     */
    @FormUrlEncoded
    @POST("user/info/addMockData")
    fun addMockData(
            @Field("mockType") mockType: String,
            @Field("originValue") originValue: String,
            @Field("mockedValue") mockedValue: String,
            @Field("mockBeginTime") mockBeginTime: Long,
            @Field("mockEndTime") mockEndTime: Long,
            @Field("token") token: String,
            @Field("loginToken") loginToken: String
    ): Observable<CoreResponse<Boolean>>

    /**
     * Form-encoded POST reporting what happened to one push message, with all five fields required
     * and non-null, so none of them is ever dropped from the body. pushId and pushTargetType are
     * sent as integer strings, while pushTargetId stays a free string. pushBrand is a plain string
     * like the brand sent when the device is registered, and the caller must supply consistent
     * values because nothing here validates them. The server's reply is a CoreResponse carrying a
     * String, and callers get nothing until they subscribe.
     */
    @FormUrlEncoded
    @POST("push/action/report")
    fun pushActionReport(
        @Field("pushId") pushId: Int,
        @Field("pushTargetType") pushTargetType: Int,
        @Field("pushBrand") pushBrand: String,
        @Field("pushTargetId") pushTargetId: String,
        @Field("pushReportType") pushReportType: String
    ): Observable<CoreResponse<String>>

    /**
     * 注册该用户推送信息
     * @param brand 设备来源
     * @param registerId 推送id标识
     */
    @FormUrlEncoded
    @POST("push/device/addOrUpdate")
    fun pushTokenAddOrUpdate(
        @Field("brand") brand: String,
        @Field("registerId") registerId: String
    ): Observable<CoreResponse<String>>

    /**
     * Form-encoded POST that ends the session identified by the token passed in, which is sent as
     * the only form field. Because the token is a non-null String, the field is always present,
     * even when it is empty. The reply is a CoreResponse wrapping a String, so callers must
     * inspect that wrapper to decide whether logout succeeded before clearing local state. As with
     * every method here, no request is sent until the returned Observable is subscribed, and
     * subscribing twice sends the request twice.
     */
    @FormUrlEncoded
    @POST("logout/app")
    fun userLogout(@Field("token") token: String): Observable<CoreResponse<String>>
}

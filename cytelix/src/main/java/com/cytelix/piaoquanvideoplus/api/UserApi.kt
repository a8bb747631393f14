/*
 * Declares the Retrofit calls for user accounts: WeChat sign-in, login and logout, profile data,
 * collection videos, fan, follow and subscriber lists, push registration, phone checks and mock
 * data. Retrofit builds each request from the annotations, turning each @Field into a form-encoded
 * POST body field and each @Query into a GET URL parameter. All the POST calls return
 * Observable<CoreResponse<T>>, while the two GETs return the WeChat beans unwrapped. Feeds are
 * paged either by lastTimestamp or by page number, depending on the call.
 */
package com.cytelix.piaoquanvideoplus.api

import com.cytelix.piaoquanvideoplus.bean.FakeUserAccount
import com.cytelix.piaoquanvideoplus.bean.FansOrFollowUser
import com.cytelix.piaoquanvideoplus.bean.GroupBean
import com.cytelix.piaoquanvideoplus.bean.RecommendUser
import com.cytelix.piaoquanvideoplus.bean.UserInfoExt
import com.cytelix.piaoquanvideoplus.bean.UserMainHeaderBean
import com.cytelix.piaoquanvideoplus.bean.VideoBean
import com.cytelix.piaoquanvideoplus.bean.WXAccessTokenInfo
import com.cytelix.piaoquanvideoplus.bean.WXUserInfo
import com.cytelix.piaoquanvideoplus.database.model.UserModel
import com.cytelix.piaoquanvideoplus.http.CoreResponse
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query
import rx.Observable

/**
 * The user requests of UserService: WeChat's two calls on WeChat's host (bare answers), the others
 * on the long-video base.
 */
interface UserApi {
    /**
     * The three trailing query values have defaults, so callers normally pass only the
     * authorization code; grant_type is fixed to authorization_code unless overridden.
     */
    @GET("oauth2/access_token")
    fun getWXAccessTokenInfo(
        @Query("code") code: String,
        @Query("appid") appid: String = "YOUR_WECHAT_APP_ID",
        @Query("secret") secret: String = "YOUR_WECHAT_APP_SECRET",
        @Query("grant_type") grant_type: String = "authorization_code"
    ): Observable<WXAccessTokenInfo>

    /**
     * Needs both an access_token and an openid, so it can only be called once an access token
     * request has succeeded.
     */
    @GET("userinfo")
    fun getWxUserInfo(@Query("access_token") access_token: String, @Query("openid") openid: String): Observable<WXUserInfo>

    /**
     * Every field is a non-null String, so callers must supply "" rather than null for any missing
     * WeChat profile value.
     */
    @FormUrlEncoded
    @POST("login/wx/app")
    fun login(
        @Field("pageSource") pageSource: String,
        @Field("unionid") unionid: String,
        @Field("openId") openId: String,
        @Field("nickName") nickName: String,
        @Field("avatarUrl") avatarUrl: String
    ): Observable<CoreResponse<UserModel>>

    @FormUrlEncoded
    @POST("videoCollection/loadUserVideoCollections")
    fun loadUserVideoCollections(@Field("targetUid") targetUid: Int): Observable<CoreResponse<List<GroupBean>>>

    /**
     * Paged by timestamp: each request passes lastTimestamp, not an index, with pageSize capping
     * the batch.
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
     * The Kotlin parameter is pageNum but the form field sent is pageNo, so renaming either side
     * changes the wire name only if the annotation changes. This call pages by number, unlike
     * loadLatelyVideosByCollectionId.
     */
    @FormUrlEncoded
    @POST("video/loadHotVideosByCollectionId")
    fun loadHotVideosByCollectionId(
        @Field("videoCollectionId") videoCollectionId: Int,
        @Field("targetUid") targetUid: Int,
        @Field("pageNo") pageNum: Int,
        @Field("pageSize") pageSize: Int
    ): Observable<CoreResponse<List<VideoBean>>>

    @FormUrlEncoded
    @POST("user/homepage/head")
    fun getHomepagehead(@Field("targetUid") targetUid: Int): Observable<CoreResponse<UserMainHeaderBean>>

    /**
     * The four fan, follow and subscriber list calls share one shape: lastTimestamp plus pageSize,
     * each returning a list of FansOrFollowUser.
     */
    @FormUrlEncoded
    @POST("user/fans/list")
    fun getFans(@Field("lastTimestamp") lastTimestamp: Long, @Field("pageSize") pageSize: Int): Observable<CoreResponse<List<FansOrFollowUser>>>

    @FormUrlEncoded
    @POST("user/follows/list")
    fun getFollows(@Field("lastTimestamp") lastTimestamp: Long, @Field("pageSize") pageSize: Int): Observable<CoreResponse<List<FansOrFollowUser>>>

    @FormUrlEncoded
    @POST("user/subscribers/list")
    fun getSubscribers(@Field("lastTimestamp") lastTimestamp: Long, @Field("pageSize") pageSize: Int): Observable<CoreResponse<List<FansOrFollowUser>>>

    @FormUrlEncoded
    @POST("user/fansSubscribers/list")
    fun getFansSubscribers(@Field("lastTimestamp") lastTimestamp: Long, @Field("pageSize") pageSize: Int): Observable<CoreResponse<List<FansOrFollowUser>>>

    /**
     * followUser takes a followFrom field that unFollowUser, subscribeUser and unsubscribeUser do
     * not take, and all four send extParams as a String.
     */
    @FormUrlEncoded
    @POST("user/follow")
    fun followUser(
        @Field("targetUid") targetUid: Int,
        @Field("pageSource") pageSource: String,
        @Field("followFrom") followFrom: String,
        @Field("extParams") extParams: String
    ): Observable<CoreResponse<String>>

    @FormUrlEncoded
    @POST("user/unfollow")
    fun unFollowUser(@Field("targetUid") targetUid: Int, @Field("pageSource") pageSource: String, @Field("extParams") extParams: String): Observable<CoreResponse<String>>

    /**
     * All three fields are Int, so sex and the age region are sent as numeric codes.
     */
    @FormUrlEncoded
    @POST("user/info/saveExtInfo")
    fun saveExtInfo(@Field("type") type: Int, @Field("sex") sex: Int, @Field("ageRegionCode") ageRegionCode: Int): Observable<CoreResponse<String>>

    @FormUrlEncoded
    @POST("user/info/updateAvatarNick")
    fun updateAvatarNick(@Field("nickName") nickName: String, @Field("avatarUrl") avatarUrl: String): Observable<CoreResponse<String>>

    @FormUrlEncoded
    @POST("push/device/addOrUpdate")
    fun pushTokenAddOrUpdate(@Field("brand") brand: String, @Field("registerId") registerId: String): Observable<CoreResponse<String>>

    /**
     * pushId and pushTargetType are Int while pushTargetId is a String, so the target id is never
     * sent as a number here.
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
     * Both time bounds are Long, and the call sends token and loginToken as two separate fields;
     * the result comes back as a Boolean inside the wrapper.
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
     * Sends a codeId as an Int along with the code text, and uid is an Int here.
     */
    @FormUrlEncoded
    @POST("user/phone/checkIndetifyCode")
    fun checkIndetifyCode(@Field("uid") uid: Int, @Field("codeId") codeId: Int, @Field("indetifyCode") indetifyCode: String): Observable<CoreResponse<String>>

    /**
     * Unlike most calls here, which return a String, this one returns an Int inside the wrapper.
     */
    @FormUrlEncoded
    @POST("user/phone/sendIndetifyCode")
    fun sendIndetifyCode(@Field("uid") uid: Int, @Field("phoneNumber") phoneNumber: String): Observable<CoreResponse<Int>>

    @FormUrlEncoded
    @POST("user/info/getBaseUserInfo")
    fun getBaseUserInfo(@Field("targetUid") targetUid: Int): Observable<CoreResponse<UserModel>>

    @FormUrlEncoded
    @POST("logout/app")
    fun userLogout(@Field("token") token: String): Observable<CoreResponse<String>>

    @FormUrlEncoded
    @POST("comment/upDelete")
    fun upDelete(@Field("videoId") videoId: Int, @Field("commentId") commentId: String): Observable<CoreResponse<String>>

    @FormUrlEncoded
    @POST("user/subscribe")
    fun subscribeUser(@Field("targetUid") targetUid: Int, @Field("pageSource") pageSource: String, @Field("extParams") extParams: String): Observable<CoreResponse<String>>

    @FormUrlEncoded
    @POST("user/unsubscribe")
    fun unsubscribeUser(@Field("targetUid") targetUid: Int, @Field("pageSource") pageSource: String, @Field("extParams") extParams: String): Observable<CoreResponse<String>>

    /**
     * The card request sizes, recommendSize, tagSize and picSize, are all chosen by the caller,
     * since none of them has a default.
     */
    @FormUrlEncoded
    @POST("user/recommendUserCard")
    fun getRecommendUserCard(
        @Field("targetUid") targetUid: Int,
        @Field("recommendSize") recommendSize: Int,
        @Field("tagSize") tagSize: Int,
        @Field("picSize") picSize: Int,
        @Field("cardType") cardType: Int
    ): Observable<CoreResponse<List<RecommendUser>>>

    @FormUrlEncoded
    @POST("user/unInterest")
    fun unInterestUser(@Field("uid") uid: Int): Observable<CoreResponse<String>>

    @FormUrlEncoded
    @POST("user/phone/getMobile")
    fun getMobile(@Field("accessToken") accessToken: String): Observable<CoreResponse<String>>

    @FormUrlEncoded
    @POST("user/generateVirtualUser")
    fun generateVirtualUser(@Field("type") type: Int): Observable<CoreResponse<FakeUserAccount>>

    @FormUrlEncoded
    @POST("user/getUserStatus")
    fun getUserStatus(@Field("uid") uid: Int): Observable<CoreResponse<Int>>

    /**
     * targetUid is a Long here, while the other user calls take an Int. returnEmptyCollection is
     * sent as an Int flag.
     */
    @FormUrlEncoded
    @POST("user/info/getUserInfoExt")
    fun getUserInfoExt(
        @Field("targetUid") targetUid: Long,
        @Field("returnEmptyCollection") returnEmptyCollection: Int,
        @Field("extParams") extParams: String
    ): Observable<CoreResponse<UserInfoExt>>
}

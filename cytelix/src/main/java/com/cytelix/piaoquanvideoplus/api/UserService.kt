/*
 * Wraps the user-related server calls as RxJava 1 Observables for the app's screens. Each method
 * asks HttpService for a UserApi proxy on every call, forwards its arguments unchanged or lightly
 * converted, and hands back the resulting Observable. Calls to the app's own backend go through
 * createLongVideoApi and end in schedulersAndHandleResult, so callers receive a
 * ResponseDataWrapper. The two WeChat calls instead use createApi against WECHAT_API_BASE_URL,
 * return the bare reply types, and get their threading from subscribeOn(Schedulers.io()) plus
 * RxHelper.rxSchedulerHelper. The class keeps no state of its own; the companion holds one lazily
 * built shared instance for Kotlin and Java callers.
 */
package com.cytelix.piaoquanvideoplus.api

import com.google.gson.Gson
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
import com.cytelix.piaoquanvideoplus.http.HttpService
import com.cytelix.piaoquanvideoplus.http.ResponseDataWrapper
import com.cytelix.piaoquanvideoplus.http.RxHelper
import com.cytelix.piaoquanvideoplus.util.schedulersAndHandleResult
import rx.Observable
import rx.schedulers.Schedulers

class UserService {
    /**
     * Returns one unpaged list for targetUid: no cursor or page size is sent.
     */
    fun loadUserVideoCollections(targetUid: Int): Observable<ResponseDataWrapper<List<GroupBean>>> {
        return HttpService.createLongVideoApi(UserApi::class.java).loadUserVideoCollections(targetUid)
            .schedulersAndHandleResult()
    }

    /**
     * Paged by a lastTimestamp cursor rather than a page number, unlike
     * loadHotVideosByCollectionId; VideoBean carries a lastTimestamp field that a caller can pass
     * back here.
     */
    fun loadLatelyVideosByCollectionId(
        videoCollectionId: Int,
        targetUid: Int,
        lastTimestamp: Long,
        pageSize: Int
    ): Observable<ResponseDataWrapper<List<VideoBean>>> {
        // Named arguments bind each value to its UserApi parameter by name, so reordering the
        // interface's parameters cannot silently swap the two Ints or move the Long.
        return HttpService.createLongVideoApi(UserApi::class.java).loadLatelyVideosByCollectionId(
            videoCollectionId = videoCollectionId,
            targetUid = targetUid,
            lastTimestamp = lastTimestamp,
            pageSize = pageSize
        ).schedulersAndHandleResult()
    }

    fun loadHotVideosByCollectionId(
        videoCollectionId: Int,
        targetUid: Int,
        pageNum: Int,
        pageSize: Int
    ): Observable<ResponseDataWrapper<List<VideoBean>>> {
        // Positional arguments: videoCollectionId and targetUid are both Int, so their order here
        // must match UserApi's declaration or the two ids swap without a compile error.
        return HttpService.createLongVideoApi(UserApi::class.java).loadHotVideosByCollectionId(
            videoCollectionId,
            targetUid,
            pageNum,
            pageSize
        ).schedulersAndHandleResult()
    }

    fun getHomepagehead(targetUid: Int): Observable<ResponseDataWrapper<UserMainHeaderBean>> {
        return HttpService.createLongVideoApi(UserApi::class.java).getHomepagehead(
            targetUid
        )
            .schedulersAndHandleResult()
    }

    /**
     * First step of WeChat sign-in: exchanges the authorization code for a WXAccessTokenInfo; the
     * access_token and openid of that WeChat reply are the inputs getWXUserInfo expects.
     */
    fun getWXAccessTokenInfo(code: String): Observable<WXAccessTokenInfo> {
        // The reply is not a ResponseDataWrapper, so schedulersAndHandleResult is not applied;
        // subscribeOn(Schedulers.io()) moves the request off the subscribing thread before
        // rxSchedulerHelper is composed in.
        return HttpService.createApi(UserApi::class.java, WECHAT_API_BASE_URL, false).getWXAccessTokenInfo(
            code
        )
            .subscribeOn(Schedulers.io())
            .compose(RxHelper.rxSchedulerHelper<WXAccessTokenInfo>())
    }

    /**
     * Same base URL and threading as getWXAccessTokenInfo; the reply comes back as the bare
     * WXUserInfo.
     */
    fun getWXUserInfo(access_token: String, openid: String): Observable<WXUserInfo> {
        return HttpService.createApi(UserApi::class.java, WECHAT_API_BASE_URL, false).getWxUserInfo(
            access_token, openid
        )
            .subscribeOn(Schedulers.io())
            .compose(RxHelper.rxSchedulerHelper<WXUserInfo>())
    }

    /**
     * Signs into the backend with WeChat identity fields; the five strings go over in this order
     * and the UserModel comes back inside the wrapper.
     */
    fun login(
        pageSource: String,
        unionid: String,
        openId: String,
        nickName: String,
        avatarUrl: String
    ): Observable<ResponseDataWrapper<UserModel>> {
        return HttpService.createLongVideoApi(UserApi::class.java).login(
            pageSource, unionid, openId, nickName, avatarUrl
        )
            .schedulersAndHandleResult()
    }

    /**
     * getFans, getFollows, getSubscribers and getFansSubscribers share one shape: a lastTimestamp
     * cursor plus pageSize, with no target uid sent.
     */
    fun getFans(lastTimestamp: Long, pageSize: Int): Observable<ResponseDataWrapper<List<FansOrFollowUser>>> {
        return HttpService.createLongVideoApi(UserApi::class.java).getFans(
            lastTimestamp, pageSize
        )
            .schedulersAndHandleResult()
    }

    fun getFollows(lastTimestamp: Long, pageSize: Int): Observable<ResponseDataWrapper<List<FansOrFollowUser>>> {
        return HttpService.createLongVideoApi(UserApi::class.java).getFollows(
            lastTimestamp, pageSize
        )
            .schedulersAndHandleResult()
    }

    fun getSubscribers(
        lastTimestamp: Long,
        pageSize: Int
    ): Observable<ResponseDataWrapper<List<FansOrFollowUser>>> {
        return HttpService.createLongVideoApi(UserApi::class.java).getSubscribers(
            lastTimestamp, pageSize
        )
            .schedulersAndHandleResult()
    }

    fun getFansSubscribers(
        lastTimestamp: Long,
        pageSize: Int
    ): Observable<ResponseDataWrapper<List<FansOrFollowUser>>> {
        return HttpService.createLongVideoApi(UserApi::class.java).getFansSubscribers(
            lastTimestamp, pageSize
        )
            .schedulersAndHandleResult()
    }

    /**
     * extParams may be any object: Gson turns it into a JSON string before sending, e.g.
     * mapOf("from" to "feed") becomes {"from":"feed"}; a String argument is encoded as a quoted
     * JSON string, so ready-made JSON text would be sent escaped a second time.
     */
    fun followUser(
        targetUid: Int,
        pageSource: String,
        followFrom: String,
        extParams: Any
    ): Observable<ResponseDataWrapper<String>> {
        // A new Gson is built on every call; unFollowUser, subscribeUser and unsubscribeUser
        // convert extParams the same way.
        return HttpService.createLongVideoApi(UserApi::class.java).followUser(
            targetUid,
            pageSource,
            followFrom,
            Gson().toJson(extParams)
        )
            .schedulersAndHandleResult()
    }

    /**
     * Unlike followUser, no followFrom is sent.
     */
    fun unFollowUser(targetUid: Int, pageSource: String, extParams: Any): Observable<ResponseDataWrapper<String>> {
        return HttpService.createLongVideoApi(UserApi::class.java).unFollowUser(
            targetUid, pageSource, Gson().toJson(extParams)
        )
            .schedulersAndHandleResult()
    }

    /**
     * The first UserApi argument is fixed at 2 for every call; callers choose only sex and
     * ageRegionCode.
     */
    fun saveExtInfo(sex: Int, ageRegionCode: Int): Observable<ResponseDataWrapper<String>> {
        return HttpService.createLongVideoApi(UserApi::class.java).saveExtInfo(
            2, sex, ageRegionCode
        )
            .schedulersAndHandleResult()
    }

    fun updateAvatarNick(nickName: String, avatarUrl: String): Observable<ResponseDataWrapper<String>> {
        return HttpService.createLongVideoApi(UserApi::class.java).updateAvatarNick(nickName, avatarUrl)
            .schedulersAndHandleResult()
    }

    fun pushTokenAddOrUpdate(brand: String, id: String): Observable<ResponseDataWrapper<String>> {
        return HttpService.createLongVideoApi(UserApi::class.java).pushTokenAddOrUpdate(brand, id)
            .schedulersAndHandleResult()
    }

    /**
     * All five values go through unconverted, in this order.
     */
    fun pushActionReport(
        pushId: Int,
        pushTargetType: Int,
        pushBrand: String,
        pushTargetId: String,
        pushReportType: String
    ): Observable<ResponseDataWrapper<String>> {
        return HttpService.createLongVideoApi(UserApi::class.java).pushActionReport(
            pushId, pushTargetType, pushBrand, pushTargetId, pushReportType
        )
            .schedulersAndHandleResult()
    }

    /**
     * token and loginToken travel as ordinary arguments next to the mock values; the Boolean
     * result comes inside the wrapper.
     */
    fun addMockData(
        mockType: String,
        originValue: String,
        mockedValue: String,
        mockBeginTime: Long,
        mockEndTime: Long,
        token: String,
        loginToken: String
    ): Observable<ResponseDataWrapper<Boolean>> {
        return HttpService.createLongVideoApi(UserApi::class.java).addMockData(
            mockType,
            originValue,
            mockedValue,
            mockBeginTime,
            mockEndTime,
            token,
            loginToken
        )
            .schedulersAndHandleResult()
    }

    fun checkIndetifyCode(uid: Int, codeId: Int, indetifyCode: String): Observable<ResponseDataWrapper<String>> {
        return HttpService.createLongVideoApi(UserApi::class.java).checkIndetifyCode(
            uid, codeId, indetifyCode
        )
            .schedulersAndHandleResult()
    }

    /**
     * The Int result arrives inside the wrapper, while checkIndetifyCode above takes a codeId Int
     * alongside the code text.
     */
    fun sendIndetifyCode(
        uid: Int,
        phoneNumber: String
    ): Observable<ResponseDataWrapper<Int>> {
        return HttpService.createLongVideoApi(UserApi::class.java).sendIndetifyCode(
            uid, phoneNumber
        ).schedulersAndHandleResult()
    }

    fun getBaseUserInfo(targetUid: Int): Observable<ResponseDataWrapper<UserModel>> {
        return HttpService.createLongVideoApi(UserApi::class.java).getBaseUserInfo(targetUid)
            .schedulersAndHandleResult()
    }

    /**
     * The token is passed in explicitly, since this class stores none.
     */
    fun userLogout(token: String): Observable<ResponseDataWrapper<String>> {
        return HttpService.createLongVideoApi(UserApi::class.java).userLogout(
            token
        )
            .schedulersAndHandleResult()
    }

    fun upDelete(videoId: Int, commentId: String): Observable<ResponseDataWrapper<String>> {
        return HttpService.createLongVideoApi(UserApi::class.java).upDelete(
            videoId, commentId
        )
            .schedulersAndHandleResult()
    }

    fun subscribeUser(
        targetUid: Int,
        pageSource: String,
        extParams: Any
    ): Observable<ResponseDataWrapper<String>> {
        return HttpService.createLongVideoApi(UserApi::class.java).subscribeUser(
            targetUid, pageSource, Gson().toJson(extParams)
        )
            .schedulersAndHandleResult()
    }

    fun unsubscribeUser(
        targetUid: Int,
        pageSource: String,
        extParams: Any
    ): Observable<ResponseDataWrapper<String>> {
        return HttpService.createLongVideoApi(UserApi::class.java).unsubscribeUser(
            targetUid, pageSource, Gson().toJson(extParams)
        )
            .schedulersAndHandleResult()
    }

    fun getRecommendUserCard(
        targetUid: Int,
        recommendSize: Int = 3,
        tagSize: Int = 3,
        picSize: Int = 3,
        cardType: Int = 1
    ): Observable<ResponseDataWrapper<List<RecommendUser>>> {
        return HttpService.createLongVideoApi(UserApi::class.java).getRecommendUserCard(
            targetUid,
            recommendSize,
            tagSize,
            picSize,
            cardType
        )
            .schedulersAndHandleResult()
    }

    fun unInterestUser(uid: Int): Observable<ResponseDataWrapper<String>> {
        return HttpService.createLongVideoApi(UserApi::class.java).unInterestUser(
            uid
        )
            .schedulersAndHandleResult()
    }

    fun getMobile(accessToken: String): Observable<ResponseDataWrapper<String>> {
        return HttpService.createLongVideoApi(UserApi::class.java).getMobile(accessToken)
            .schedulersAndHandleResult()
    }

    fun generateVirtualUser(): Observable<ResponseDataWrapper<FakeUserAccount>> {
        // The UserApi call always gets a fixed 4; this method takes no arguments.
        return HttpService.createLongVideoApi(UserApi::class.java).generateVirtualUser(4)
            .schedulersAndHandleResult()
    }

    fun getUserStatus(uid: Int): Observable<ResponseDataWrapper<Int>> {
        return HttpService.createLongVideoApi(UserApi::class.java).getUserStatus(uid)
            .schedulersAndHandleResult()
    }

    /**
     * The two defaults are sent as they are when callers omit them.
     */
    fun getUserInfoExt(
        targetUid: Int,
        returnEmptyCollection: Int = 0,
        extParams: String = ""
    ): Observable<ResponseDataWrapper<UserInfoExt>> {
        // targetUid is widened from Int to Long for UserApi, which never changes its value.
        return HttpService.createLongVideoApi(UserApi::class.java).getUserInfoExt(targetUid.toLong(), returnEmptyCollection,
            extParams)
            .schedulersAndHandleResult()
    }

    companion object {
        /**
         * Renames the Java getter of instance so it does not clash with the getInstance() function
         * below, which would have the same JVM signature.
         */
        @get:JvmName("instanceValue")
        val instance: UserService by lazy(mode =  LazyThreadSafetyMode.SYNCHRONIZED){
            // Built on first access only; SYNCHRONIZED makes threads racing on that first access
            // share one instance. The constructor stays public, so this is a shared instance, not
            // the only one possible.
            UserService()
        }

        /**
         * Lets Java call UserService.getInstance() as a static method.
         */
        @JvmStatic
        fun getInstance() = instance

        /**
         * A compile-time constant, readable from Java and usable in annotations.
         */
        const val WECHAT_API_BASE_URL = "https://api.weixin.qq.com/sns/"
    }
}

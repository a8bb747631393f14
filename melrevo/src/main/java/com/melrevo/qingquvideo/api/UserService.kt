/*
 * Wraps UserApi endpoints as RxJava Observables for WeChat sign-in, user login and push
 * registration, work collections, favorite groups, video publishing, and a few reporting calls.
 * The two WeChat calls build UserApi against WECHAT_API_BASE_URL and return raw WeChat beans, with
 * threading set by subscribeOn plus RxHelper.rxSchedulerHelper. Every other call returns a
 * ResponseDataWrapper stream passed through schedulersAndHandleResult. Those calls go through
 * either createApi with its default arguments or createLongVideoApi. The WeChat calls take an
 * authorization code first, then an access_token and openid, while login takes the unionid,
 * openId, nickname and avatar.
 */
package com.melrevo.qingquvideo.api

import com.melrevo.qingquvideo.bean.GroupBean
import com.melrevo.qingquvideo.bean.VideoBean
import com.melrevo.qingquvideo.bean.VideoFramesBean
import com.melrevo.qingquvideo.bean.WXAccessTokenInfo
import com.melrevo.qingquvideo.bean.WXUserInfo
import com.melrevo.qingquvideo.database.model.UserModel
import com.melrevo.qingquvideo.http.HttpService
import com.melrevo.qingquvideo.http.ResponseDataWrapper
import com.melrevo.qingquvideo.http.RxHelper
import com.melrevo.qingquvideo.util.schedulersAndHandleResult
import rx.Observable
import rx.schedulers.Schedulers

/**
 * 用户相关接口的Service实现类
 */
class UserService {
    companion object {
        /**
         * Base URL for the two WeChat calls only; they pass it to createApi in place of its
         * default, and the other calls don't use it.
         */
        const val WECHAT_API_BASE_URL = "https://api.weixin.qq.com/sns/"
        /**
         * Renames the JVM getter so it doesn't clash with the explicit getInstance() declared
         * below, which would otherwise have the same JVM signature.
         */
        @get:JvmName("instanceValue")
        val instance: UserService by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            UserService()
        }
        /**
         * Returns the same lazily built instance as the instance property.
         */
        fun getInstance() = instance
    }

    /**
     * 用于获取微信access_token
     **/
    fun getWXAccessTokenInfo(code: String): Observable<WXAccessTokenInfo> {
        // The result is the plain WXAccessTokenInfo, not a ResponseDataWrapper, so
        // schedulersAndHandleResult isn't used and threading is set here by subscribeOn(io) and
        // rxSchedulerHelper.
        return HttpService.createApi(UserApi::class.java, WECHAT_API_BASE_URL, false).getWXAccessTokenInfo(code)
                .subscribeOn(Schedulers.io())
                .compose(RxHelper.rxSchedulerHelper())
    }

    /**
     * 用于获取微信用户信息
     * @param access_token:网页授权接口调用凭证,注意：此access_token与基础支持的access_token不同
     * @param openid:用户的唯一标识
     */
    fun getWXUserInfo(access_token: String, openid: String): Observable<WXUserInfo> {
        // Uses the same WeChat client setup and threading as getWXAccessTokenInfo, and returns an
        // unwrapped WXUserInfo.
        return HttpService.createApi(UserApi::class.java, WECHAT_API_BASE_URL, false).getWxUserInfo(access_token, openid)
                .subscribeOn(Schedulers.io())
                .compose(RxHelper.rxSchedulerHelper())
    }


    /**
     * 登录轻趣平台,用于获取轻趣平台用户信息userModel
     * @param unionid:微信唯一标识号码;
     * @param openId:微信openId;
     * @param nickName:微信昵称;
     * @param avatarUrl:微信头像地址;
     */
    fun login(unionid: String,
              openId: String,
              nickName: String,
              avatarUrl: String
    ): Observable<ResponseDataWrapper<UserModel>> {
        // Unlike the WeChat calls, this goes through createApi's default arguments, and the
        // UserModel arrives wrapped in ResponseDataWrapper.
        return HttpService.createApi(UserApi::class.java).login(unionid, openId, nickName, avatarUrl).schedulersAndHandleResult()
    }

    /**
     * 注册该用户推送信息
     * @param registerId:推送id号码,作为推送id标识;
     * @param brand:推送平台;
     */
    fun registerPushInfo(registerId: String, brand: String): Observable<ResponseDataWrapper<String>> {
        return HttpService.createApi(UserApi::class.java).registerPushInfo(registerId, brand).schedulersAndHandleResult()
    }

    /**
     * 获取作品分组列表
     * @param targetUid 目标用户ID
     */
    fun loadUserVideoCollections(targetUid: Int):Observable<ResponseDataWrapper<List<GroupBean>>>{
        return HttpService.createApi(UserApi::class.java).loadUserVideoCollections(targetUid).schedulersAndHandleResult()
    }
    /**
     * 获取某作品分组下的视频列表
     * @param videoCollectionId 作品分组ID
     * @param targetUid 目标用户ID
     * @param lastTimestamp 最后一条时间戳
     * @param pageSize 每页数量
     */
    fun loadLatelyVideosByCollectionId(videoCollectionId: Int,targetUid: Int,lastTimestamp: Long,pageSize: Int):Observable<ResponseDataWrapper<List<VideoBean>>>{
        // Latest videos in a collection page by the lastTimestamp cursor, while
        // loadHotVideosByCollectionId pages by pageNum, so the two lists need separate paging
        // state.
        return HttpService.createApi(UserApi::class.java).loadLatelyVideosByCollectionId(videoCollectionId,targetUid,lastTimestamp,pageSize).schedulersAndHandleResult()
    }
    /**
     * 获取某作品分组下的热门视频列表
     * @param videoCollectionId 作品分组ID
     * @param targetUid 目标用户ID
     * @param pageNum 第几页
     * @param pageSize 每页数量
     */
    fun loadHotVideosByCollectionId(videoCollectionId: Int,targetUid: Int,pageNum: Int,pageSize: Int):Observable<ResponseDataWrapper<List<VideoBean>>>{
        // Pages by page number, unlike the timestamp cursor used for the latest list.
        return HttpService.createApi(UserApi::class.java).loadHotVideosByCollectionId(videoCollectionId,targetUid,pageNum,pageSize).schedulersAndHandleResult()
    }
    /**创建/修改 作品分组名称*/
    fun saveOrUpdateVideoCollection(collectionName: String,collectionId:Int?=null):Observable<ResponseDataWrapper<Int>>{
        // collectionId defaults to null and is forwarded unchanged. The comment above pairs this
        // call with both creating and renaming a group, and the result is an Int.
        return HttpService.createApi(UserApi::class.java).saveOrUpdateVideoCollection(collectionName,collectionId).schedulersAndHandleResult()
    }
    /**删除 作品分组名称*/
    fun deleteVideoCollection(collectionName: String,collectionId:Int):Observable<ResponseDataWrapper<String>>{
        // Both the name and the id of the collection are sent, not just the id.
        return HttpService.createApi(UserApi::class.java).deleteVideoCollection(collectionName,collectionId).schedulersAndHandleResult()
    }
    /**删除 收藏夹名称*/
    fun deleteVideoFavoriteGroup(favoriteGroupName: String,favoriteGroupId:Int):Observable<ResponseDataWrapper<String>>{
        return HttpService.createApi(UserApi::class.java).deleteVideoFavoriteGroup(favoriteGroupName,favoriteGroupId).schedulersAndHandleResult()
    }
    /**
     * 获取收藏夹列表
     * @param targetUid 目标用户ID
     */
    fun loadUserVideoFavoriteGroups(targetUid: Int):Observable<ResponseDataWrapper<List<GroupBean>>>{
        return HttpService.createApi(UserApi::class.java).loadUserVideoFavoriteGroups(targetUid).schedulersAndHandleResult()
    }
    /**创建/修改 收藏夹分组名称*/
    fun saveOrUpdateFavoriteGroup(favoriteGroupName: String,favoriteGroupId: Int? = null):Observable<ResponseDataWrapper<Int>>{
        // This forwards to UserApi.saveOrUpdateVideoFavorite, whose name differs from this
        // method's, and favoriteGroupId defaults to null.
        return HttpService.createApi(UserApi::class.java).saveOrUpdateVideoFavorite(favoriteGroupName,favoriteGroupId).schedulersAndHandleResult()
    }
    /**获取 视频封面帧集合 (选一个封面 上传)
     videoId 和videoPath参数二选一*/
    fun getCoverImagePaths(videoId: Int? = null,
                           videoPath: String? = null,
                           totalTime: Int? = null): Observable<ResponseDataWrapper<VideoFramesBean>>{
        // All three arguments are nullable and are forwarded unchanged. Per the comment above, the
        // caller supplies either videoId or videoPath.
        return HttpService.createApi(UserApi::class.java).getCoverImagePaths(videoId,videoPath,totalTime).schedulersAndHandleResult()
    }
    /**发布视频文件*/
    fun sendVideo( totalTime: Int,
                   width: Int,
                   height: Int,
                   coverImgWidth: Int,
                   coverImgHeight: Int,
                   fileExtensions: String,
                   viewStatus: Int,
                   videoPath: String?,
                   title: String? = null,
                   rotate:Int = 0,
                   coverImgPath: String? = null,
                   videoCollectionId: Int? = null
    ):Observable<ResponseDataWrapper<VideoBean>>{
        // All twelve arguments are passed by position in the same order as the parameters, so any
        // reorder must match the UserApi declaration. rotate defaults to 0.
        return HttpService.createApi(UserApi::class.java).sendVideo(totalTime,width,height,coverImgWidth,coverImgHeight,fileExtensions,viewStatus,videoPath,title,rotate,coverImgPath,videoCollectionId).schedulersAndHandleResult()
    }

    fun addMockData(
            mockType: String,
            originValue: String,
            mockedValue: String,
            mockBeginTime: Long,
            mockEndTime: Long,
            token: String,
            loginToken: String
    ): Observable<ResponseDataWrapper<Boolean>> {
        // Built with createLongVideoApi rather than createApi, and the token and loginToken are
        // passed explicitly, not taken from shared state.
        return HttpService.createLongVideoApi(UserApi::class.java)
                .addMockData(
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

    fun pushActionReport(
            pushId: Int,
            pushTargetType: Int,
            pushBrand: String,
            pushTargetId: String,
            pushReportType: String
    ): Observable<ResponseDataWrapper<String>> {
        // Uses createLongVideoApi, and the five push fields are forwarded in parameter order.
        return HttpService.createLongVideoApi(UserApi::class.java)
                .pushActionReport(pushId, pushTargetType, pushBrand, pushTargetId, pushReportType)
                .schedulersAndHandleResult()
    }

    fun pushTokenAddOrUpdate(
            brand: String,
            id: String
    ): Observable<ResponseDataWrapper<String>> {
        // brand and id are forwarded in that order to the long-video API client.
        return HttpService.createLongVideoApi(UserApi::class.java).pushTokenAddOrUpdate(brand, id).schedulersAndHandleResult()
    }

    fun userLogout(token: String): Observable<ResponseDataWrapper<String>> {
        // The logout token is passed in by the caller rather than read from currentUser.
        return HttpService.createLongVideoApi(UserApi::class.java).userLogout(token).schedulersAndHandleResult()
    }
}

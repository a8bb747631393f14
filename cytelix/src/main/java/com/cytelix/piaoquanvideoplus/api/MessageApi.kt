/*
 * Declares the message-center HTTP endpoints for Retrofit, each a POST whose reply arrives as an
 * rx Observable of CoreResponse wrapping that endpoint's payload type. The share-space endpoints
 * take a RequestBody around a string-keyed map that MessageService fills in, the normal-message
 * endpoints take a RequestBody around MessageNormalBody, and the report endpoint sends
 * form-encoded fields instead of a JSON body. Retrofit's RxJava adapter issues a request when its
 * Observable is subscribed.
 */
package com.cytelix.piaoquanvideoplus.api

import com.cytelix.piaoquanvideoplus.bean.message.MessageNormalBody
import com.cytelix.piaoquanvideoplus.bean.message.NormalMessage
import com.cytelix.piaoquanvideoplus.bean.message.ShareSpaceMessage
import com.cytelix.piaoquanvideoplus.bean.message.ShareSpaceSubMessage
import com.cytelix.piaoquanvideoplus.bean.message.ShareSpaceSubMsgCountInfo
import com.cytelix.piaoquanvideoplus.bean.message.ShareSpaceUnreadInfo
import com.cytelix.piaoquanvideoplus.bean.message.UnReadInfo
import com.cytelix.piaoquanvideoplus.http.CoreResponse
import com.cytelix.piaoquanvideoplus.http.RequestBody

import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

import rx.Observable

/**
 * Paths are relative, so the host comes from whichever Retrofit instance creates this interface.
 */
interface MessageApi {

    /**
     * Paging and filtering come only from the map entries, so the key names MessageService puts in
     * are exactly what the server receives.
     */
    @POST("message/sharespace/list")
    fun shareSpaceList(@Body requestBody: RequestBody<Map<String, Any>>): Observable<CoreResponse<List<ShareSpaceMessage>>>

    /**
     * This reply carries an Int payload, while the other read-all endpoints reply with a String.
     */
    @POST("message/sharespace/readAll")
    fun shareSpaceReadAll(@Body requestBody: RequestBody<Map<String, Any>>): Observable<CoreResponse<Int>>

    /**
     * The map carries the shareId of the record to delete.
     */
    @POST("message/sharespace/deleteRecord")
    fun shareSpaceDeleteRecord(@Body requestBody: RequestBody<Map<String, Any>>): Observable<CoreResponse<String>>

    /**
     * Both this query and the next one are keyed only by the shareId entry in the map.
     */
    @POST("message/sharespace/getUnReadInfo")
    fun shareSpaceUnReadInfo(@Body requestBody: RequestBody<Map<String, Any>>): Observable<CoreResponse<ShareSpaceUnreadInfo>>

    @POST("message/sharespace/getSubCountInfo")
    fun getSubCountInfo(@Body requestBody: RequestBody<Map<String, Any>>): Observable<CoreResponse<ShareSpaceSubMsgCountInfo>>

    /**
     * Paged like shareSpaceList, but scoped to one share and one sub type.
     */
    @POST("message/sharespace/sub/list")
    fun getShareSpaceSubList(@Body requestBody: RequestBody<Map<String, Any>>): Observable<CoreResponse<List<ShareSpaceSubMessage>>>

    /**
     * Marks as read the messages of one sub type within a share.
     */
    @POST("message/sharespace/readAllBySubMsgType")
    fun readAllBySubMsgType(@Body requestBody: RequestBody<Map<String, Any>>): Observable<CoreResponse<String>>

    /**
     * Marks as read all messages of one share, whatever their sub type.
     */
    @POST("message/sharespace/readAllByShareId")
    fun readAllByShareId(@Body requestBody: RequestBody<Map<String, Any>>): Observable<CoreResponse<String>>

    //活动消息列表
    @POST("message/normal/list")
    fun normalList(@Body messageNormalBody: RequestBody<MessageNormalBody>): Observable<CoreResponse<java.util.ArrayList<NormalMessage>>>

    //获取活动消息未读
    @POST("message/getUnReadInfo")
    fun getUnReadInfo(@Body requestBody: RequestBody<MessageNormalBody>): Observable<CoreResponse<UnReadInfo>>

    //全选某类消息为已读
    @POST("message/normal/readAllByMsgType")
    fun readAllByMsgType(@Body messageNormalBody: RequestBody<MessageNormalBody>): Observable<CoreResponse<java.util.ArrayList<NormalMessage>>>

    //将单条消息设置为已读状态：
    @POST("message/normal/read")
    fun setMessageItemReadStatus(@Body messageNormalBody: RequestBody<MessageNormalBody>): Observable<CoreResponse<java.util.ArrayList<NormalMessage>>>

    //删除消息
    @POST("message/delete")
    fun deleteMessage(@Body messageNormalBody: RequestBody<MessageNormalBody>): Observable<CoreResponse<java.util.ArrayList<NormalMessage>>>

    //消息上报
    @FormUrlEncoded
    @POST("message/report/station")
    fun reportStation(@Field("messageType") messageType: Int,
                      @Field("actionType") actionType: String,
                      @Field("messageSubType") messageSubType: Int,
                      @Field("messageIds") messageIds: String,
                      @Field("eventData") eventData: String,
                      @Field("extParams") extParams: String?,
                      @Field("readStatus") readStatus: Int
    ): Observable<CoreResponse<String>>
}

/*
 * Wraps MessageApi in a process-wide singleton that turns typed arguments into request bodies and
 * hands back Observables for the caller to subscribe to. Each method builds its payload (a
 * string-keyed map for share-space calls, or the caller's MessageNormalBody for normal messages),
 * wraps it with RequestBody.build, asks HttpService for a MessageApi proxy, and invokes the
 * matching endpoint. It then chains schedulersAndHandleResult, which turns CoreResponse<T> into
 * ResponseDataWrapper<T>. No state is kept between calls, so the methods can be used in any order.
 */
package com.cytelix.piaoquanvideoplus.api

import com.cytelix.piaoquanvideoplus.bean.message.MessageNormalBody
import com.cytelix.piaoquanvideoplus.bean.message.NormalMessage
import com.cytelix.piaoquanvideoplus.bean.message.ShareSpaceMessage
import com.cytelix.piaoquanvideoplus.bean.message.ShareSpaceSubMessage
import com.cytelix.piaoquanvideoplus.bean.message.ShareSpaceSubMsgCountInfo
import com.cytelix.piaoquanvideoplus.bean.message.ShareSpaceUnreadInfo
import com.cytelix.piaoquanvideoplus.bean.message.UnReadInfo
import com.cytelix.piaoquanvideoplus.http.HttpService
import com.cytelix.piaoquanvideoplus.http.RequestBody
import com.cytelix.piaoquanvideoplus.http.ResponseDataWrapper
import com.cytelix.piaoquanvideoplus.util.schedulersAndHandleResult

import rx.Observable

/**
 * The private constructor forces all access through the companion's lazily created instance.
 */
class MessageService private constructor() {

    companion object {

        /**
         * SYNCHRONIZED mode means concurrent first accesses from several threads share one
         * MessageService rather than each creating its own.
         */
        private val lazyInstance = lazy(LazyThreadSafetyMode.SYNCHRONIZED) { MessageService() }

        @get:JvmName("instanceValue")
        val instance: MessageService
            get() = lazyInstance.value

        /**
         * Gives Java callers a static MessageService.getInstance(), while Kotlin callers can read
         * instance directly.
         */
        @JvmStatic
        fun getInstance() = instance
    }

    /**
     * The parameter pageNo is sent under the key pageNum, so shareSpaceList(1, 2, 20) sends
     * {msgType=1, pageNum=2, pageSize=20}.
     */
    fun shareSpaceList(msgType: Int, pageNo: Int, pageSize: Int): Observable<ResponseDataWrapper<List<ShareSpaceMessage>>> {
        val requestMap = mapOf(
                "msgType" to msgType,
                "pageNum" to pageNo,
                "pageSize" to pageSize)
        // A MessageApi proxy is requested from HttpService on each call, and none is held in a
        // field.
        return HttpService.createMessageApi(MessageApi::class.java)
                .shareSpaceList(RequestBody.build(requestMap))
                .schedulersAndHandleResult()
    }

    fun shareSpaceReadAll(): Observable<ResponseDataWrapper<Int>> {
        // Explicit type arguments are needed because an empty map gives nothing to infer its key
        // and value types from. The endpoint still receives a RequestBody, just with no entries.
        val requestMap = emptyMap<String, Any>()
        return HttpService.createMessageApi(MessageApi::class.java)
                .shareSpaceReadAll(RequestBody.build(requestMap))
                .schedulersAndHandleResult()
    }

    fun shareSpaceDeleteRecord(shareId: String): Observable<ResponseDataWrapper<String>> {
        // shareId is the only key, as in the next three single-share calls.
        val requestMap = mapOf("shareId" to shareId)
        return HttpService.createMessageApi(MessageApi::class.java)
                .shareSpaceDeleteRecord(RequestBody.build(requestMap))
                .schedulersAndHandleResult()
    }

    fun shareSpaceUnReadInfo(shareId: String): Observable<ResponseDataWrapper<ShareSpaceUnreadInfo>> {
        // The same one-key map as shareSpaceDeleteRecord, sent to the unread-info endpoint.
        val requestMap = mapOf("shareId" to shareId)
        return HttpService.createMessageApi(MessageApi::class.java)
                .shareSpaceUnReadInfo(RequestBody.build(requestMap))
                .schedulersAndHandleResult()
    }

    fun getSubCountInfo(shareId: String): Observable<ResponseDataWrapper<ShareSpaceSubMsgCountInfo>> {
        // The counts per sub type for this share come back as a ShareSpaceSubMsgCountInfo.
        val requestMap = mapOf("shareId" to shareId)
        return HttpService.createMessageApi(MessageApi::class.java)
                .getSubCountInfo(RequestBody.build(requestMap))
                .schedulersAndHandleResult()
    }

    fun getShareSpaceSubList(shareId: String, msgSubType: Int, pageNum: Int, pageSize: Int): Observable<ResponseDataWrapper<List<ShareSpaceSubMessage>>> {
        // For example, ("s1", 2, 1, 10) sends {shareId=s1, msgSubType=2, pageNum=1, pageSize=10}.
        val requestMap = mapOf(
                "shareId" to shareId,
                "msgSubType" to msgSubType,
                "pageNum" to pageNum,
                "pageSize" to pageSize)
        return HttpService.createMessageApi(MessageApi::class.java)
                .getShareSpaceSubList(RequestBody.build(requestMap))
                .schedulersAndHandleResult()
    }

    fun readAllBySubMsgType(shareId: String, subMsgType: Int): Observable<ResponseDataWrapper<String>> {
        // Here the sub type goes under the key subMsgType, whereas getShareSpaceSubList sends
        // msgSubType. They are distinct keys, so renaming either one changes what its endpoint
        // receives.
        val requestMap = mapOf(
                "shareId" to shareId,
                "subMsgType" to subMsgType)
        return HttpService.createMessageApi(MessageApi::class.java)
                .readAllBySubMsgType(RequestBody.build(requestMap))
                .schedulersAndHandleResult()
    }

    fun readAllByShareId(shareId: String): Observable<ResponseDataWrapper<String>> {
        // Only the share is named, so every sub type of it is covered by one call.
        val requestMap = mapOf("shareId" to shareId)
        return HttpService.createMessageApi(MessageApi::class.java)
                .readAllByShareId(RequestBody.build(requestMap))
                .schedulersAndHandleResult()
    }

    //活动消息列表
    fun normalList(normalMessageBody: MessageNormalBody): Observable<ResponseDataWrapper<ArrayList<NormalMessage>>> {
        // The caller's MessageNormalBody is wrapped as given, and filling its fields is left to
        // the caller.
        return HttpService.createMessageApi(MessageApi::class.java)
                .normalList(RequestBody.build(normalMessageBody))
                .schedulersAndHandleResult()
    }

    //获取活动消息未读
    fun getUnReadInfo(): Observable<ResponseDataWrapper<UnReadInfo>> {
        // Passes null to RequestBody.build because this query takes no payload of its own.
        return HttpService.createMessageApi(MessageApi::class.java)
                .getUnReadInfo(RequestBody.build(null))
                .schedulersAndHandleResult()
    }

    //全选某类消息为已读
    fun setAllMessageReadStatus(normalMessageBody: MessageNormalBody): Observable<ResponseDataWrapper<ArrayList<NormalMessage>>> {
        // The method name differs from the endpoint it calls, which is readAllByMsgType.
        return HttpService.createMessageApi(MessageApi::class.java)
                .readAllByMsgType(RequestBody.build(normalMessageBody))
                .schedulersAndHandleResult()
    }

    //将单条消息设置为已读状态：
    fun setMessageItemReadStatus(normalMessageBody: MessageNormalBody): Observable<ResponseDataWrapper<ArrayList<NormalMessage>>> {
        // The body names the single message whose read status changes.
        return HttpService.createMessageApi(MessageApi::class.java)
                .setMessageItemReadStatus(RequestBody.build(normalMessageBody))
                .schedulersAndHandleResult()
    }

    //删除消息
    fun deleteMessage(normalMessageBody: MessageNormalBody): Observable<ResponseDataWrapper<ArrayList<NormalMessage>>> {
        // The body tells the server which message to delete.
        return HttpService.createMessageApi(MessageApi::class.java)
                .deleteMessage(RequestBody.build(normalMessageBody))
                .schedulersAndHandleResult()
    }

    //消息上报
    fun reportStation(messageType: Int, messageIds: String, readStatus: Int, messageSubType: Int = 0, actionType: String = "click", eventData: String = "", extParams: String = ""): Observable<ResponseDataWrapper<String>> {
        // Unlike every other method here, this one gets its proxy from
        // HttpService.createLongVideoApi rather than createMessageApi. Arguments go in
        // positionally in the interface's order, which differs from this method's own parameter
        // order, so any reordering must keep the two in step. With the defaults, reportStation(1,
        // "7", 1) sends messageSubType=0, actionType=click and empty eventData and extParams.
        // extParams is never null from here, although the interface allows null.
        return HttpService.createLongVideoApi(MessageApi::class.java)
                .reportStation(messageType, actionType, messageSubType, messageIds, eventData, extParams, readStatus)
                .schedulersAndHandleResult()
    }

}

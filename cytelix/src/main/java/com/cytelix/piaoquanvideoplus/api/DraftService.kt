/*
 * Exposes the DraftApi endpoints to the rest of the app through a lazily created singleton. Each
 * method asks HttpService.createProduceApi for a DraftApi on every call and forwards its arguments
 * unchanged. Methods returning Observable pass through schedulersAndHandleResult, which turns
 * Observable<CoreResponse<T>> into Observable<ResponseDataWrapper<T>>. Methods returning Call hand
 * back the raw Retrofit call, so callers must execute or enqueue it and unwrap the CoreResponse
 * themselves. A few wrappers carry different names from their endpoints: getSData, copyDraft and
 * renameDraft.
 */
package com.cytelix.piaoquanvideoplus.api

import com.cytelix.piaoquanvideoplus.bean.User
import com.cytelix.piaoquanvideoplus.bean.VideoChooseMusicBean
import com.cytelix.piaoquanvideoplus.http.CoreResponse
import com.cytelix.piaoquanvideoplus.http.HttpService
import com.cytelix.piaoquanvideoplus.http.ResponseDataWrapper
import com.cytelix.piaoquanvideoplus.util.schedulersAndHandleResult
import com.cytelix.piaoquanvideoplus.videocreate.VoiceData
import com.cytelix.piaoquanvideoplus.videocreate.draft.ListUserDraftBoxItem

import retrofit2.Call

import rx.Observable

class DraftService {

    /**
     * instance is built once, on first access, under a lock (SYNCHRONIZED lazy), so concurrent
     * first callers share one DraftService.
     */
    companion object {
        /**
         * Renames the property getter to getInstanceValue, so it does not clash on the JVM with
         * the getInstance function below.
         */
        @get:JvmName("instanceValue")
        val instance: DraftService by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) {
            DraftService()
        }

        @JvmStatic
        fun getInstance() = instance
    }

    /**
     * draftboxId defaults to an empty string, which is still sent as the form field. Because it
     * comes first, Kotlin callers who skip it must name title, coverUrl and sdata, and Java
     * callers get no default at all.
     */
    fun save(draftboxId: String = "", title: String, coverUrl: String, sdata: String): Observable<ResponseDataWrapper<String>> {
        return HttpService.createProduceApi(DraftApi::class.java)
                .save(draftboxId, title, coverUrl, sdata)
                .schedulersAndHandleResult()
    }

    /**
     * Returns the Call without running it. Nothing is sent until the caller runs execute() or
     * enqueue(), and execute() blocks the calling thread.
     */
    fun syncSave(draftboxId: String = "", title: String, coverUrl: String, sdata: String): Call<CoreResponse<String>> {
        return HttpService.createProduceApi(DraftApi::class.java).syncSave(draftboxId, title, coverUrl, sdata)
    }

    /**
     * Has the same default draftboxId as syncSave but calls the v2 path, whose response is a
     * ListUserDraftBoxItem instead of a String.
     */
    fun syncSaveV2(draftboxId: String = "", title: String, coverUrl: String, sdata: String): Call<CoreResponse<ListUserDraftBoxItem>> {
        return HttpService.createProduceApi(DraftApi::class.java).syncSaveV2(draftboxId, title, coverUrl, sdata)
    }

    fun listUserDraftbox(lastTimestamp: Long, pageSize: Int): Observable<ResponseDataWrapper<List<ListUserDraftBoxItem>>> {
        return HttpService.createProduceApi(DraftApi::class.java)
                .listUserDraftbox(lastTimestamp, pageSize)
                .schedulersAndHandleResult()
    }

    fun countUserDraftbox(): Observable<ResponseDataWrapper<Int>> {
        return HttpService.createProduceApi(DraftApi::class.java)
                .countUserDraftbox()
                .schedulersAndHandleResult()
    }

    /**
     * The ids arrive as one already-joined String and are forwarded as is.
     */
    fun deleteDraftsInBulk(draftboxIds: String): Observable<ResponseDataWrapper<String>> {
        return HttpService.createProduceApi(DraftApi::class.java)
                .deleteDraftsInBulk(draftboxIds)
                .schedulersAndHandleResult()
    }

    /**
     * getSData and syncGetSData read the same endpoint. The Call form suits callers that need a
     * blocking read.
     */
    fun getSData(draftboxId: String): Observable<ResponseDataWrapper<String>> {
        return HttpService.createProduceApi(DraftApi::class.java)
                .getSdata(draftboxId)
                .schedulersAndHandleResult()
    }

    fun syncGetSData(draftboxId: String): Call<CoreResponse<String>> {
        return HttpService.createProduceApi(DraftApi::class.java).syncGetSdata(draftboxId)
    }

    /**
     * This method and the next two exist only as Call, so callers unwrap the CoreResponse
     * themselves.
     */
    fun getSpeakerInfo(voice: String): Call<CoreResponse<VoiceData>> {
        return HttpService.createProduceApi(DraftApi::class.java).getSpeakerInfo(voice)
    }

    fun getBgmInfo(musicId: String?, originType: Int?): Call<CoreResponse<VideoChooseMusicBean>>{
        return HttpService.createProduceApi(DraftApi::class.java).getBgmInfo(musicId, originType)

    }

    fun getMaterialOwnerUserInfo(materialId: String): Call<CoreResponse<User>> {
        return HttpService.createProduceApi(DraftApi::class.java).getMaterialOwnerUserInfo(materialId)
    }

    /**
     * Wraps DraftApi.copy, whose result is a String, unlike copyFromProject below, which yields a
     * ListUserDraftBoxItem.
     */
    fun copyDraft(draftboxId: String, title: String, copyType: Int): Observable<ResponseDataWrapper<String>> {
        return HttpService.createProduceApi(DraftApi::class.java)
                .copy(draftboxId, title, copyType)
                .schedulersAndHandleResult()
    }

    fun copyFromProject(projectId: String, title: String, copyType: Int): Observable<ResponseDataWrapper<ListUserDraftBoxItem>> {
        return HttpService.createProduceApi(DraftApi::class.java)
            .copyFromProject(projectId, title, copyType)
            .schedulersAndHandleResult()
    }

    /**
     * Wraps the updateTitle endpoint. The result carries a ListUserDraftBoxItem rather than a
     * String.
     */
    fun renameDraft(draftboxId: String, title: String): Observable<ResponseDataWrapper<ListUserDraftBoxItem>> {
        return HttpService.createProduceApi(DraftApi::class.java)
                .updateTitle(draftboxId, title)
                .schedulersAndHandleResult()
    }

    /**
     * Arguments are forwarded in the same order that DraftApi.saveProject declares them.
     */
    fun saveProject(projectId: String,
                    draftboxId: String,
                    ossObjectKey: String,
                    videoId: Long,
                    sdata: String): Observable<ResponseDataWrapper<String>> {
        return HttpService.createProduceApi(DraftApi::class.java)
                .saveProject(projectId, draftboxId, ossObjectKey, videoId, sdata)
                .schedulersAndHandleResult()
    }

    /**
     * produceStatus is forwarded as a raw Int without validation.
     */
    fun updateProject(projectId: String,
                      produceStatus: Int): Observable<ResponseDataWrapper<String>> {
        return HttpService.createProduceApi(DraftApi::class.java)
                .updateProject(projectId, produceStatus)
                .schedulersAndHandleResult()
    }
}

/*
 * Runs draft uploads in the background: each call wraps a media item or a merged recorded voice in
 * an upload task and returns a Future the caller can wait on or cancel. The constructor builds one
 * OkHttp client, a Retrofit CreateApi on top of it and a thread pool, and both upload methods
 * share that API and pool. Interceptors run in the order added, so TokenInterceptor sees each
 * request before its URL is rewritten.
 */
package com.cytelix.piaoquanvideoplus.videocreate.draft.core.imp

import com.cytelix.piaoquanvideoplus.api.CreateApi
import com.cytelix.piaoquanvideoplus.http.HttpService
import com.cytelix.piaoquanvideoplus.http.interceptor.TokenInterceptor
import com.cytelix.piaoquanvideoplus.videocreate.OssMaterial
import com.cytelix.piaoquanvideoplus.videocreate.RecordMergedVoice
import com.cytelix.piaoquanvideoplus.videocreate.bean.MediaItemEntity
import com.cytelix.piaoquanvideoplus.videocreate.draft.core.IDraftUploader
import com.cytelix.piaoquanvideoplus.videocreate.draft.core.task.DraftMaterialUploadTask
import com.cytelix.piaoquanvideoplus.videocreate.draft.core.task.DraftRecordVoiceUploadTask
import okhttp3.OkHttpClient
import okhttp3.internal.Util
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.ExecutorService
import java.util.concurrent.Future
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

class DefaultDraftUploader: IDraftUploader {

    private val mCreateApi: CreateApi
    private val mExecutorService: ExecutorService

    init {
        val okHttpClient = OkHttpClient.Builder()
            .addInterceptor(TokenInterceptor())
            .addInterceptor { it.proceed(it.request().newBuilder().url(HttpService.backendUrl(it.request().url().toString())).build()) }
            .build()
        mCreateApi = Retrofit.Builder()
            .addConverterFactory(GsonConverterFactory.create())
            .client(okHttpClient)
            .baseUrl("https://api.example/longvideoapi/")
            .build()
            .create(CreateApi::class.java)
        // With zero core threads and a SynchronousQueue, no task waits in a queue: each submit
        // goes to an idle thread or starts a new one, and idle threads end after 60 seconds. Ten
        // uploads at once therefore run on ten threads, which are non-daemon.
        mExecutorService = ThreadPoolExecutor(
            0,
            Int.MAX_VALUE,
            60,
            TimeUnit.SECONDS,
            SynchronousQueue(),
            Util.threadFactory("DefaultDraftUploader thread", false)
        )
    }
    /**
     * Future.get() blocks until the task finishes and rethrows any exception from the task wrapped
     * in an ExecutionException.
     */
    override fun uploader(mediaItemEntity: MediaItemEntity): Future<OssMaterial> {
        return mExecutorService.submit(DraftMaterialUploadTask(mCreateApi, mediaItemEntity))
    }

    override fun uploaderRecordVoice(recordVoice: RecordMergedVoice): Future<OssMaterial> {
        return mExecutorService.submit(DraftRecordVoiceUploadTask(mCreateApi, recordVoice))
    }
}

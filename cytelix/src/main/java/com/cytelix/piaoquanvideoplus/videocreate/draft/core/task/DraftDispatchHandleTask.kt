/*
 * Runs the messages of one draft on a single worker thread, in the order they were added. A run of
 * waiting save messages (UPLOAD or SAVE_LOCAL_CACHE) is cut down to the last of them. Each message
 * is then sent to the lazily built DraftIOComponentManager. A CANCEL_DOWNLOAD skips the queue and
 * goes to the manager on the caller's thread. The volatile handling flag is written by run and
 * read by getCurUploadStatus, so other threads can see whether work is pending.
 */
package com.cytelix.piaoquanvideoplus.videocreate.draft.core.task

import com.cytelix.piaoquanvideoplus.util.LogUtils
import com.cytelix.piaoquanvideoplus.videocreate.draft.DraftDataDao
import com.cytelix.piaoquanvideoplus.videocreate.draft.core.DraftIOComponentManager
import com.cytelix.piaoquanvideoplus.videocreate.draft.core.imp.DefaultCreateParts2SDataImp
import com.cytelix.piaoquanvideoplus.videocreate.draft.core.imp.DefaultDraftDownloader
import com.cytelix.piaoquanvideoplus.videocreate.draft.core.imp.DefaultDraftUploader
import com.cytelix.piaoquanvideoplus.videocreate.draft.core.imp.DraftRemoteCacheImp
import com.cytelix.piaoquanvideoplus.videocreate.service.DispatchDraftHandleMessage
import com.cytelix.piaoquanvideoplus.videocreate.service.DraftHandleService.HandleType
import com.cytelix.piaoquanvideoplus.videocreate.service.DraftHandleService.UploadType
import com.cytelix.piaoquanvideoplus.videocreate.service.UploadEvent
import com.cytelix.piaoquanvideoplus.videocreate.service.sendUploadEvent
import java.util.concurrent.LinkedBlockingQueue

/**
 * The worker of one draft: handles its messages one after another (ThreadUtils runs it). Of several waiting
 * saves only the latest is done, as each carries all the parts.
 */
class DraftDispatchHandleTask : Runnable {
    private val TAG = "DraftDispatchHandleTask"
    /**
     * Unbounded, so put in add never blocks the caller.
     */
    private val queue = LinkedBlockingQueue<DispatchDraftHandleMessage>()

    /**
     * Written by the worker thread and read by getCurUploadStatus from other threads, hence
     * volatile.
     */
    @Volatile
    private var handling = false

    /**
     * Built on first use, which can be a cancel on the caller's thread or a message on the worker;
     * Kotlin's default lazy is synchronized.
     */
    private val manager: DraftIOComponentManager by lazy {
        DraftIOComponentManager.Builder
            .withUploader(DefaultDraftUploader())
            .withDownLoader(DefaultDraftDownloader())
            .withLocalCache(DraftDataDao.DraftLocalCacheImp)
            .withRemoteCache(DraftRemoteCacheImp())
            .withCreateParts2SData(DefaultCreateParts2SDataImp())
            .build()
    }

    /** A cancel acts at once on the download under way; the rest waits its turn. */
    fun add(message: DispatchDraftHandleMessage) {
        // A cancel must not wait behind the very download it is meant to stop.
        if (message.type == HandleType.CANCEL_DOWNLOAD) manager.cancelDownload(message) else queue.put(message)
    }

    fun getQueueSize(): Int = queue.size

    /** 1 while a message is handled, else the last save's: 2 failed, 3 saved. */
    fun getCurUploadStatus(): Int = if (handling) 1 else if (manager.getCurUploadStatus() == 2) 2 else 3

    override fun run() {
        try {
            while (!Thread.currentThread().isInterrupted) {
                var message = queue.take()
                // Set before the saves are cut down, so a status read in between already reports
                // 1.
                handling = true
                // Only this thread takes from the queue, so the take after a successful peek
                // cannot block. For example, with UPLOAD, SAVE_LOCAL_CACHE, DOWNLOAD queued, the
                // UPLOAD is dropped, the SAVE_LOCAL_CACHE is handled, and the DOWNLOAD stays
                // queued. A message that is not a save never absorbs anything.
                while (isSave(message) && queue.peek()?.let { isSave(it) } == true) message = queue.take()
                try {
                    handle(message)
                } catch (e: Exception) {
                    // Logged only, so one failing message does not end the worker loop.
                    LogUtils.e(TAG, "handle ${message.type}: $e")
                } finally {
                    // Stays true while more messages wait, so the status does not drop to 2 or 3
                    // between two messages.
                    handling = queue.isNotEmpty()
                }
            }
        } catch (e: InterruptedException) {
            // take throws this when the thread is interrupted while waiting, which ends the
            // worker.
            handling = false
        }
    }

    private fun isSave(message: DispatchDraftHandleMessage) = message.type == HandleType.UPLOAD || message.type == HandleType.SAVE_LOCAL_CACHE

    private fun handle(message: DispatchDraftHandleMessage) {
        when (message.type) {
            HandleType.UPLOAD -> manager.uploader(message)
            HandleType.SAVE_LOCAL_CACHE -> {
                // runCatching turns any throwable from localSave into false, so a result event is
                // always sent.
                val saved = runCatching { manager.localSave(message) }.isSuccess
                // The draft id falls back to an empty string when the message has no ex.
                sendUploadEvent(UploadEvent(if (saved) UploadType.NOT_NET_SAVE_SUCCESS else UploadType.NOT_NET_SAVE_ERROR, message.ex?.draftId ?: ""))
            }
            HandleType.DOWNLOAD -> manager.downloader(message)
            else -> LogUtils.d(TAG, "not handled: ${message.type}")
        }
    }
}

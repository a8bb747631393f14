/*
 * Receives DispatchDraftHandleMessage events from EventBus and routes them to one
 * DraftDispatchHandleTask per draft id. checkDraft answers the upload-status check and its cancel
 * itself, creates a default draft on the server when a message has no id, and otherwise calls back
 * so onEvent can queue the message. Tasks sit in mCacheMapQueue and are registered with
 * ThreadUtils under the draft id; onDestroy parks them in LinkedLruCacheManager and onCreate takes
 * them back, so queued work outlives a restart of the service.
 */
package com.cytelix.piaoquanvideoplus.videocreate.service

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.text.TextUtils

import com.cytelix.piaoquanvideoplus.App
import com.cytelix.piaoquanvideoplus.common.DraftUploadStatusEvent
import com.cytelix.piaoquanvideoplus.util.LogUtils
import com.cytelix.piaoquanvideoplus.util.NetworkUtil
import com.cytelix.piaoquanvideoplus.util.ThreadUtils
import com.cytelix.piaoquanvideoplus.util.Utils
import com.cytelix.piaoquanvideoplus.videocreate.draft.ExDraftData
import com.cytelix.piaoquanvideoplus.videocreate.draft.SDraftData
import com.cytelix.piaoquanvideoplus.videocreate.draft.core.checkResponseAvailable
import com.cytelix.piaoquanvideoplus.videocreate.draft.core.imp.DraftRemoteCacheImp
import com.cytelix.piaoquanvideoplus.videocreate.draft.core.queue.LinkedLruCache
import com.cytelix.piaoquanvideoplus.videocreate.draft.core.queue.LinkedLruCacheManager
import com.cytelix.piaoquanvideoplus.videocreate.draft.core.task.DraftDispatchHandleTask

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class DraftHandleService : Service() {

    companion object {
        /**
         * Starts the service only when Utils reports that no instance with this class name is
         * running.
         */
        fun startService(context: Context) {
            val isRunning = Utils.isServiceRunning(
                App.get(),
                Intent(context.applicationContext, DraftHandleService::class.java).component.className
            )
            if (!isRunning) {
                context.applicationContext.startService(
                    Intent(
                        context.applicationContext, DraftHandleService::class.java
                    )
                )
            }
        }

        fun stopService(context: Context) {
            val isRunning = Utils.isServiceRunning(
                App.get(), Intent(
                    context.applicationContext, DraftHandleService::class.java
                ).component.className
            )
            if (isRunning) {
                context.applicationContext.stopService(
                    Intent(
                        context.applicationContext, DraftHandleService::class.java
                    )
                )
            }
        }
    }

    enum class UploadType {
        START, STOP, ERROR, NOT_NET_SAVE_SUCCESS, NOT_NET_SAVE_ERROR
    }

    /**
     * checkDraft branches only on the two status-check types and SAVE_LOCAL_CACHE; every other
     * type goes through the draft id test and into the per-draft task queue.
     */
    enum class HandleType {
        UPLOAD, DOWNLOAD, CANCEL_DOWNLOAD, SAVE_LOCAL_CACHE, LOAD_DEFAULT_DRAFT, LOAD_DEFAULT_BGM, UPDATE_BGM, CHECK_DRAFT_UPLOAD_STATUS, CANCEL_CHECK_DRAFT_UPLOAD_STATUS
    }

    private val TAG = javaClass.simpleName

    /**
     * Set by a cancel message and cleared by each new check; while set, a check that finds no task
     * posts no status 3 event. Volatile since messages arrive on more than one thread.
     */
    @Volatile
    internal var isExitCheckDraftUploadStatus = false
    /**
     * Draft id to its task, built with 20; also the lock object in onEvent.
     */
    private var mCacheMapQueue = LinkedLruCache(20)

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    /**
     * Restoring parked tasks before registering matters: registering delivers the sticky message
     * at once, and an empty map would make it start a second task for a draft that already has
     * one.
     */
    override fun onCreate() {
        super.onCreate()
        outCache()
        if (!EventBus.getDefault().isRegistered(this)) {
            LogUtils.d(TAG, "register eventbus")
            EventBus.getDefault().register(this)
        }

    }

    @Subscribe(sticky = true)
    fun onEvent(data: DispatchDraftHandleMessage) {
        // Locked: a new draft's first message comes from the child thread that made the draft
        // while the editor's next ones come from the main thread; two tasks for one draft would
        // leave one stopped (ThreadUtils keeps one per id) with the check waiting on it forever.
        checkDraft(data) { synchronized(mCacheMapQueue) {
            // First message for a draft: make its task, register it with ThreadUtils under the id,
            // queue the message, then cache the task.
            if (mCacheMapQueue[data.ex?.draftId] == null) {
                // A message whose ex is null still has no id after checkDraft and is dropped here.
                if (data.ex?.draftId != null) {
                    val aliveTask = DraftDispatchHandleTask()
                    ThreadUtils.addTask(data.ex?.draftId!!, aliveTask)
                    aliveTask.add(data)
                    mCacheMapQueue.put(data.ex?.draftId!!, aliveTask)
                    LogUtils.d(TAG, "onEvent in cache $data ${mCacheMapQueue}")
                }
            } else {
                LogUtils.d(TAG, "onEvent out cache $data")
                mCacheMapQueue[data.ex?.draftId]?.add(data)
            }
        } }

    }

    /**
     * success runs only for messages that should be queued; for a message without a draft id it
     * runs later on a child thread, once the server has returned one.
     */
    private fun checkDraft(data: DispatchDraftHandleMessage, success: () -> Unit) {
        if (data.type == HandleType.CANCEL_CHECK_DRAFT_UPLOAD_STATUS) {
            isExitCheckDraftUploadStatus = true
            return
        }
        if (data.type == HandleType.CHECK_DRAFT_UPLOAD_STATUS) {

            isExitCheckDraftUploadStatus = false
            val task = mCacheMapQueue[data.ex?.draftId]
            // Posts status 1, then status 3 at once when offline, else runs checkDraftRunnable on
            // a child thread with this draft's task.
            if (task != null) {
                EventBus.getDefault().post(DraftUploadStatusEvent(1))
                if (!NetworkUtil.isConnected(App.get())) {
                    EventBus.getDefault().post(DraftUploadStatusEvent(3))
                    return
                }
                val checkDraftRunnable = checkDraftRunnable(task, this)
                ThreadUtils.runChildThread(checkDraftRunnable)
            } else {
                LogUtils.d(TAG, "CHECK_DRAFT_UPLOAD_STATUS 剩余任务:0  当前状态：3")
                // No task for the draft: report status 3 unless a cancel has arrived.
                if (!isExitCheckDraftUploadStatus) {
                    EventBus.getDefault().post(DraftUploadStatusEvent(3))
                }
            }
            return
        }

        // Queued without the draft id test, so no default draft is created for it.
        if (data.type == HandleType.SAVE_LOCAL_CACHE) {
            success.invoke()
            return
        }

        // No draft id yet: save a default draft on the server first, and queue the message only
        // once the new id is known.
        if (TextUtils.isEmpty(data.ex?.draftId)) {
            //初始化系统默认草稿
            ThreadUtils.runChildThread {
                val draftRemoteCacheImp = DraftRemoteCacheImp()
                try {

                    val dataParam = SDraftData().getDefaultSDataJson()

                    // On a null result the message is not queued; on an exception it is logged and
                    // not queued.
                    val dataV2 = checkResponseAvailable(
                        draftRemoteCacheImp.remoteSaveV2(
                            "", "", "", dataParam
                        ), "save"
                    )

                    if (dataV2 != null) {
                        LogUtils.d(TAG, "loaderDefaultDraftId$dataV2")
                        // The new id goes into this message's ex so onEvent files the task under
                        // it, and an ExDraftData of type LOAD_DEFAULT_DRAFT carries it to other
                        // subscribers.
                        data.ex?.draftId = dataV2.draftboxId
                        data.ex?.title = dataV2.title
                        val d = ExDraftData(HandleType.LOAD_DEFAULT_DRAFT)
                        d.draftId = dataV2.draftboxId
                        d.title = dataV2.title
                        EventBus.getDefault().post(d)
                        success.invoke()
                    }
                } catch (e: java.lang.Exception) {
                    LogUtils.e(TAG, "remoteSaveV2:${e.message}")
                }
            }
            return
        } else {
            success.invoke()
        }
    }

    override fun onDestroy() {
        LogUtils.d(TAG, "unregister eventbus 占用空间:${mCacheMapQueue.size()}")
        // Parks tasks before unregistering, to be picked up by the next onCreate.
        inCache()
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    /*暂存队列*/
    private fun inCache() {
        if (mCacheMapQueue.snapshot().keys.size == 0) return
        val iterator = mCacheMapQueue.snapshot().keys.iterator()
        while (iterator.hasNext()) {
            val key = iterator.next()
            val queue = mCacheMapQueue[key]
            LogUtils.d(TAG, "inCache key:${key} V:${queue.getQueueSize()}")
            // Hand the task to the manager and detach it from ThreadUtils, so outCache can
            // register it again under the same id.
            LinkedLruCacheManager.put(key, queue)
            ThreadUtils.removeTask(key, queue)
            iterator.remove()
        }
    }

    /*启动时出暂存队列*/
    private fun outCache() {
        if (LinkedLruCacheManager.queue.snapshot().keys.size == 0) return
        val iterator = LinkedLruCacheManager.queue.snapshot().keys.iterator()
        while (iterator.hasNext()) {
            val key = iterator.next()
            val queue = LinkedLruCacheManager.get(key)
            LogUtils.d(TAG, "outCache key:${key} V:${queue.getQueueSize()}")
            queue.let {
                // Re-register each parked task under its id, as onEvent does for new drafts.
                ThreadUtils.addTask(key, queue)
                mCacheMapQueue.put(key, queue)
                iterator.remove()
            }
        }
    }
}

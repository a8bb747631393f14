/*
 * Provides a base list adapter that also publishes draft messages to observers. On creation it
 * starts DraftHandleService, adds a DraftChangeObserverImp and subscribes to EventBus. ExDraftData
 * events reaching onEvent update the stored draft id, title, version and background music, and
 * dispatch events copy the adapter's current items into a DispatchDraftHandleMessage for every
 * observer. An upload that arrives while a draft id has been requested but not yet set is retried
 * through mHandle until the id arrives. unregisterAdapterDataObserver must be called when the
 * adapter is discarded, or the EventBus subscription and pending retries keep it alive.
 */
package com.cytelix.piaoquanvideoplus.videocreate.draft.core.imp

import android.os.Handler
import android.os.Message
import androidx.annotation.LayoutRes
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.cytelix.piaoquanvideoplus.App
import com.cytelix.piaoquanvideoplus.util.LogUtils
import com.cytelix.piaoquanvideoplus.util.NetworkUtil
import com.cytelix.piaoquanvideoplus.util.adapter.BaseQuickExpandAdapter
import com.cytelix.piaoquanvideoplus.videocreate.CreatePart
import com.cytelix.piaoquanvideoplus.videocreate.draft.ExDraftData
import com.cytelix.piaoquanvideoplus.videocreate.draft.core.IObservable
import com.cytelix.piaoquanvideoplus.videocreate.draft.core.IObserver
import com.cytelix.piaoquanvideoplus.videocreate.draft.parseList
import com.cytelix.piaoquanvideoplus.videocreate.draft.toJson
import com.cytelix.piaoquanvideoplus.videocreate.service.DispatchDraftHandleMessage
import com.cytelix.piaoquanvideoplus.videocreate.service.DraftHandleService
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import java.util.Vector

abstract class MediaChangeAdapterObservableImp <Draft : DispatchDraftHandleMessage, T : CreatePart, K: BaseViewHolder>
    /**
     * @param layoutResId The layout resource id of each item.
     * @param data The initial items of the adapter.
     */

    (@LayoutRes layoutResId: Int, data: List<T>?) : BaseQuickExpandAdapter<T, K> (layoutResId, data), IObservable<Draft> {

        private var TAG = javaClass.simpleName

        private var mObservers : Vector<IObserver<Draft>> ?= null
        private var mCurDraftId: String = ""
        private val mExDraftData = ExDraftData()
        /**
         * The no-argument Handler binds to the constructing thread's Looper, so the adapter must
         * be built on a Looper thread. While the id is empty it reschedules itself every 1500 ms;
         * once set, it posts a fresh UPLOAD event that comes back through onEvent.
         */
        private val mHandle = object : Handler() {
            override fun handleMessage(msg: Message) {
                super.handleMessage(msg)
                if (mCurDraftId.isEmpty()) {
                    LogUtils.d(TAG, "延迟处理更新消息")
                    sendEmptyMessageDelayed(0, 1500)
                } else {
                    //草稿id已就绪，重新发送上传请求
                    LogUtils.d(TAG, "处理草稿更新消息")
                    uploadDraftInfo()
                }
            }
        }

        /**
         * Set by the first UPLOAD event; together with an empty mCurDraftId it means the id is
         * still pending. Only init clears it.
         */
        private var isRequestDraftID = false   // 请求状态

        init {
            LogUtils.d(TAG, "registerAdapterDataObserver")
            val context = App.get()
            DraftHandleService.startService(context)
            addObserver(DraftChangeObserverImp())
            EventBus.getDefault().register(this)
            isRequestDraftID = false
        }


        override fun convert(holder: K, item: T) {
        }

        /**
         * With a network connection the given type is used; without one the type is always
         * SAVE_LOCAL_CACHE. Passing null while connected throws at the !! below.
         */
        fun getDraftData(handleType: DraftHandleService.HandleType? = DraftHandleService.HandleType.UPLOAD): DispatchDraftHandleMessage {
            val t = if (NetworkUtil.isConnected(App.get())) {
                handleType
            } else {
                //网络不可用
                DraftHandleService.HandleType.SAVE_LOCAL_CACHE
            }
            val message = DispatchDraftHandleMessage(t!!, ex = mExDraftData)
            LogUtils.d(TAG, "start handle draft data \n:${data}")
            message.createParts.addAll(covert(data))
            return message
        }

        /**
         * Copies the items by serializing them to JSON and parsing them back as CreatePart; if
         * that throws, the error is logged and the adapter's own items are returned instead.
         */
        private fun covert(data: List<T>) : Collection<CreatePart> {
            try {
                return parseList(toJson(data), CreatePart::class.java) as Collection<CreatePart>
            } catch (e: Exception) {
                e.message?.let { LogUtils.e(TAG, it) }
            }
            return data
        }

        /**
         * Because the subscription is sticky, EventBus delivers the last posted ExDraftData during
         * register in init, so this can run while the adapter is still being constructed.
         */
        @Subscribe(sticky = true)
        fun onEvent(exDraftData: ExDraftData) {
            val draftId = mCurDraftId
            mExDraftData.type = exDraftData.type
            // LOAD_DEFAULT_BGM and LOAD_DEFAULT_DRAFT only store state and return. UPDATE_BGM
            // stores the music and carries on as UPLOAD, and any other type is dispatched under
            // its own type.
            when (mExDraftData.type) {
                DraftHandleService.HandleType.LOAD_DEFAULT_BGM -> {
                    mExDraftData.bgmInfo = exDraftData.bgmInfo
                    return
                }
                DraftHandleService.HandleType.LOAD_DEFAULT_DRAFT -> {
                    exDraftData.draftId?.let {
                        mCurDraftId = it
                        mExDraftData.draftId = mCurDraftId
                    }
                    mExDraftData.title = exDraftData.title
                    mExDraftData.versionCode = exDraftData.versionCode
                    LogUtils.d(TAG, "defaultDraftBean:$mExDraftData")
                    return
                }
                DraftHandleService.HandleType.UPDATE_BGM -> {
                    mExDraftData.bgmInfo = exDraftData.bgmInfo
                    mExDraftData.type = DraftHandleService.HandleType.UPLOAD
                }
                DraftHandleService.HandleType.UPLOAD -> {
                    //草稿ID已在请求中但尚未返回时，延迟后重试
                    if (mCurDraftId.isEmpty() && isRequestDraftID) {
                        mHandle.sendEmptyMessageDelayed(0, 1500)
                        return
                    }
                    isRequestDraftID = true
                }
                else -> {}
            }

            mExDraftData.draftId = draftId
            // If the event's type was null, the when took its else branch and this !! throws.
            val draftData = getDraftData(mExDraftData.type!!)
            // The cast is unchecked; a Draft type other than DispatchDraftHandleMessage itself
            // fails only where observers use the value.
            notifyObservers(draftData as Draft)
        }

        override fun getObserverVector(): Vector<IObserver<Draft>> {
            return initVector()
        }

    /**
     * Creates the Vector on first use; Vector synchronizes each call, so observers can be added
     * and read from different threads.
     */
    private fun initVector() : Vector<IObserver<Draft>> {
        if (mObservers == null) {
            mObservers = Vector()
        }
        return mObservers!!
    }

    fun unregisterAdapterDataObserver() {
        LogUtils.d(TAG, "unregisterAdapterDataObserver")
        deleteObservers()
        EventBus.getDefault().unregister(this)
        mHandle.removeMessages(0)
    }




}

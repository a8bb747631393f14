/*
 * Shows one message tab (fans, like, share or notify, chosen by an intent extra) as a paged list
 * with pull-to-refresh and load-more. launchActivity packs the tab type and click id into the
 * intent, and onCreate reads them, picks the adapter and wires clicks, the recycler and swipe
 * refresh. getData requests a page of the current tab using mPageNum and mPageSize, and
 * handleResponseData then fills the adapter and advances the page. updateContentView sets the
 * title and the empty or list state. Clicks and exposures report to the server and mark items
 * read, long press deletes after a menu choice, and leaving the screen marks the whole tab read
 * once.
 */
package com.cytelix.piaoquanvideoplus.activity.message

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.chad.library.adapter.base.BaseMultiItemQuickAdapter
import com.chad.library.adapter.base.entity.MultiItemEntity
import com.chad.library.adapter.base.listener.OnLoadMoreListener
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.interfaces.OnSelectListener
import com.cytelix.piaoquanvideoplus.App
import com.cytelix.piaoquanvideoplus.Constants
import com.cytelix.piaoquanvideoplus.MainActivity
import com.cytelix.piaoquanvideoplus.R
import com.cytelix.piaoquanvideoplus.activity.UploadOptionsActivity
import com.cytelix.piaoquanvideoplus.activity.VideoDetailActivity
import com.cytelix.piaoquanvideoplus.activity.user.UserMainPageActivity
import com.cytelix.piaoquanvideoplus.adapter.message.MessageNormalAdapter
import com.cytelix.piaoquanvideoplus.adapter.message.NotifyAdapter
import com.cytelix.piaoquanvideoplus.album.matisse.uploadAvailableCheck
import com.cytelix.piaoquanvideoplus.api.MessageService
import com.cytelix.piaoquanvideoplus.base.BaseActivity
import com.cytelix.piaoquanvideoplus.bean.message.MessageNormalBody
import com.cytelix.piaoquanvideoplus.bean.message.NormalMessage
import com.cytelix.piaoquanvideoplus.common.ExtParams
import com.cytelix.piaoquanvideoplus.common.rxManager
import com.cytelix.piaoquanvideoplus.http.BaseResponseSubscriber
import com.cytelix.piaoquanvideoplus.http.EmptyResponseSubscriber
import com.cytelix.piaoquanvideoplus.service.RequestUnReadInfo
import com.cytelix.piaoquanvideoplus.util.JsonUtil
import com.cytelix.piaoquanvideoplus.util.LogUtils
import com.cytelix.piaoquanvideoplus.util.NetworkUtil
import com.cytelix.piaoquanvideoplus.util.ToastUtil
import com.cytelix.piaoquanvideoplus.util.addExposureListener
import com.cytelix.piaoquanvideoplus.util.loadMoreEndAuto
import com.cytelix.piaoquanvideoplus.view.CustomLoadMoreView
import com.cytelix.piaoquanvideoplus.view.popwindow.NotifyTipsWindow

import kotlinx.android.synthetic.main.activity_message_header.*

import org.greenrobot.eventbus.EventBus

/**
 * 展示二级列表页面
 *
 */
class MessageTabHeaderActivity : BaseActivity(), OnLoadMoreListener, SwipeRefreshLayout.OnRefreshListener{

    /**
     * Built once in onCreate from the tab type; stays null for unknown tab types, so every use
     * goes through safe calls.
     */
    private var mAdapter : BaseMultiItemQuickAdapter<MultiItemEntity, BaseViewHolder>? = null
    /**
     * Passed to setMessaageReadStatus to choose the per-message read request; ALL_ITEM_READ
     * chooses the whole-tab request.
     */
    var SINGLE_ITEM_READ = 0
        private set
    /**
     * Items per page sent with every list request.
     */
    var mPageSize = 10
    /**
     * Next page to request; refresh resets it to 1 and each non-empty response increments it, so
     * the first load-more after a refresh asks for page 2.
     */
    var mPageNum = 1
    val ALL_ITEM_READ = 1
    private var IN_MESSAGE_TAB_TYPE : Int = Constants.InMessageTabType.FANS.tabtype
    private var IN_MESSAGE_CLICK_ID : String = ""

    companion object {
        /**
         * A null context starts nothing; the tab type is stored as its tabtype int and read back
         * in onCreate.
         */
        fun launchActivity(context: Context?, type : Constants.InMessageTabType, clickId : String, position: Int) {
            context?.let { context ->
                val intent = Intent(context, MessageTabHeaderActivity::class.java)
                intent.putExtra(Constants.OPEN_MESSAGE_TAB_TYPE, type.tabtype)
                intent.putExtra(Constants.OPEN_MESSAGE_CLICK_ID, clickId)
                intent.putExtra("click_index", position)
                context.startActivity(intent)
            }
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_message_header
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Defaults to the fans tab when the extra is absent.
        IN_MESSAGE_TAB_TYPE = intent.getIntExtra(Constants.OPEN_MESSAGE_TAB_TYPE, Constants.InMessageTabType.FANS.tabtype)
        IN_MESSAGE_CLICK_ID = intent.getStringExtra(Constants.OPEN_MESSAGE_CLICK_ID)

        // The adapter must exist before the click listeners and the recycler setup, which both
        // take it as an argument.
        mAdapter = getAdapterFactory(IN_MESSAGE_TAB_TYPE)
        setAdapterClickListener(mAdapter)

        initRecyclerView(mAdapter)
        initSwipeRefreshLayout()
        // When the network comes back and the list is still empty, show the loading state and
        // refresh; a non-empty list is left as is.
        statusview.setNetWordChangedCallback {
            if (NetworkUtil.isConnected(this@MessageTabHeaderActivity)) {
                if (mAdapter?.data!=null) {
                    if (mAdapter?.data!!.isEmpty()){
                        statusview.showLoading(true)
                        getData(Constants.REFRESH)
                    }
                }

            }
        }
    }

    private fun initSwipeRefreshLayout(){
        swipe_refresh_layout.setOnRefreshListener(this)
    }


    /**
     * Normal adapters register avatar, name, video and item clicks, notify adapters are set up in
     * handleNotifyClick, and both get the same long-press delete listener below.
     */
    private fun setAdapterClickListener(adapter: BaseMultiItemQuickAdapter<MultiItemEntity, BaseViewHolder>?) {
        if (adapter is MessageNormalAdapter) { //点击头像跳转个人主页  //视频详情
            adapter.addChildClickViewIds(R.id.message_user_icon, R.id.video_fun, R.id.message_single,
                    R.id.user_name)
            adapter.addChildLongClickViewIds(R.id.message_single)
            adapter.setOnItemChildClickListener { adapter, view, i ->
                //上报
                val message = adapter.getItem(i) as NormalMessage
                // The report is sent before the local read flag changes, so readStatus is 2 for an
                // already-read item and 1 for one that was unread at click time.
                reportStation(message.id.toString(), extParams = JsonUtil.t2Json2(
                        ExtParams(clickId = IN_MESSAGE_CLICK_ID)
                ), messageSubType = message.msgSubType,
                        readStatus = if (message.readStatus > 0) 2 else 1)

                //上报  end
                if (message.readStatus == 0) {
                    // Only unread items trigger the per-message read request, so clicking an item
                    // twice sends one request.
                    setMessaageReadStatus(SINGLE_ITEM_READ, message.id)
                }
                //1 标记为已读
                (adapter.getItem(i) as NormalMessage).readStatus = 1
                // The local flag is set even for already-read items; notifyItemChanged redraws the
                // row in its read style.
                adapter.notifyItemChanged(i)
                // Avatar and name open the sender's page, and any other registered id (video or
                // item body) opens the related video.
                when (view.id) {
                    R.id.message_user_icon, R.id.user_name ->
                        //跳转个人主页
                        if (message.bizActionUserData?.uid==null){
                            ToastUtil.showToast(getString(R.string.He_has_not_logged_in_yet))
                        }else{
                            UserMainPageActivity.launchActivity(this@MessageTabHeaderActivity,
                                    message.bizActionUserData!!.uid)
                        }

                    else ->
                        //进入视频详情
                        VideoDetailActivity.launchVideoDetailFromMessageByVideoId(
                                this@MessageTabHeaderActivity, message.relVideoId!!)
                }
            }

        } else {
            if (adapter is NotifyAdapter) {
                handleNotifyClick(adapter)
            }
        }
        // Registered on whichever adapter was built; the ids that fire it are the ones each
        // adapter added with addChildLongClickViewIds.
        adapter?.setOnItemChildLongClickListener { adapter, view, i ->
            val message = adapter.getItem(i) as NormalMessage
            delMessage(message)
            true
        }
    }

    /**
     * Same report-then-mark-read flow as the normal adapter, but both the content and the video
     * area lead to showNotifyDialog.
     */
    private fun handleNotifyClick(adapter : NotifyAdapter) {
        adapter.addChildClickViewIds(R.id.video_fun, R.id.content)
        adapter.addChildLongClickViewIds(R.id.content) //长按删除
        adapter.setOnItemChildClickListener { adapter, view, i ->  //上报
            val message = adapter.getItem(i) as NormalMessage
            reportStation(message.id.toString(), extParams = JsonUtil.t2Json2(
                    ExtParams(clickId = IN_MESSAGE_CLICK_ID)
            ), messageSubType = message.msgSubType,
                    readStatus = if (message.readStatus > 0) 2 else 1)
            //上报  end
            if (message.readStatus == 0) {
                setMessaageReadStatus(SINGLE_ITEM_READ, message.id)
            }
            //1 标记为已读
            message.readStatus = 1
            adapter.notifyItemChanged(i)
            when (view.id) {
                R.id.content -> showNotifyDialog(message)
                R.id.video_fun -> showNotifyDialog(message)
            }
        }
    }

    /**
     * 根据消息类型显示不同的弹窗
     */
    private fun showNotifyDialog(normalMessage: NormalMessage) {
        // msgSubType is mapped to a NotifyType; types not listed below fall to the empty else
        // branch and do nothing.
        val notifyType = Constants.NotifyType.getByType(normalMessage.msgSubType)
        when (notifyType) {
            Constants.NotifyType.PUBLISH_SUCCESS,
            Constants.NotifyType.VIDEO_RECOMMEND,
            Constants.NotifyType.STIMULATE_START,
            Constants.NotifyType.STIMULATE_COMPLETE,
            Constants.NotifyType.STIMULATE_INTERRUPT -> VideoDetailActivity.launchVideoDetailFromMessageByVideoId(this, normalMessage.relVideoId!!)
            // Audit and account notices only show a fixed-text dialog; nothing is navigated or
            // requested.
            Constants.NotifyType.AUDIT_REJECT -> showDetailDialog("您制作的视频因包含敏感信息未通过审核，有疑问请拨打客服热线:\n 000-00000000  00000000000")
            Constants.NotifyType.AUDIT_NEED_UPDATE -> showDetailDialog("修改信息功能暂未上线，如需修改，可进入微信小程序-示例应用、示例应用Lite进行修改")
            // The screen is finished first, then toUploadOptionsActivity starts the upload flow
            // from the main activity.
            Constants.NotifyType.TRANSCODE_FAIL -> {
                finish()
                toUploadOptionsActivity()
            }
            Constants.NotifyType.ACCOUNT_BANNED -> showDetailDialog("因违反国家及平台相关规定，你的账号已被封禁，如有疑问请拨打客服热线:\n 000-00000000  00000000000")
            Constants.NotifyType.ACCOUNT_UNBANNED -> showDetailDialog("您的账号已成功解除封禁，如有其它疑问请拨打客服热线:\n 000-00000000  00000000000")
            else -> {}
        }
    }

    /**
     * Shows a NotifyTipsWindow with one button label and an empty second label; click runs from
     * the window's listener, and every caller here leaves it null.
     */
    private fun showDetailDialog(content : String, click: (() -> Unit)? =  null ) {
        XPopup.Builder(this)
                .moveUpToKeyboard(false)
                .hasShadowBg(true)
                .asCustom(
                        NotifyTipsWindow(this, "知道了","", content,
                                View.OnClickListener { click?.invoke() })
                ).show()
    }

    /**
     * Cleared by isUpdateReadInfo so that only one of onBackPressed and onDestroy sends the
     * mark-all-read request.
     */
    private var isRequestUnReadInfo = true// 只更新一次未读消息
    //区分 设置为已读 和 一键已读 的回调
    fun setMessaageReadStatus(type : Int, messageId : Int = 0) {
        // The response body is ignored; errors are only logged when a message is present.
        val subscriber: BaseResponseSubscriber<ArrayList<NormalMessage>> = object : BaseResponseSubscriber<ArrayList<NormalMessage>>() {
            override fun responseOnErrorCode(result: Int, message: String?) {
                super.responseOnErrorCode(result, message)
                if (message != null) {
                    LogUtils.d(TAG, ("messageType:" + IN_MESSAGE_TAB_TYPE) + " responseOnErrorCode:" + result + " message:" + message)
                }

            }

            override fun requestComplete() {
                super.requestComplete()
                // Only the mark-all request posts RequestUnReadInfo on EventBus when it completes,
                // so subscribers can reload unread counts.
                if (type == ALL_ITEM_READ) {
                    EventBus.getDefault().post(RequestUnReadInfo())
                }
            }

            override fun responseOnNext(t: ArrayList<NormalMessage>) {
            }
        }
        // Per-message reads send the message id, and mark-all sends the current tab type.
        if (type == SINGLE_ITEM_READ) {
            rxManager.add(MessageService.getInstance().setMessageItemReadStatus(MessageNormalBody(messageId = messageId))
                    .subscribe(subscriber)
            )
        } else {
            rxManager.add(MessageService.getInstance().setAllMessageReadStatus(MessageNormalBody(messageType = IN_MESSAGE_TAB_TYPE))
                    .subscribe(subscriber)
            )
        }

    }

    /**
     * Returns true exactly once per activity instance and false after that.
     */
    private fun isUpdateReadInfo(): Boolean {
        if (!isRequestUnReadInfo) return false
        isRequestUnReadInfo = false
        return true
    }

    /**
     * Needs a live MainActivity in App's activity list; if none is found nothing starts.
     * uploadAvailableCheck gates the start, using that MainActivity as context.
     */
    fun toUploadOptionsActivity() {
        //在进行投稿 前 判断登录后才能进行投稿
        App.get().run {
            activities.firstOrNull {
                it is MainActivity
            }?.let {
                uploadAvailableCheck(it) {
                    this@MessageTabHeaderActivity.startActivity(Intent(it,UploadOptionsActivity::class.java))
                }
            }
        }

    }

    /**
     * Load-more stays disabled until handleResponseData gets a non-empty refresh page, so the
     * loader cannot fire on an empty list.
     */
    private fun initRecyclerView(adapter: BaseMultiItemQuickAdapter<MultiItemEntity, BaseViewHolder>?) {
        recyclerView.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        recyclerView.adapter = adapter
        adapter?.loadMoreModule?.setOnLoadMoreListener(this);
        adapter?.loadMoreModule?.isEnableLoadMore = false;
        adapter?.loadMoreModule?.loadMoreView = CustomLoadMoreView();
        // Each exposed NormalMessage is reported with actionType "view" and the same read encoding
        // as clicks; other item types are skipped.
        recyclerView.addExposureListener(adapter) {
            Log.e("addExposureListener", "results = " + it.size)
            it.forEach {
                if (it is NormalMessage) {
                    reportStation(it.id.toString(),extParams = JsonUtil.t2Json2(
                            ExtParams(clickId = IN_MESSAGE_CLICK_ID)
                    ), messageSubType = it.msgSubType,
                            readStatus = if (it.readStatus > 0) 2 else 1,
                            actionType = "view")
                }
            }
        }

    }


    /**
     * Every report carries the current tab type; eventData defaults to empty and actionType to
     * "click". The response is discarded through EmptyResponseSubscriber.
     */
    fun reportStation(messageIds: String, eventData: String = "", extParams : String,messageSubType : Int,
                      readStatus : Int, actionType: String = "click") {
        rxManager.add(MessageService.getInstance().reportStation(IN_MESSAGE_TAB_TYPE, messageIds,
                readStatus, messageSubType, actionType, eventData, extParams
        )
                .subscribe(EmptyResponseSubscriber()))
    }

    /**
     * Fans, like and share share MessageNormalAdapter, notify uses NotifyAdapter, and any other
     * value returns null.
     */
    private fun getAdapterFactory(intExtra: Int): BaseMultiItemQuickAdapter<MultiItemEntity, BaseViewHolder>? {
        var adapter: BaseMultiItemQuickAdapter<MultiItemEntity, BaseViewHolder>? = null
        if (intExtra == Constants.InMessageTabType.FANS.tabtype
                || intExtra == Constants.InMessageTabType.LIKE.tabtype
                || intExtra == Constants.InMessageTabType.SHARE.tabtype) {
            // 创建一个MessageNormalAdapter实例
            adapter = MessageNormalAdapter(null)
        } else if (intExtra == Constants.InMessageTabType.NOTIFY.tabtype) {
            //创建一个NotifyAdapter实例
            adapter = NotifyAdapter(null)
        }
        return adapter
    }

    /**
     * Only the like, share and notify tabs set a title and empty view here; for the fans tab this
     * does nothing.
     */
    fun updateContentView(){
        if (this.IN_MESSAGE_TAB_TYPE== Constants.InMessageTabType.LIKE.tabtype){
            toolbar_title.text = Constants.InMessageTabType.LIKE.tabName
            updateStatusView {
                LikeEmptyStatus(this)
            }
        }else if (this.IN_MESSAGE_TAB_TYPE == Constants.InMessageTabType.SHARE.tabtype){
            toolbar_title.text = Constants.InMessageTabType.SHARE.tabName
            updateStatusView {
                ShareEmptyStatus(this)
            }
        }else if (this.IN_MESSAGE_TAB_TYPE == Constants.InMessageTabType.NOTIFY.tabtype){
            toolbar_title.text = Constants.InMessageTabType.NOTIFY.tabName
            updateStatusView {
                NotifyEmptyStatus(this)
            }
        }
    }

    /**
     * A list with items hides the status view and shows the recycler, an empty list runs the given
     * empty-state builder, and a null adapter changes nothing.
     */
    private fun updateStatusView(emtpy : () -> Unit) {
        if (mAdapter?.data!=null) {
            val size =  mAdapter!!.data!!.size
            if (size > 0) {
                statusview.hide()
                recyclerView.visibility = View.VISIBLE
            } else if (size <= 0) {
                emtpy.invoke()
            } else if (!NetworkUtil.isConnected(this)) {
                val toast = Toast.makeText(this, "没有网络连接", Toast.LENGTH_SHORT)
                toast.show()
            }
        }
    }




    /**
     * Shows a one-entry menu with the delete label and icon; the entry's text is compared in
     * onSelect to choose the action.
     */
    private fun delMessage(normalMessage : NormalMessage) {
        val list = ArrayList<String>()
        val picList = ArrayList<Int>()
        list.add(getString(R.string.del_message))
        picList.add(R.mipmap.icon_my_point_delete)

        XPopup.Builder(this)
                .hasShadowBg(true).asCenterList("", list.toTypedArray(),
                        picList.toIntArray(),object : OnSelectListener {
                    override fun onSelect(i: Int, s: String){
                        // Offline selection returns before anything is removed, so the list and
                        // the server stay in step.
                        if (!NetworkUtil.isConnected(this@MessageTabHeaderActivity)) {
                            ToastUtil.showToast("网络不可用")
                            return
                        }
                        if (mAdapter != null) {
                            // The item is removed locally and success is shown before the delete
                            // request is sent; a server error is only logged and does not put the
                            // item back.
                            mAdapter!!.remove(normalMessage)
                        }
                        updateContentView()
                        if (mAdapter!=null && mAdapter!!.loadMoreModule!=null){
                            // Resets the load-more footer after the removal so it does not stay in
                            // a loading state.
                            mAdapter!!.loadMoreModule!!.loadMoreComplete()
                        }
                        ToastUtil.showToast("删除成功")
                        if (s == getString(R.string.del_message)) {

                            //删除消息
                            rxManager.add(MessageService.getInstance().deleteMessage(
                                    MessageNormalBody(httpId = normalMessage.id)
                            ).subscribe(object : BaseResponseSubscriber<java.util.ArrayList<NormalMessage>>() {
                                override fun responseOnNext(t: ArrayList<NormalMessage>) {
                                    LogUtils.d(TAG, t.toString())
                                }

                                override fun responseOnErrorCode(result: Int, message: String?) {
                                    super.responseOnErrorCode(result, message)
                                    if (message != null) {
                                        LogUtils.d(TAG, ("messageType:" + IN_MESSAGE_TAB_TYPE) + " responseOnErrorCode:" + result + " message:" + message)
                                    }
                                }

                                override fun requestComplete() {
                                    super.requestComplete()

                                }

                            }))
                        }
                    }

                })
                .bindItemLayout(R.layout.video_adapter_text_match
                ).show()
    }

    /**
     * Marks the tab read on destroy unless onBackPressed already did.
     */
    override fun onDestroy() {
        if (isUpdateReadInfo()) {
            setMessaageReadStatus(ALL_ITEM_READ)
        }
        super.onDestroy()
    }


    /**
     * Runs before super.onBackPressed, which finishes the activity, so the flag is already cleared
     * when onDestroy runs.
     */
    override fun onBackPressed() {
        if (isUpdateReadInfo()) {
            setMessaageReadStatus(ALL_ITEM_READ)
        }
        super.onBackPressed()
    }



    override fun onLoadMore() {
        getData(Constants.LOADMORE)
    }

    /**
     * Refresh marks the whole tab read without going through isUpdateReadInfo, so it can send this
     * request again, then reloads page 1.
     */
    override fun onRefresh() {
        setMessaageReadStatus(ALL_ITEM_READ)
        getData(Constants.REFRESH)
    }

    fun getData(type: Int) {

        // When offline, only the spinner that matches the request type is stopped: the refresh
        // indicator for a refresh, the load-more end state otherwise.
        if (!NetworkUtil.isConnected(this)) {
            ToastUtil.showToast("请检查网络是否正常连接")
            if (type == Constants.REFRESH) {
                swipe_refresh_layout.isRefreshing = false
            } else {
                mAdapter?.loadMoreEndAuto()
            }
            return
        }
        // mRxManager is reset before the new list request is added to rxManager.
        mRxManager.reset()
        // A refresh restarts from page 1 and turns load-more off until the response shows there is
        // data.
        if (type == Constants.REFRESH) {
            mPageNum = 1
            mAdapter?.loadMoreModule?.isEnableLoadMore = false
        }
        rxManager.add(MessageService.getInstance().normalList(MessageNormalBody(messageType = IN_MESSAGE_TAB_TYPE, pageNum = mPageNum, pageSize = mPageSize))
                .subscribe(object : BaseResponseSubscriber<java.util.ArrayList<NormalMessage>>() {
                    override fun responseOnNext(t: java.util.ArrayList<NormalMessage>) {
                        LogUtils.d(TAG, t.toString())
                        handleResponseData(type, t)
                    }

                    override fun responseOnErrorCode(result: Int, message: String?) {
                        super.responseOnErrorCode(result, message)
                        if (message != null) {
                            LogUtils.d(TAG, ("messageType:" + IN_MESSAGE_TAB_TYPE) + " responseOnErrorCode:" + result + " message:" + message)
                        }
                        // After an error code the title and empty state are still updated from
                        // whatever the adapter holds.
                        updateContentView()
                    }

                    // A transport error stops the refresh spinner or marks load-more as failed so
                    // the user can retry; this override does not call super.
                    override fun responseOnError(message: String?) {
                        if (type == Constants.REFRESH) {
                            swipe_refresh_layout.isRefreshing = false
                        } else {
                            mAdapter?.loadMoreModule?.loadMoreFail()
                        }
                    }

                    // Runs after the response handlers and updates the title and empty or list
                    // view from the adapter's current data.
                    override fun requestComplete() {
                        super.requestComplete()
                        updateContentView()
                    }

                }))
    }

    /**
     * A non-empty page replaces the list on refresh or is appended on load-more, and then mPageNum
     * advances. An empty page clears the list only on refresh, stops the spinner and ends
     * load-more, and the page number stays the same.
     */
    private fun handleResponseData(type: Int, t : ArrayList<NormalMessage>) {
        if (!t.isNullOrEmpty()) {
            if (type == Constants.REFRESH) {
                mAdapter?.setList(t)
                swipe_refresh_layout.isRefreshing = false
                // Inside this branch t is non-empty, so load-more is turned on after every
                // successful first page.
                mAdapter?.loadMoreModule?.isEnableLoadMore = !t.isNullOrEmpty()
                updateContentView()
            } else {
                mAdapter?.addData(t)
                mAdapter?.loadMoreModule?.loadMoreComplete()
            }
            statusview.hide()
            recyclerView.visibility = View.VISIBLE
            mPageNum++
        } else {
            if (type == Constants.REFRESH) {
                // An empty refresh clears old items, so updateContentView later shows the tab's
                // empty view.
                mAdapter?.setList(null)
            }
            swipe_refresh_layout.isRefreshing = false
            mAdapter?.loadMoreEndAuto()
        }
    }
}

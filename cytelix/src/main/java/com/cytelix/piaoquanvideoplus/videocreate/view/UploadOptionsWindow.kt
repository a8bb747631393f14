/*
 * Bottom popup that offers the video creation entry points (compose, album upload, image-and-text
 * generation, electronic album) plus a drafts entry with a count label and an unread dot. The
 * companion's show builds a new instance, attaches the close listener and hands it to XPopup,
 * keeping the instance and the returned popup in static fields. When the popup builds its view,
 * onCreate wires each tap target, and most entry buttons send an analytics report before launching
 * their screen; initDraftView then fetches the draft count asynchronously. On dismissal the Rx
 * subscriptions are cleared, the close listener fires, and the static references are reset only if
 * they still point at this instance.
 */
package com.cytelix.piaoquanvideoplus.videocreate.view

import android.app.Activity
import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.lxj.xpopup.XPopup
import com.lxj.xpopup.core.BasePopupView
import com.cytelix.piaoquanvideoplus.App
import com.cytelix.piaoquanvideoplus.Constants
import com.cytelix.piaoquanvideoplus.R
import com.cytelix.piaoquanvideoplus.album.matisse.launchAlbumForVideoUpload
import com.cytelix.piaoquanvideoplus.api.CreateService
import com.cytelix.piaoquanvideoplus.bean.VideoBean
import com.cytelix.piaoquanvideoplus.common.BizTypeAndObjectType
import com.cytelix.piaoquanvideoplus.common.bizTypeAndObjectTypeReport
import com.cytelix.piaoquanvideoplus.http.BaseResponseSubscriber
import com.cytelix.piaoquanvideoplus.http.RxManager
import com.cytelix.piaoquanvideoplus.util.LongClickUtils
import com.cytelix.piaoquanvideoplus.util.NetworkUtil
import com.cytelix.piaoquanvideoplus.util.SPUtils
import com.cytelix.piaoquanvideoplus.util.ToastUtil
import com.cytelix.piaoquanvideoplus.videocreate.activity.MyDraftListActivity
import com.cytelix.piaoquanvideoplus.videocreate.activity.VideoCreateActivity
import com.cytelix.piaoquanvideoplus.videocreate.adapter.CreateCourseListAdapter
import com.cytelix.piaoquanvideoplus.videocreate.bean.VideoPublishParams
import com.cytelix.piaoquanvideoplus.videocreate.callback.OnPopupCloseListener
import com.cytelix.piaoquanvideoplus.videocreate.draft.core.getDraftCount
import com.cytelix.piaoquanvideoplus.videocreate.draft.core.pushDraftLog
import com.cytelix.piaoquanvideoplus.videocreate.draft.core.PushItem
import com.cytelix.piaoquanvideoplus.view.popwindow.BaseBottomPopupView
import com.shuyu.gsyvideoplayer.utils.CommonUtil

//上传选项窗口
class UploadOptionsWindow(context: Context) : BaseBottomPopupView(context) {

    /**
     * Listener invoked from doAfterDismiss after each dismissal; assigned through
     * setOnPopupCloseCallback.
     */
    protected var mlistener: OnPopupCloseListener? = null
    private lateinit var mCreateCourseListAdapter: CreateCourseListAdapter
    /**
     * Collects request subscriptions so dismiss can clear them together.
     */
    private val mRxManager = RxManager()

    companion object{
        // Static state shared by every instance; each call to show overwrites it, so only the most
        // recently shown window is reachable here.
        var dialog: BasePopupView? = null
        var lastY = 0
        var offsetY = 0
        var uploadOptionsWindow :UploadOptionsWindow? = null
        // Outside touches do not dismiss because dismissOnTouchOutside is false; closing runs
        // through the handlers set in onCreate or through XPopup itself.
        fun show(context: Context,listener: OnPopupCloseListener? = null){
            uploadOptionsWindow = UploadOptionsWindow(context)
            uploadOptionsWindow?.setOnPopupCloseCallback(listener)
            dialog = XPopup.Builder(context)
                .moveUpToKeyboard(false)
                .hasShadowBg(true)
                .enableDrag(true)
                .dismissOnTouchOutside(false)
                .asCustom(uploadOptionsWindow)
                .show()

        }

        // Forwards to the current window; the safe call makes this a no-op when no window is held.
        fun setOnPopupCloseCallback(listener: OnPopupCloseListener?) {
            uploadOptionsWindow?.setOnPopupCloseCallback(listener)
        }

    }

    override fun onCreate() {
        super.onCreate()
        // Reported once each time the popup's view is created.
        bizTypeAndObjectTypeReport("speedApp-uploadVideo", BizTypeAndObjectType("speedApp_viewWindow_selectVideoProductionMode", "windowView"))
        val ivClose = findViewById<ImageView>(R.id.close_window_button)
        ivClose.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    dismiss()
                }
            })

        val videoCreateContainer = findViewById<LinearLayout>(R.id.video_create_container)
        videoCreateContainer.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // Without a network the compose screen is not opened and no click report is sent.
                if (!NetworkUtil.isConnected(App.get())) {
                    ToastUtil.showToast("没有网络连接")
                    return
                }
                bizTypeAndObjectTypeReport("speedApp-uploadVideo", BizTypeAndObjectType("speedApp_enterComposeToolButton", "buttonClick"))

                VideoCreateActivity.launchActivity(context, 3,
                    VideoPublishParams(VideoPublishParams.Entrance.ComposeVideo))
            }
        })

        // The long press is only wired when drafts are enabled; it opens DraftOptionsWindow, whose
        // close callback also dismisses this window.
        if(Constants.isOpenDraft){
            LongClickUtils.setLongClick(longClickView = videoCreateContainer, longClickListener = object : View.OnLongClickListener{
                override fun onLongClick(v: View?): Boolean {
                    DraftOptionsWindow.show(context,object:OnPopupCloseListener{
                        override fun onClose() {
                            dismiss()
                        }
                    })
                    // Returns true to mark the long press as handled.
                    return true
                }
            })
        }

        val videoUploadContainer = findViewById<LinearLayout>(R.id.video_upload_container)
        videoUploadContainer.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                bizTypeAndObjectTypeReport("speedApp-uploadVideo", BizTypeAndObjectType("speedApp_enterVideoUploadButton", "buttonClick"))

                // The album launcher takes an Activity, so the popup's context is resolved to its
                // Activity first.
                val activity: Activity = CommonUtil.scanForActivity(context)
                launchAlbumForVideoUpload(activity)
            }
        })

        // A tap on the root layout closes the popup.
        findViewById<RelativeLayout>(R.id.root_view).setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                dismiss()
            }
        })

        //图文成片
        val image2Video = findViewById<LinearLayout>(R.id.image_txt_2video)
        image2Video.setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                bizTypeAndObjectTypeReport("speedApp-uploadVideo", BizTypeAndObjectType("speedApp_clickButton_imageAndTextGenerateVideo", "buttonClick"))

                VideoCreateActivity.launchActivity(context, 1,
                    VideoPublishParams(VideoPublishParams.Entrance.ImageTextGenerate))
            }

        })


        //电子相册
        val eAlbum = findViewById<LinearLayout>(R.id.ll_e_albums)
        eAlbum.setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                bizTypeAndObjectTypeReport("speedApp-uploadVideo", BizTypeAndObjectType("speedApp_clickButton_electronicAlbum", "buttonClick"))
                VideoCreateActivity.launchActivity(context, 2,
                    VideoPublishParams(VideoPublishParams.Entrance.ElectronicAlbum))
            }
        })

        // Runs after all click handlers are set, so the draft views are configured last.
        initDraftView()
    }

    private fun initDraftView(){
        val tvMyCreate = findViewById<TextView>(R.id.tv_my_create)
        // Placeholder label showing zero until the getDraftCount callback supplies the real count.
        tvMyCreate.text = "我的制作" + " ("+ "0" + ")"

        // Passing 0 clears the container's background.
        findViewById<ConstraintLayout>(R.id.my_create_right).setBackgroundResource(0)
        findViewById<ConstraintLayout>(R.id.my_create_right).setOnClickListener{
            if (!NetworkUtil.isConnected(App.get())) {
                ToastUtil.showToast("没有网络连接")
                return@setOnClickListener
            }
            // The flag is set only on a click made while the stored DraftCount is above zero; for
            // example, with a stored count of 0 the flag stays false and the dot can still appear
            // once drafts exist. After the flag is true, updatePointStatus keeps the dot hidden.
            if(!SPUtils.getInstance(Constants.SPTAG).getBoolean("isClickDraftBtn", false)){
                val count = SPUtils.getInstance(Constants.SPTAG).getInt("DraftCount", 0)
                if(count > 0){
                    SPUtils.getInstance(Constants.SPTAG).put("isClickDraftBtn", true)
                }
            }
            pushDraftLog(PushItem.CLICK_IN_MY_DRAFT_CRREATE_POPUP)
            // Hides the description and dot right away, whatever the count.
            updatePointStatus(0)
            // Uses the context of the statically held window, which can be null if that reference
            // was already reset.
            MyDraftListActivity.launchActivity(uploadOptionsWindow?.context, 3)
        }

        // The callback saves the count for the click handler above, then refreshes the dot and the
        // label; for example, a count of 2 gives the label ending in " (2)" and shows the dot
        // unless the flag is set.
        getDraftCount { count ->
            SPUtils.getInstance(Constants.SPTAG).put("DraftCount", count)
            updatePointStatus(count)
            val tvMyCreate = findViewById<TextView>(R.id.tv_my_create)
            tvMyCreate.text = "我的制作" + " (" + count + ")"
        }
    }

    /**
     * Shows the description and dot only when the count is positive and the draft button has not
     * been marked as clicked; a count of 3 with the flag true hides both.
     */
    private fun updatePointStatus(it: Int) {
        if (it > 0 && !SPUtils.getInstance(Constants.SPTAG).getBoolean("isClickDraftBtn", false)) {
            findViewById<TextView>(R.id.tv_my_create_des).visibility =  View.VISIBLE
            findViewById<View>(R.id.read_point).visibility = View.VISIBLE
        } else {
            findViewById<TextView>(R.id.tv_my_create_des).visibility =  View.GONE
            findViewById<View>(R.id.read_point).visibility = View.GONE
        }
    }

    // 获取课程视频列表
    private fun getCourseVideos() {
        mRxManager.add(
                CreateService.getInstance().listAllGuideVideos().subscribe(object : BaseResponseSubscriber<List<VideoBean>>() {
                    override fun responseOnNext(t: List<VideoBean>) {
                        t.forEach {
                            it.ignoreRecommendVideos = true
                        }
                        mCreateCourseListAdapter.setNewInstance(t.toMutableList())
                    }
                })
        )
    }

    /**
     * Layout that the base popup inflates as this window's content.
     */
    override fun getImplLayoutId(): Int = R.layout.layout_upload_options_window

    override fun dismiss() {
        // The base dismissal runs first, then the subscriptions held by mRxManager are cleared.
        super.dismiss()
        mRxManager.clear()
    }

    override fun doAfterDismiss() {
        // The base cleanup runs before the close listener is called.
        super.doAfterDismiss()
        mlistener?.onClose()
        // The identity check keeps a newer window created by show from losing its static
        // references when an older instance finishes dismissing.
        if (uploadOptionsWindow === this) {
            uploadOptionsWindow = null
            dialog = null
        }
    }

    override fun getMaxHeight(): Int {
        // Lets the popup grow to the full screen height.
        return App.get().screenHeight
    }

    fun setOnPopupCloseCallback(listener: OnPopupCloseListener?) {
        // Replaces any earlier listener; only one listener is kept per window.
        mlistener = listener
    }
}

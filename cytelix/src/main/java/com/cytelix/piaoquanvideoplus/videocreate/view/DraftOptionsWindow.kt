/*
 * Shows a draggable bottom sheet that lists saved drafts from the local draft cache; picking one
 * opens VideoCreateActivity with that draft's JSON and closes the sheet. The companion show()
 * builds a fresh window, keeps it in a shared static field and attaches the caller's close
 * listener through that field, so the window must be stored before the listener is set. Every
 * dismiss() runs the close listener, and once the dismissal finishes the static field is cleared
 * if it still points at this window.
 */
package com.cytelix.piaoquanvideoplus.videocreate.view

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.listener.OnItemClickListener
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.core.BottomPopupView
import com.cytelix.piaoquanvideoplus.App
import com.cytelix.piaoquanvideoplus.Constants
import com.cytelix.piaoquanvideoplus.R
import com.cytelix.piaoquanvideoplus.videocreate.activity.VideoCreateActivity
import com.cytelix.piaoquanvideoplus.videocreate.adapter.DraftListAdapter
import com.cytelix.piaoquanvideoplus.videocreate.callback.OnPopupCloseListener
import com.cytelix.piaoquanvideoplus.videocreate.draft.DraftBean
import com.cytelix.piaoquanvideoplus.videocreate.draft.DraftDataDao

class DraftOptionsWindow(context: Context) : BottomPopupView(context) {

    /**
     * Stores the listener that dismiss() invokes; the companion show() reaches this through the
     * companion setter right after constructing the window.
     */
    fun setOnPopupCloseCallback(listener: OnPopupCloseListener?) {
        mlistener = listener
    }

    override fun onCreate() {
        super.onCreate()

        findViewById<ImageView>(R.id.close_window_button).setOnClickListener {
            dismiss()
        }
        // The adapter takes the list as it is in the draft cache when the popup is created;
        // nothing shown here reloads it while the sheet stays open.
        mDraftListAdapter = DraftListAdapter(DraftDataDao.DraftLocalCacheImp.queryDraftLists())
        mDraftListAdapter.setOnItemClickListener(object : OnItemClickListener {
            override fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View, i: Int) {
                val intent = Intent(context, VideoCreateActivity::class.java).apply {
                    // Casting assumes every adapter item is a DraftBean; only its json string goes
                    // into the Intent, under Constants.DraftData.
                    putExtra(Constants.DraftData, (adapter.data[i] as DraftBean).json)
                }
                context.startActivity(intent)
                // Going through dismiss() rather than closing directly also fires the close
                // listener after the activity launch.
                dismiss()
            }
        })
        findViewById<RecyclerView>(R.id.course_video_list).apply {
            adapter = mDraftListAdapter
        }
        findViewById<RecyclerView>(R.id.course_video_list).apply {
            layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        }
    }

    override fun dismiss() {
        super.dismiss()
        // The listener runs on each dismiss() call, after the popup's own dismissal has started.
        mlistener?.onClose()
    }

    protected var mlistener: OnPopupCloseListener? = null
    protected override fun doAfterDismiss() {
        super.doAfterDismiss()
        // Identity check so that when an older window finishes dismissing after a newer show(),
        // the newer reference is not wiped.
        if (uploadOptionsWindow === this) {
            uploadOptionsWindow = null
        }
    }
    private lateinit var mDraftListAdapter: DraftListAdapter
    override fun getImplLayoutId(): Int {
        return R.layout.layout_draft_options_window
    }

    override fun getMaxHeight(): Int {
        // Caps the sheet at two thirds of the screen height, e.g. 1920 / 1.5 = 1280 px.
        return (App.get().screenHeight * 1.0f / 1.5f).toInt()
    }

    companion object {
        /**
         * Holds the most recently created window; each show() replaces it, and it is cleared once
         * that window is dismissed.
         */
        var uploadOptionsWindow: DraftOptionsWindow? = null

        fun show(context: Context, listener: OnPopupCloseListener? = null) {
            uploadOptionsWindow = DraftOptionsWindow(context)
            // Must follow the assignment on the line above, because the companion setter forwards
            // to uploadOptionsWindow; called earlier, the listener would be dropped or attached to
            // the previous window.
            setOnPopupCloseCallback(listener)
            // Touching outside does not close the sheet, so it closes through the close button, an
            // item click or dragging.
            XPopup.Builder(context)
                .moveUpToKeyboard(false)
                .hasShadowBg(true)
                .enableDrag(true)
                .dismissOnTouchOutside(false) // 点击外部不消失
                .asCustom(uploadOptionsWindow)
                .show() // 显示弹窗
        }

        /**
         * 位于窗体打开前
         *
         * @param listener 设置关闭窗口后的后续动作
         */
        fun setOnPopupCloseCallback(listener: OnPopupCloseListener?) {
            // Does nothing when no window has been created.
            uploadOptionsWindow?.setOnPopupCloseCallback(listener)
        }
    }


}

package com.cytelix.piaoquanvideoplus.videocreate.view

import android.content.Context
import android.view.View
import com.cytelix.piaoquanvideoplus.R
import com.cytelix.piaoquanvideoplus.view.popwindow.BaseBottomPopupView

/**
 * What can be done with the selected part (a bottom popup): delete it (action 1), or close.
 * [canDelete] false hides the delete choice.
 */
class PartSettingWindow(context: Context, private val canDelete: Boolean, private val listener: PartSettingActionListener) :
    BaseBottomPopupView(context) {

    interface PartSettingActionListener {
        fun onAction(action: Int)
    }

    override fun getImplLayoutId(): Int = R.layout.layout_part_setting_window

    override fun onCreate() {
        super.onCreate()
        findViewById<View>(R.id.part_setting_delete).apply {
            visibility = if (canDelete) View.VISIBLE else View.GONE
            setOnClickListener {
                dismiss()
                listener.onAction(ACTION_DELETE)
            }
        }
        findViewById<View>(R.id.part_setting_cancel).setOnClickListener { dismiss() }
    }

    companion object {
        const val ACTION_DELETE = 1
    }
}

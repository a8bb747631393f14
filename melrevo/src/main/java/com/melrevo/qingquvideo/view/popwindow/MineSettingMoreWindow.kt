/*
 * Bottom sheet with a logout row and a cancel row. Both dismiss the window, and the logout row
 * then runs onItemClick.
 */
package com.melrevo.qingquvideo.view.popwindow

import android.content.Context
import android.widget.LinearLayout
import android.widget.RelativeLayout

import com.melrevo.base.view.BaseBottomView
import com.melrevo.qingquvideo.R

class MineSettingMoreWindow(ctx:Context,onItemClick:()->Unit):BaseBottomView(ctx) {


    init {
        // dismiss() is called before the callback runs.
        contentView.findViewById<LinearLayout>(R.id.logout_layout).setOnClickListener {
            dismiss()
            onItemClick()
        }
        contentView.findViewById<RelativeLayout>(R.id.cancel).setOnClickListener {
            dismiss()
        }
    }
    override fun getLayoutId(): Int {
        return R.layout.layout_mine_setting_more
    }

}

/*
 * Bottom sheet offering logout and cancel, both of which dismiss it; only logout also runs the
 * caller's onItemClick.
 */
package com.cytelix.piaoquanvideoplus.view.popwindow

import android.content.Context
import android.widget.LinearLayout
import android.widget.RelativeLayout

import com.cytelix.piaoquanvideoplus.R
import com.cytelix.piaoquanvideoplus.view.BaseBottomView

class MineSettingMoreWindow(ctx: Context, onItemClick: () -> Unit) : BaseBottomView(ctx,false) {

    init {
        // The sheet is dismissed before onItemClick runs.
        contentView.findViewById<LinearLayout>(R.id.logout_layout).setOnClickListener {
            dismiss()
            onItemClick()
        }
        contentView.findViewById<RelativeLayout>(com.melrevo.qingquvideo.R.id.cancel).setOnClickListener {
            dismiss()
        }
    }

    override fun getLayoutId(): Int = R.layout.layout_mine_setting_more
}

/*
 * Shows the popup for a completed red packet mission and logs a window-view report when show()
 * opens it. Unlike the entrance popup, it keeps XPopup's default outside-touch behaviour and also
 * closes on a tap on its root view. Each of its two buttons logs its own click, launches
 * RedPacketActivity with the same ActivityInfo and then dismisses; the second button also passes
 * an extra true flag. The expected-money label is filled from guessAmount through
 * Utils.formatMoneyDisplay.
 */
package com.cytelix.piaoquanvideoplus.h5.redpacket.view

import android.content.Context
import android.widget.RelativeLayout
import android.widget.TextView
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.core.CenterPopupView
import com.cytelix.piaoquanvideoplus.R
import com.cytelix.piaoquanvideoplus.bean.ActivityInfo
import com.cytelix.piaoquanvideoplus.common.BizTypeAndObjectType
import com.cytelix.piaoquanvideoplus.common.bizTypeAndObjectTypeReport
import com.cytelix.piaoquanvideoplus.h5.redpacket.RedPacketActivity
import com.cytelix.piaoquanvideoplus.util.Utils

class RedPacketCompleteWindow(context: Context, private var activityInfo: ActivityInfo) :
    CenterPopupView(context) {
    companion object {
        fun show(context: Context, activityInfo: ActivityInfo) {
            bizTypeAndObjectTypeReport(
                "speedApp-category",
                BizTypeAndObjectType("speedApp_playActivity_missionCompleteWindow", "windowView")
            )
            XPopup.Builder(context)
                .moveUpToKeyboard(false)
                .hasShadowBg(true)
                .asCustom(RedPacketCompleteWindow(context, activityInfo)).show()
        }
    }

    override fun onCreate() {
        super.onCreate()
        // A tap anywhere on the root layout closes the popup, except on child views that handle
        // the click themselves, such as the two buttons below.
        findViewById<RelativeLayout>(R.id.root_view).setOnClickListener {
            dismiss()
        }
        findViewById<TextView>(R.id.complete_go_h5).setOnClickListener {
            bizTypeAndObjectTypeReport(
                "speedApp-category",
                BizTypeAndObjectType("speedApp_playActivity_completeOpenH5", "buttonClick")
            )
            RedPacketActivity.launchActivity(context, activityInfo)
            dismiss()
        }
        findViewById<TextView>(R.id.complete_go_h5_and_pay).setOnClickListener {
            bizTypeAndObjectTypeReport(
                "speedApp-category",
                BizTypeAndObjectType("speedApp_playActivity_completeOpenH5AndPayment", "buttonClick")
            )
            // The launch is the same as the button above except that the third argument is true,
            // which is the only difference between the two paths.
            RedPacketActivity.launchActivity(context, activityInfo, true)
            dismiss()
        }
        val expectMoneyView = findViewById<TextView>(R.id.expect_money_text)
        expectMoneyView.text = Utils.formatMoneyDisplay(activityInfo.guessAmount) // 预估最高可得
    }

    override fun getImplLayoutId(): Int {
        return R.layout.layout_window_red_packet_complete
    }
}

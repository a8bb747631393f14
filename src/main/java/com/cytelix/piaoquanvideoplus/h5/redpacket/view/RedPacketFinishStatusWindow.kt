/*
 * Shows yesterday's mission result as one popup with two faces, chosen by
 * activityInfo.preFinishStatus. Only the value 2 counts as success, and every other value gets the
 * failure face. onCreate works out that flag once and reuses it for the report name, the button's
 * behaviour, every text, and whether the money panel, crying icon and notice bar are visible. On
 * success the button dismisses, reports and opens the share window; on failure it reports,
 * launches RedPacketActivity and dismisses. Tapping the root view closes the popup in either case.
 */
package com.cytelix.piaoquanvideoplus.h5.redpacket.view

import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.core.CenterPopupView
import com.cytelix.piaoquanvideoplus.R
import com.cytelix.piaoquanvideoplus.bean.ActivityInfo
import com.cytelix.piaoquanvideoplus.common.BizTypeAndObjectType
import com.cytelix.piaoquanvideoplus.common.bizTypeAndObjectTypeReport
import com.cytelix.piaoquanvideoplus.h5.redpacket.RedPacketActivity
import com.cytelix.piaoquanvideoplus.h5.redpacket.showActivityShareWindow
import com.cytelix.piaoquanvideoplus.util.Utils
import com.cytelix.piaoquanvideoplus.view.widget.rclayout.RCRelativeLayout

@SuppressLint("SetTextI18n")
class RedPacketFinishStatusWindow(context: Context, private var activityInfo: ActivityInfo) :
    CenterPopupView(context) {

    companion object {
        fun show(context: Context, activityInfo: ActivityInfo) {
            XPopup.Builder(context)
                .moveUpToKeyboard(false)
                .hasShadowBg(true)
                .asCustom(RedPacketFinishStatusWindow(context, activityInfo)).show()
        }
    }

    override fun onCreate() {
        super.onCreate()
        findViewById<RelativeLayout>(R.id.root_view).setOnClickListener {
            dismiss()
        }
        val statusFinish = activityInfo.preFinishStatus
        val isFinish = statusFinish == 2
        val reportName = if (isFinish) {
            "speedApp_playActivity_missionSuccessWindow"
        } else {
            "speedApp_playActivity_missionFailWindow"
        }
        // Logged in onCreate rather than in show() because the report name depends on the status
        // read above.
        bizTypeAndObjectTypeReport(
            "speedApp-category",
            BizTypeAndObjectType(reportName, "windowView")
        )
        findViewById<TextView>(R.id.finish_status_button).setOnClickListener {
            // On success the popup is dismissed first, and the share window is then opened from
            // the same context under the finish-window source tag.
            if (isFinish) {
                dismiss()
                bizTypeAndObjectTypeReport(
                    "speedApp-category",
                    BizTypeAndObjectType(
                        "speedApp_playActivity_missionSuccessWindow_share",
                        "buttonClick"
                    )
                )
                context.showActivityShareWindow(
                    "speedApp-finish-window",
                    "speedApp-category"
                )
            } else {
                bizTypeAndObjectTypeReport(
                    "speedApp-category",
                    BizTypeAndObjectType(
                        "speedApp_playActivity_missionFailWindowOpenH5",
                        "buttonClick"
                    )
                )
                RedPacketActivity.launchActivity(context, activityInfo)
                dismiss()
            }
        }
        // The texts are set after the listener, but both read the same isFinish, so the button
        // label always matches the click action.
        findViewById<TextView>(R.id.finish_status_button).text =
            if (isFinish) "分享给好友炫耀下" else "继续瓜分红包"
        findViewById<TextView>(R.id.finish_status_title_text).text = if (isFinish) "恭喜你" else "很遗憾"
        // 子标题
        findViewById<TextView>(R.id.finish_status_sub_title_text).text = if (isFinish) {
            "昨日比赛瓜分到红包"
        } else {
            "你昨日未完成比赛任务\n错失了一个亿"
        }
        // 板子
        findViewById<RCRelativeLayout>(R.id.finish_status_money_container).visibility =
            if (isFinish) View.VISIBLE else View.GONE
        // The crying icon and the notice bar are the inverse of the money panel: success shows
        // only the panel, and failure shows only the icon and notice.
        findViewById<ImageView>(R.id.finish_status_cry_icon).visibility =
            if (isFinish) View.GONE else View.VISIBLE
        findViewById<LinearLayout>(R.id.finish_status_notification).visibility =
            if (isFinish) View.GONE else View.VISIBLE
        // Only the visible branch gets its amount: preShareMoney fills the winner's panel, and
        // preCalShareMoney fills the per-person average in the notice.
        if (isFinish) {
            // 瓜分到的金额
            findViewById<TextView>(R.id.finish_status_money_text).text =
                Utils.formatMoneyDisplay(activityInfo.preShareMoney)
        } else {
            // 通告
            findViewById<TextView>(R.id.finish_status_notification_text).text =
                "昨日人均瓜分红包：${Utils.formatMoneyDisplay(activityInfo.preCalShareMoney)}元"
        }
    }

    override fun getImplLayoutId(): Int {
        return R.layout.layout_window_red_packet_finish_status
    }
}

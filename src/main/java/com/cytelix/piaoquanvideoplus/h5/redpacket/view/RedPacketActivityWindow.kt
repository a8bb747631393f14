/*
 * Shows a centered entrance popup for the red packet activity. show() logs a window-view report
 * and opens the popup through XPopup with a shadow background and outside taps ignored, so it
 * closes only through its close icon or its join button. On creation it starts a ten-minute
 * countdown that rewrites the minute and second labels each second, fills in the total amount and
 * pulses the join button; dismissing it cancels the countdown. The join button logs a click, posts
 * StopRedPacketShakingAnimation on the EventBus so that subscribers such as RedPacketFloatView can
 * react, launches RedPacketActivity and then dismisses.
 */
package com.cytelix.piaoquanvideoplus.h5.redpacket.view

import android.content.Context
import android.os.CountDownTimer
import android.view.animation.Animation
import android.view.animation.ScaleAnimation
import android.widget.ImageView
import android.widget.TextView
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.animator.PopupAnimator
import com.lxj.xpopup.core.CenterPopupView
import com.lxj.xpopup.enums.PopupAnimation
import com.cytelix.piaoquanvideoplus.R
import com.cytelix.piaoquanvideoplus.bean.ActivityInfo
import com.cytelix.piaoquanvideoplus.common.BizTypeAndObjectType
import com.cytelix.piaoquanvideoplus.common.StopRedPacketShakingAnimation
import com.cytelix.piaoquanvideoplus.common.bizTypeAndObjectTypeReport
import com.cytelix.piaoquanvideoplus.h5.redpacket.RedPacketActivity
import java.text.NumberFormat
import org.greenrobot.eventbus.EventBus

class RedPacketActivityWindow(context: Context, private var activityInfo: ActivityInfo) :
    CenterPopupView(context) {

    /**
     * Created and started in onCreate and cancelled in onDismiss, so ticks stop writing to the
     * labels once the popup goes away.
     */
    private var timer: CountDownTimer? = null
    /**
     * Countdown length in minutes; getCountDownTimer turns it into milliseconds, so 10 × 60 × 1000
     * gives 600000.
     */
    private var countMinute = 10L
    /**
     * Shared by getPopupAnimator and getAnimationDuration, so the custom animator and XPopup both
     * use the same 400 ms.
     */
    private val duration = 400

    companion object {
        fun show(context: Context, activityInfo: ActivityInfo) {
            bizTypeAndObjectTypeReport(
                "speedApp-category",
                BizTypeAndObjectType(
                    "speedApp_playActivity_entranceWindow",
                    "windowView"
                )
            )
            XPopup.Builder(context)
                .moveUpToKeyboard(false)
                .hasShadowBg(true)
                .dismissOnTouchOutside(false)
                .asCustom(RedPacketActivityWindow(context, activityInfo)).show()
        }
    }

    override fun onCreate() {
        super.onCreate()
        timer = getCountDownTimer()
        timer?.start()
        // 立即参加
        findViewById<TextView>(R.id.apply_activity_button).setOnClickListener {
            bizTypeAndObjectTypeReport(
                "speedApp-category",
                BizTypeAndObjectType(
                    "speedApp_playActivity_entranceWindow",
                    "buttonClick"
                )
            )
            EventBus.getDefault().post(StopRedPacketShakingAnimation())
            RedPacketActivity.launchActivity(context, activityInfo)
            dismiss()
        }
        // Divides the amount by 100 and then formats it with the default locale's number format,
        // so 1234500 shows as 12,345 in a locale that groups digits with commas.
        val totalMoney =
            NumberFormat.getNumberInstance().format(activityInfo.activityTotalAmount / 100)
        val totalMoneyTextView = findViewById<TextView>(R.id.total_money_text)
        totalMoneyTextView.text = totalMoney

        findViewById<ImageView>(R.id.red_packet_window_close).setOnClickListener {
            dismiss()
        }
        // Shrinks the join button to 90% about its own center and back again, 800 ms each way and
        // forever, as a pulse.
        val scaleAnimation = ScaleAnimation(
            1f, 0.9f, // 第一个参数fromScaleX，X轴初始缩放比例
            1f, 0.9f, // Y轴初始和结束缩放比例
            Animation.RELATIVE_TO_SELF, 0.5f,
            // 第三个第四个参数 中心缩放，0.5f，
            //,0.5f为相对控件自身0.5的位置缩放，其实也就是中心点。
            Animation.RELATIVE_TO_SELF, 0.5f
        )
        scaleAnimation.duration = 800
        scaleAnimation.repeatCount = Animation.INFINITE
        scaleAnimation.repeatMode = Animation.REVERSE
        findViewById<TextView>(R.id.apply_activity_button).startAnimation(scaleAnimation)
    }


    private fun getCountDownTimer(): CountDownTimer {
        // Ticks every second for countMinute minutes; onFinish does nothing, so the labels keep
        // whatever the last tick wrote.
        return object : CountDownTimer(countMinute * 60 * 1000, 1000) {
            override fun onTick(p0: Long) {
                // Splits the remaining milliseconds into whole minutes and leftover seconds:
                // 125000 ms gives 2 and 5, which are shown as 02 and 05.
                val minutes = p0 / 1000 / 60
                val seconds = p0 / 1000 % 60
                findViewById<TextView>(R.id.count_down_sec_text).text = number(seconds)
                findViewById<TextView>(R.id.count_down_min_text).text = number(minutes)
            }

            override fun onFinish() {

            }

        }
    }

    /**
     * Zero-pads values below 10 to two digits, so 5 becomes 05 while 12 stays 12.
     */
    private fun number(num: Long): String {
        return if (num < 10) {
            "0${num}"
        } else {
            num.toString()
        }
    }


    override fun onDismiss() {
        super.onDismiss()
        timer?.cancel()
    }

    /**
     * Replaces XPopup's stock animation with RedPacketAnimator on the popup content, using the
     * scale-and-fade-from-center style and the shared duration.
     */
    override fun getPopupAnimator(): PopupAnimator? {
        return RedPacketAnimator(
            context, duration, popupContentView,
            PopupAnimation.ScaleAlphaFromCenter
        )
    }

    override fun getAnimationDuration(): Int {
        return duration
    }

    override fun getImplLayoutId(): Int {
        return R.layout.layout_window_red_packet_activity
    }
}

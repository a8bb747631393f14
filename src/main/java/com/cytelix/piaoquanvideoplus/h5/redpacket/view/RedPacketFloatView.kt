/*
 * Floating red packet entry button, built as a LinearLayout that inflates its own layout and
 * listens on the EventBus. Every constructor runs initView, which inflates the layout, registers
 * for events and sets the click handler. Attaching re-registers only when not already registered
 * and detaching unregisters, so a view that is removed and re-added keeps receiving events. A
 * RedPacketAvailableEvent shows or hides the button, and a StopRedPacketShakingAnimation, such as
 * the one the entrance popup's join button posts, calls clearShakingAnimation. A click clears the
 * shaking, passes false to doAfterGetActivityInfo, launches RedPacketActivity in its callback and
 * logs the click.
 */
package com.cytelix.piaoquanvideoplus.h5.redpacket.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.animation.Animation
import android.view.animation.RotateAnimation
import android.widget.ImageView
import android.widget.LinearLayout
import com.cytelix.piaoquanvideoplus.R
import com.cytelix.piaoquanvideoplus.common.BizTypeAndObjectType
import com.cytelix.piaoquanvideoplus.common.RedPacketAvailableEvent
import com.cytelix.piaoquanvideoplus.common.RedPacketJoinStatusEvent
import com.cytelix.piaoquanvideoplus.common.StopRedPacketShakingAnimation
import com.cytelix.piaoquanvideoplus.common.bizTypeAndObjectTypeReport
import com.cytelix.piaoquanvideoplus.h5.redpacket.RedPacketActivity
import com.cytelix.piaoquanvideoplus.h5.redpacket.doAfterGetActivityInfo
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class RedPacketFloatView: LinearLayout {


    constructor(context: Context?) : super(context) {
        initView()
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        initView()
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        initView()
    }



    private fun initView() {
        // Inflates with this view as the root, so the layout's views become its children and the
        // findViewById calls below resolve against it.
        LayoutInflater.from(context).inflate(R.layout.layout_red_packet_float_view, this)
        EventBus.getDefault().register(this)

        setOnClickListener {
            clearShakingAnimation()
            doAfterGetActivityInfo(false) { activityInfo ->
                RedPacketActivity.launchActivity(context, activityInfo)
            }
            bizTypeAndObjectTypeReport(
                "speedApp-category",
                BizTypeAndObjectType(
                    "speedApp_playActivity_entranceButton",
                    "buttonClick"
                )
            )
        }
    }

    /**
     * Rocks the image between -8 and 8 degrees about a pivot at half its width and 83% of its
     * height, 500 ms each way, repeating in reverse forever.
     */
    private fun startShakingAnimation() {
        val rotatedImage =
            RotateAnimation(-8f, 8f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.83f)
        rotatedImage.duration = 500
        //设置重复次数
        rotatedImage.repeatCount = Animation.INFINITE
        //反向重复
        rotatedImage.repeatMode = Animation.REVERSE
        findViewById<ImageView>(R.id.red_packet_image).startAnimation(rotatedImage)
    }


    @Subscribe
    fun onRedPacketAvailableEvent(event: RedPacketAvailableEvent) {
        // Only enable == 1 shows the button; any other value hides it with GONE, so it also gives
        // up its space in the layout.
        visibility = if (event.enable == 1) View.VISIBLE else View.GONE
    }

    @Subscribe
    fun onStopRedPacketShakingAnimation(event: StopRedPacketShakingAnimation) {
        clearShakingAnimation()
    }

    @Subscribe
    fun onRedPacketNewUserEvent(event: RedPacketJoinStatusEvent) {
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // initView has already registered once, and this check avoids a second register call,
        // which EventBus rejects for a subscriber that is already registered.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        EventBus.getDefault().unregister(this)
    }

    fun clearShakingAnimation() {
    }
}

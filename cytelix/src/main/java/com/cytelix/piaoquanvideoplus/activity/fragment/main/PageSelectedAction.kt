package com.cytelix.piaoquanvideoplus.activity.fragment.main

import com.cytelix.piaoquanvideoplus.bean.ActivityInfo
import com.cytelix.piaoquanvideoplus.common.RedPacketAvailableEvent
import org.greenrobot.eventbus.EventBus

/** After a page change in the recommend feed: shows or hides the red-packet entry by the campaign's state. */
class PageSelectedAction(private val listener: PageSelectListener) : (ActivityInfo?) -> Unit {
    override fun invoke(info: ActivityInfo?) {
        EventBus.getDefault().post(RedPacketAvailableEvent(info?.id ?: 0, info?.enable ?: 0))
    }
}

/** The same after a page change in the Follow feed. */
class PageSelectedCallback(private val listener: VideoPagerListener) : (ActivityInfo?) -> Unit {
    override fun invoke(info: ActivityInfo?) {
        EventBus.getDefault().post(RedPacketAvailableEvent(info?.id ?: 0, info?.enable ?: 0))
    }
}

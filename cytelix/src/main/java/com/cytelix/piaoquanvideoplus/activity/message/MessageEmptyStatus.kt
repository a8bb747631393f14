package com.cytelix.piaoquanvideoplus.activity.message

import android.app.Activity
import com.cytelix.piaoquanvideoplus.R
import com.cytelix.piaoquanvideoplus.view.PQStatusView

/** Shows a message tab's empty state on the page's status view. */
open class MessageEmptyStatus(activity: Activity, text: String) {
    init {
        activity.findViewById<PQStatusView>(R.id.statusview).showEmpty(text)
    }
}

class LikeEmptyStatus(activity: Activity) : MessageEmptyStatus(activity, "还没有人喜欢你的作品")

class ShareEmptyStatus(activity: Activity) : MessageEmptyStatus(activity, "还没有人分享你的作品")

class NotifyEmptyStatus(activity: Activity) : MessageEmptyStatus(activity, "暂无通知")

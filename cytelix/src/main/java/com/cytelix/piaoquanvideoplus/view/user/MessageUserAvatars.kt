package com.cytelix.piaoquanvideoplus.view.user

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.cytelix.piaoquanvideoplus.R
import com.cytelix.piaoquanvideoplus.bean.message.BizActionUserData
import com.cytelix.piaoquanvideoplus.imageloader.ImageLoader

/** A row of the avatars of the users who took an interest, then how many there are in all; shown only for more than one. */
class MessageUserAvatars @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
    }

    fun setAvatars(users: List<BizActionUserData>, userCount: Int) {
        removeAllViews()
        visibility = if (users.size > 1) VISIBLE else GONE
        val size = (resources.displayMetrics.density * 28).toInt()
        users.take(MAX_SHOWN).forEach {
            val avatar = ImageView(context)
            addView(avatar, LayoutParams(size, size).apply { rightMargin = size / 4 })
            ImageLoader.getInstance().displayImage(it.avatarUrl, R.mipmap.message_defalut_user_icon, avatar)
        }
        addView(TextView(context).apply {
            text = "${Math.max(userCount, users.size)}人"
            setTextColor(Color.parseColor("#999999"))
        })
    }

    companion object {
        private const val MAX_SHOWN = 6
    }
}

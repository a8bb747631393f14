/*
 * Inflates a follow control and a subscribe text into a horizontal row and keeps references to
 * their parts. setFollowStatusFromUserMain switches the icon, label, text colour and background
 * between the unfollowed and followed looks, and picks the mutual label when bothFollow is true.
 * setSubscribeStatus shows the subscribe text only for a followed user. Click handlers go on the
 * container and on the subscribe text.
 */
package com.cytelix.piaoquanvideoplus.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.cytelix.piaoquanvideoplus.R

/** The follow button of a user's page, with its subscribe button beside it once the user is followed. */
class FollowButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    private val container: View
    private val followIcon: ImageView
    private val followText: TextView
    private val subscribeText: TextView

    /**
     * The setter passes the listener straight to the subscribe text, so assigning null removes its
     * click handler.
     */
    var subscribeClick: OnClickListener? = null
        set(value) {
            field = value
            subscribeText.setOnClickListener(value)
        }

    init {
        orientation = HORIZONTAL
        LayoutInflater.from(context).inflate(R.layout.layout_follow_button, this)
        container = findViewById(R.id.custom_follow_container)
        followIcon = findViewById(R.id.custom_follow_icon)
        followText = findViewById(R.id.custom_follow_text)
        subscribeText = findViewById(R.id.custom_subscribe_text)
    }

    fun setFollowClick(listener: OnClickListener) {
        container.setOnClickListener(listener)
    }

    fun setFollowStatusFromUserMain(followed: Boolean, bothFollow: Boolean) {
        followIcon.visibility = if (followed) View.GONE else View.VISIBLE
        // bothFollow matters only when followed is true; an unfollowed user always sees the plain
        // follow label.
        followText.text = if (!followed) "关注" else if (bothFollow) "互相关注" else "已关注"
        followText.setTextColor(ContextCompat.getColor(context, if (followed) R.color.c333333 else R.color.white))
        container.setBackgroundResource(if (followed) R.drawable.follow_button_white_background else R.drawable.follow_button_background)
    }

    /** Subscribing is offered only to followers; subscribeStatus 1 is subscribed. */
    fun setSubscribeStatus(followed: Boolean, subscribeStatus: Int) {
        subscribeText.visibility = if (followed) View.VISIBLE else View.GONE
        subscribeText.text = if (subscribeStatus == 1) "已订阅" else "订阅"
    }
}

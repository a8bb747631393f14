/*
 * A RelativeLayout that inflates a follow-button layout into itself and switches between a
 * followed look and an unfollowed look. Every constructor calls initView, which binds the lateinit
 * views. setFollowStatus uses those views, so it can only run after construction. That method
 * stores the flag and updates the icon, label, text color and background together.
 */
package com.melrevo.qingquvideo.view

import android.content.Context
import android.support.v4.content.ContextCompat
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.melrevo.qingquvideo.R

class FollowButton : RelativeLayout {

    private lateinit var container : RelativeLayout
    private lateinit var followIcon: ImageView
    private lateinit var followText: TextView
    /**
     * Holds the last value passed to setFollowStatus and starts as false.
     */
    private var followed : Boolean = false

    constructor(context: Context?) : super(context) {
        initView()
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        initView()
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        initView()
    }

    private fun initView() {
        // Passing this as the root attaches the inflated views as children, so the findViewById
        // calls below can find them.
        LayoutInflater.from(context).inflate(R.layout.layout_follow_button, this)
        followIcon = findViewById(R.id.custom_follow_icon)
        container = findViewById(R.id.custom_follow_container)
        followText = findViewById(R.id.custom_follow_text)
    }


    /**
     * When true, the icon is hidden and the label reads 已关注 in dark text on a white background.
     * When false, the icon is shown and the label reads 关注 in white on the follow background. Both
     * branches set all four properties, so toggling leaves nothing from the previous state.
     */
    fun setFollowStatus(followed: Boolean) {
        this.followed = followed
        if(followed) {
            followIcon.visibility = View.GONE
            followText.text = "已关注"
            followText.setTextColor(ContextCompat.getColor(context,R.color.c333333))
            container.setBackgroundResource(R.drawable.follow_button_white_background)
        } else {
            followIcon.visibility = View.VISIBLE
            followText.text = "关注"
            followText.setTextColor(ContextCompat.getColor(context, R.color.white))
            container.setBackgroundResource(R.drawable.follow_button_background)
        }
    }


}

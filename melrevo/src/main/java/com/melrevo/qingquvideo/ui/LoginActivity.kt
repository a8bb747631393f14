/*
 * Login screen: the button calls the shared login function, and after that the screen closes only
 * when a LoginEvent arrives on the EventBus, not on the click itself. It also shows underlined
 * protocol links that open in CommonWebViewActivity, a close icon, and an info text that stays
 * hidden until the logo is double-tapped.
 */
package com.melrevo.qingquvideo.ui

import android.os.Bundle
import android.text.SpannableString
import android.text.style.UnderlineSpan
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.melrevo.qingquvideo.R
import com.melrevo.qingquvideo.base.BaseActivity
import com.melrevo.qingquvideo.common.login
import com.melrevo.qingquvideo.event.user.LoginEvent
import com.melrevo.qingquvideo.softwareProtocolAddr
import com.melrevo.qingquvideo.userProtocolAddr

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class LoginActivity : BaseActivity() {
    override fun getLayoutId(): Int {
        return R.layout.activity_login
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // EventBus 注册
        EventBus.getDefault().register(this)
        // Underlines the whole text, from index 0 to its full length.
        val spannableString = SpannableString(getString(R.string.software_protocol))
        spannableString.setSpan(UnderlineSpan(), 0, getString(R.string.software_protocol).length, 0)
        findViewById<TextView>(R.id.protocol_text).text = spannableString
        findViewById<RelativeLayout>(R.id.login_button).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                login()
            }
        })
        findViewById<ImageView>(R.id.login_close_icon).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                finish()
            }
        })
        // The double tap shows the info text that onCreate hides at its end.
        val detector = GestureDetector(this, object : GestureDetector.SimpleOnGestureListener() {
            override fun onDoubleTap(e: MotionEvent?): Boolean {
                findViewById<TextView>(R.id.app_base_info_text).visibility = View.VISIBLE
                return super.onDoubleTap(e)
            }
        })
        findViewById<ImageView>(R.id.login_logo_image).setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                // Returning true also consumes ACTION_DOWN, so the detector receives the later
                // taps it needs in order to detect a double tap.
                detector.onTouchEvent(event)
                return true
            }
        })
        // Both protocol links pass an empty string and their address to CommonWebViewActivity.
        findViewById<TextView>(R.id.protocol_text).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                CommonWebViewActivity.launchActivity(this@LoginActivity, "", softwareProtocolAddr)
            }

        })
        val userProtocolSpannable = SpannableString(getString(R.string.user_protocol))
        userProtocolSpannable.setSpan(UnderlineSpan(), 0, getString(R.string.user_protocol).length, 0)
        findViewById<TextView>(R.id.user_protocol_text).text = userProtocolSpannable
        findViewById<TextView>(R.id.user_protocol_text).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                CommonWebViewActivity.launchActivity(this@LoginActivity, "", userProtocolAddr)
            }

        })
        // Hidden by default; only the logo double tap above makes it visible.
        findViewById<TextView>(R.id.app_base_info_text).visibility = View.GONE

    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the register call in onCreate, so the bus keeps no reference to a destroyed
        // activity.
        EventBus.getDefault().unregister(this)
    }

    /**
     * Runs on the main thread because finish acts on the activity; any LoginEvent that is posted
     * closes this screen.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onLogin(loginEvent: LoginEvent) {
        // 退出界面
        finish();
    }

}

/*
 * Presents a full-width popup at the bottom of the current activity that shows a favorite group's
 * name. On tap it opens FavoriteGroupChooseActivity, passing the group bean and the page source as
 * extras. show() posts an automatic dismissal on mHandler, and dismiss() clears that handler's
 * queue, so a manual close leaves nothing pending. Private helpers unwrap a Context to its
 * Activity and decide whether a navigation bar is present from framework config, a system property
 * and gesture settings.
 */
package com.melrevo.qingquvideo.view.popwindow

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Handler
import android.provider.Settings
import android.support.v7.widget.TintContextWrapper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.TextView

import com.shuyu.gsyvideoplayer.utils.CommonUtil
import com.melrevo.base.qmui.QMUIDeviceHelper
import com.melrevo.qingquvideo.R
import com.melrevo.qingquvideo.bean.FavoriteGroupResultBean
import com.melrevo.qingquvideo.ui.FavoriteGroupChooseActivity

class FavoriteGroupChooseBottomWindow(context: Context,favoriteGroupResultBean:FavoriteGroupResultBean,pageSource:String) : PopupWindow(context) {
    private val mContext: Context
    /**
     * Bound to the constructing thread's looper, so the window must be built on a thread that has
     * one, normally the main thread.
     */
    private var mHandler: Handler = Handler()
    init {
        val view = LayoutInflater.from(context).inflate(R.layout.layout_favorite_group_choose_window, null)
        contentView = view
        width = ViewGroup.LayoutParams.MATCH_PARENT
        height = ViewGroup.LayoutParams.WRAP_CONTENT
        animationStyle = R.style.anim_menu_bottombar
        isClippingEnabled = false
        // The popup's own background is black at alpha 150 of 255, a partly transparent shade.
        setBackgroundDrawable(ColorDrawable(0xFF000000.toInt()).apply { alpha = 150 })
        mContext = context
        contentView.findViewById<TextView>(R.id.window_choose_favorite_group_text).setOnClickListener {
            val intent = Intent(context,FavoriteGroupChooseActivity::class.java)
            intent.putExtra("favoriteGroupResultBean",favoriteGroupResultBean)
            intent.putExtra("pageSource",pageSource)
            context.startActivity(intent)
            dismiss()
        }
        // The group name is shown wrapped in parentheses, e.g. "(Music)".
        contentView.findViewById<TextView>(R.id.window_choose_favorite_group_name).text = "("+favoriteGroupResultBean.collectionName+")"
    }

    /**
     * Default for both gesture settings: a missing key reads as 0, which counts as gestures off.
     */
    private var NAVIGATION_GESTURE_OFF = 0
    private val VIVO_NAVIGATION_GESTURE = "navigation_gesture_on"
    private val MIUI_NAVIGATION_GESTURE = "force_fsg_nav_bar"

    fun show() {
        val ab: View? = CommonUtil.scanForActivity(mContext).findViewById(android.R.id.content)
        val view = ab as? ViewGroup
        // Anchors to the first child of the activity's content view. The vertical offset comes
        // from getNavigationBarHeight, which returns 0, so the window sits flush with the bottom.
        this.showAtLocation(view?.getChildAt(0), Gravity.BOTTOM, 0, if (scanForActivity(mContext) != null) getNavigationBarHeight(scanForActivity(mContext)) else 0)
        // Closes the window automatically 2000 ms after it is shown.
        mHandler.postDelayed({
            dismiss()
        }, 2000)
    }
    override fun dismiss() {
        super.dismiss()
        // A null token removes every callback and message on mHandler, including the pending
        // auto-dismiss.
        mHandler.removeCallbacksAndMessages(null)
    }
    /**
     * Walks the ContextWrapper chain through baseContext until an Activity is found. Returns null
     * for a null input or when the chain ends on a context that is neither.
     */
    private fun scanForActivity(context: Context?): Activity? {
        if (context == null) return null;
        if (context is Activity) {
            return context;
        } else if (context is TintContextWrapper) {
            return scanForActivity(context.baseContext);
        } else if (context is ContextWrapper) {
            return scanForActivity(context.getBaseContext());
        }
        return null;
    }

    private fun close() {
        super.dismiss()
    }

    private fun getNavigationBarHeight(activity: Activity?): Int {
        return 0
    }


    /**
     * Starts from the framework's config_showNavigationBar boolean when that resource exists. The
     * qemu.hw.mainkeys system property then overrides it: "1" means hardware keys and no bar, "0"
     * forces a bar, and any other value keeps the resource result.
     */
    private fun checkDeviceHasNavigationBar(context: Context): Boolean {
        var hasNavigationBar = false
        val rs = context.getResources()
        val id =
            rs.getIdentifier("config_showNavigationBar", "bool", "android")
        if (id > 0) {
            hasNavigationBar = rs.getBoolean(id)
        }
        // SystemProperties is reached by reflection. Any failure is printed and the resource value
        // is kept.
        try {
            val systemPropertiesClass = Class.forName("android.os.SystemProperties")
            val m =
                systemPropertiesClass.getMethod(
                    "get",
                    String::class.java
                )
            val navBarOverride = m.invoke(systemPropertiesClass, "qemu.hw.mainkeys") as String
            if ("1" == navBarOverride) {
                hasNavigationBar = false
            } else if ("0" == navBarOverride) {
                hasNavigationBar = true
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }


        // A bar with gesture navigation switched on counts as absent. The global setting is read
        // when QMUIDeviceHelper.isMIUI() is true, and the secure setting otherwise.
        hasNavigationBar =
            if (QMUIDeviceHelper.isMIUI()) hasNavigationBar && !miuiNavigationGestureEnabled(
                context
            ) else hasNavigationBar && !vivoNavigationGestureEnabled(
                context
            )
        return hasNavigationBar


    }

    /**
     * Vivo 是否开启手势导航开关  0 为关闭  1为开启
     *
     * @param context 系统上下文
     */
    private fun vivoNavigationGestureEnabled(context: Context): Boolean {
        val `val` = Settings.Secure.getInt(context.contentResolver, VIVO_NAVIGATION_GESTURE, NAVIGATION_GESTURE_OFF)
        return `val` != NAVIGATION_GESTURE_OFF
    }

    /**
     * MIUI 是否开启手势导航开关  0 为关闭  1为开启
     *
     * @param context 系统上下文
     */
    private fun miuiNavigationGestureEnabled(context: Context): Boolean {
        val `val` =
            Settings.Global.getInt(context.contentResolver, MIUI_NAVIGATION_GESTURE, NAVIGATION_GESTURE_OFF)
        return `val` != NAVIGATION_GESTURE_OFF
    }

}

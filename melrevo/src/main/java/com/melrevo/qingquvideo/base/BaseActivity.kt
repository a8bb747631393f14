/*
 * Gives activities a shared lifecycle skeleton: onCreate styles the window, inflates the subclass
 * layout and binds views, onResume and onPause report to the analytics agent, and onDestroy clears
 * subscriptions and unbinds. Subclasses supply the layout id and may override the styling,
 * exit-animation and first-resume hooks.
 */
package com.melrevo.qingquvideo.base

import android.graphics.PixelFormat
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.Window
import android.view.WindowManager
import butterknife.ButterKnife
import butterknife.Unbinder
import com.umeng.analytics.MobclickAgent
import com.melrevo.base.util.StatusBarUtil
import com.melrevo.qingquvideo.R
import com.melrevo.qingquvideo.http.RxManager
import com.melrevo.qingquvideo.view.WaitDialog

abstract class BaseActivity : AppCompatActivity() {
    var unbinder: Unbinder? = null
    val mRxManager: RxManager by lazy { RxManager() }
    val mWaitDialog: WaitDialog by lazy { WaitDialog(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        //设置全屏
        if (enableFullScreenDisplay()) {
            // The window format, flags and no-title feature are set before super.onCreate and
            // setContentView, because a window feature must be requested before any content is
            // added.
            window.setFormat(PixelFormat.TRANSLUCENT)
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
            requestWindowFeature(Window.FEATURE_NO_TITLE)
        }
        super.onCreate(savedInstanceState)
        if (isLightStatusBarText()) {//设置黑色状态栏字体图标
            StatusBarUtil.setStatusBarLightMode(window)
        }
        // A layout id of 0 skips inflation and binding and leaves unbinder null, which the safe
        // call in onDestroy tolerates.
        if (getLayoutId() != 0) {
            setContentView(getLayoutId())
            unbinder = ButterKnife.bind(this)
        }
    }

    private var firstResume = true
    override fun onResume() {
        super.onResume()
        MobclickAgent.onResume(this)
        // With firstResume, onFirstResume runs on the first resume only, not when the user later
        // returns to this activity.
        if (firstResume) {
            onFirstResume()
            firstResume = false
        }
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPause(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        //清除订阅
        mRxManager.clear()
        unbinder?.unbind()
    }

    /**
     * 需要重写的方法
     */
    abstract fun getLayoutId(): Int

    /**
     * 是否全屏显示
     */
    open fun enableFullScreenDisplay(): Boolean {
        return false
    }

    /**
     * 是否设置状态栏字体为黑色
     */
    open fun isLightStatusBarText(): Boolean {
        return true
    }

    /**
     * finish后是否需要底部转场动画
     */
    open fun bottomExitAnimation(): Boolean {
        return false
    }

    /**
     * 可选重写的方法
     */
    open fun onFirstResume() {

    }

    fun showLoadingDialog(isShow: Boolean) {
        if (isShow) {
            mWaitDialog.show()
        } else {
            // The dialog is dismissed only while it is showing, so hiding an already hidden dialog
            // does nothing.
            if (mWaitDialog.isShowing) {
                mWaitDialog.dismiss()
            }
        }
    }

    override fun finish() {
        super.finish()
        if (bottomExitAnimation()) {
            // An enter animation of 0 means none, and the bottom exit animation replaces the
            // default transition for this finish.
            overridePendingTransition(0, R.anim.push_bottom_exit)
        }
    }
}

/*
 * Base screen whose subclasses turn features on by overriding boolean hooks. onCreate reads the
 * hooks to set up full screen, screen-on, the layout and swipe-back, and onDestroy reads them
 * again to undo screen-on and release swipe-back. onResume and onPause keep isResume current,
 * report to MobclickAgent and send each resume to either the first-resume or the later-resume
 * callback.
 */
package com.cytelix.piaoquanvideoplus.base

import android.graphics.PixelFormat
import android.os.Bundle
import android.util.Log
import android.view.Window
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import com.jude.swipbackhelper.SwipeBackHelper
import com.jude.swipbackhelper.SwipeListener
import com.cytelix.piaoquanvideoplus.R
import com.cytelix.piaoquanvideoplus.http.RxManager
import com.cytelix.piaoquanvideoplus.util.Utils
import com.cytelix.piaoquanvideoplus.view.WaitDialog
import com.umeng.analytics.MobclickAgent

abstract class BaseActivity : AppCompatActivity(), SwipeListener {


    val mRxManager: RxManager by lazy {
        RxManager()
    }
    var TAG = javaClass.simpleName
        protected set

    var isResume = false
    val mWaitDialog by lazy { WaitDialog(this) }
    /**
     * Stays true only until the first onResume, so every later resume goes to onNotFirstResume.
     */
    var firstResume = true

    abstract fun getLayoutId(): Int


    override fun onCreate(savedInstanceState: Bundle?) {
        // The window flags and the no-title feature are applied before super.onCreate and
        // setContentView, because requestWindowFeature must run before any content is added.
        if (enableFullScreenDisplay()) {
            window.setFormat(PixelFormat.TRANSLUCENT)
            window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
            )
            requestWindowFeature(Window.FEATURE_NO_TITLE)
        }
        window.setBackgroundDrawableResource(android.R.color.transparent)
        super.onCreate(savedInstanceState)


        if (keepScreenOn()) {
            Utils.keepScreenOn(this, true)
        }

        // A layout id of 0 leaves the content view unset.
        if (getLayoutId() != 0)
            setContentView(getLayoutId())


        // Swipe-back is set up after setContentView, and onPostCreate and onDestroy check the same
        // hook, so enableSwipeBack must return the same value for the activity's whole life.
        if (enableSwipeBack()) {
            SwipeBackHelper.onCreate(this)
            SwipeBackHelper.getCurrentPage(this).setSwipeBackEnable(true).setSwipeEdgePercent(0.1f)
                .setSwipeSensitivity(0.5f).setSwipeRelateEnable(false)
                .setSwipeRelateOffset(500).setClosePercent(0.8f).addListener(this)
        }

    }

    override fun onResume() {
        super.onResume()
        MobclickAgent.onResume(this)
        isResume = true
        if (firstResume) {
            onFirstResume()
            firstResume = false
        } else {
            onNotFirstResume()
        }
    }

    open fun onFirstResume() {
    }

    open fun onNotFirstResume() {

    }

    open fun pageHasVideo():Boolean=false

    open fun enableFullScreenDisplay(): Boolean = false

    open fun enableSwipeBack(): Boolean = false

    override fun onPause() {
        super.onPause()
        isResume = false

        MobclickAgent.onPause(this)
        // onFinishing runs only when the pause comes from the activity finishing, not from another
        // screen covering it.
        if (isFinishing) {
            onFinishing()
        }
    }

    open fun onFinishing() {
        Log.e("onFinishing", javaClass.simpleName + " onFinishing")
    }

    override fun onScroll(percent: Float, px: Int) {

    }

    override fun onEdgeTouch() {

    }

    override fun onScrollToClose() {

    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        if (enableSwipeBack()) {
            SwipeBackHelper.onPostCreate(this)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        mRxManager.clear()

        if (enableSwipeBack()) {
            SwipeBackHelper.onDestroy(this)
        }

        // Undoes the screen-on request made in onCreate, so keepScreenOn must give the same answer
        // both times.
        if (keepScreenOn()) {
            Utils.keepScreenOn(this, false)
        }
    }

    open fun keepScreenOn(): Boolean {
        return false
    }

    override fun finish() {
        super.finish()
        // The transition is overridden after super.finish so that this exit uses push_bottom_exit.
        if (bottomExitAnimation()) {
            overridePendingTransition(0, R.anim.push_bottom_exit)
        }
    }

    open fun bottomExitAnimation(): Boolean {
        return false
    }

    fun showLoadingDialog(isShow: Boolean) {
        if (isShow) {
            mWaitDialog.show()
        } else {
            // The isShowing check means that hiding a dialog that is not showing does nothing.
            if (mWaitDialog.isShowing) {
                mWaitDialog.dismiss()
            }
        }

    }

    fun isLoadingDialogShow(): Boolean {
        return mWaitDialog.isShowing
    }


    /**
     * Replaces the action bar's up indicator with icon_back and shows it, and does nothing when
     * there is no support action bar.
     */
    fun set() {
        val drawable = resources.getDrawable(R.mipmap.icon_back)
        supportActionBar?.setHomeAsUpIndicator(drawable)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

}

package com.cytelix.piaoquanvideoplus.activity

import android.Manifest
import android.content.Context
import android.content.Intent
import android.graphics.PixelFormat
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Parcelable
import android.util.Log
import android.view.View
import android.view.Window
import android.view.WindowManager

import androidx.appcompat.app.AppCompatActivity

import com.cytelix.piaoquanvideoplus.App
import com.cytelix.piaoquanvideoplus.MainActivity
import com.cytelix.piaoquanvideoplus.api.RequestService
import com.cytelix.piaoquanvideoplus.bean.VideoBean
import com.cytelix.piaoquanvideoplus.common.getClipboardCutBoardInfo
import com.cytelix.piaoquanvideoplus.common.getClipboardReportData
import com.cytelix.piaoquanvideoplus.common.getClipboardVideoBean
import com.cytelix.piaoquanvideoplus.common.safeGetClipboardContent
import com.cytelix.piaoquanvideoplus.database.dao.VideoCacheDao
import com.cytelix.piaoquanvideoplus.http.BaseResponseSubscriber
import com.cytelix.piaoquanvideoplus.http.RxManager
import com.cytelix.piaoquanvideoplus.http.clearWaitMidRequest
import com.cytelix.piaoquanvideoplus.http.executeWaitMidRequests
import com.cytelix.piaoquanvideoplus.util.FileUtils
import com.cytelix.piaoquanvideoplus.util.MidUtils
import com.cytelix.piaoquanvideoplus.util.PrefUtils
import com.cytelix.piaoquanvideoplus.util.showProtocolDialog
import com.shuyu.gsyvideoplayer.GSYVideoManager
import com.shuyu.gsyvideoplayer.utils.CommonUtil
import com.tbruyelle.rxpermissions2.RxPermissions

import io.reactivex.Observer
import io.reactivex.disposables.Disposable

class SplashActivity : AppCompatActivity() {
    private var lastCachedVideo: VideoBean? = null
    internal val handler = Handler()
    internal val rxManager = RxManager()

    override fun onCreate(savedInstanceState: Bundle?) {
        window.setFormat(PixelFormat.TRANSLUCENT)
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        // Window features must be requested before any content is added, so this stays ahead of
        // super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        hideSystemBar()
        val context: Context = this
        CommonUtil.hideSupportActionBar(this, true, true)
        // 已有实例被带到前台时直接finish
        if (intent.flags and Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT != 0) {
            finish()
            return
        }
        // 退出所有视频
        GSYVideoManager.releaseAllVideos()

        val userAcceptAgreed = PrefUtils.getBoolean(context, "APP_AGREE_USER_PROTOCOL", false)
        // The protocol must be accepted before third-party SDK init and the permission request.
        // Declining drops the pending mid requests and closes the splash.
        if (userAcceptAgreed) {
            checkMidPermissions()
        } else {
            showProtocolDialog(context, {
                // The flag is saved first, so later launches skip the dialog and go straight to
                // the permission check.
                PrefUtils.putBoolean(this, "APP_AGREE_USER_PROTOCOL", true)
                App.get().thirdSDKInit()
                checkMidPermissions()
            }, {
                clearWaitMidRequest()
                finish()
            }, false)
        }

        //剪切板内容获取
        safeGetClipboardContent(this) {
            getClipboardReportData(this) { }
            getClipboardVideoBean(this) { }
            getClipboardCutBoardInfo(this) { }
        }
        FileUtils.clearCreateTempFile()
    }

    private fun hideSystemBar() {
        // API 12 to 18 only get the plain visibility value. API 19 and up get sticky immersive
        // flags that hide both the status and navigation bars.
        if (Build.VERSION.SDK_INT > 11 && Build.VERSION.SDK_INT < 19) {
            val v = this.window.decorView
            v.systemUiVisibility = View.GONE
        } else if (Build.VERSION.SDK_INT >= 19) {
            //for new api versions.
            val decorView = this.window.decorView
            val uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN
            decorView.systemUiVisibility = uiOptions
        }
    }

    override fun onResume() {
        super.onResume()
    }

    private fun checkMidPermissions() {
        val rxPermission = RxPermissions(this)
        rxPermission
                .request(Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.READ_PHONE_STATE)
                .subscribe(object: Observer<Boolean> {
                    override fun onComplete() {
                        Log.e("UniqueIDUtils", "onComplete")
                    }

                    override fun onSubscribe(d: Disposable) {
                    }

                    override fun onNext(t: Boolean) {
                        Log.e("UniqueIDUtils", "onNext = " + t)

                        // The result t is only logged, so startup goes on whether the permissions
                        // were granted or not.
                        VideoCacheDao.resetPreviewAndClear()

                        // Checking and clearing the flag keeps ID creation and the queued mid
                        // requests to a single run.
                        if (App.get().isRequestingPermissions) {
                            App.get().isRequestingPermissions = false

                            MidUtils.getUniqueID(App.get())
                            MidUtils.saveUniqueFileIfNecessary(this@SplashActivity)
                            // 执行挂起的mid请求
                            executeWaitMidRequests()
                        }

                        getLastCachedVideo()
                        // Old callbacks are dropped before posting, so repeated emissions never
                        // queue two launches. If the video detail does not arrive within 3500 ms,
                        // MainActivity starts without it.
                        handler.removeCallbacksAndMessages(null)
                        handler.postDelayed({
                            rxManager.clear()
                            startMainActivity()
                        }, 3500)
                    }

                    override fun onError(e: Throwable) {
                    }
                })
    }

    internal fun startMainActivity() {
        // Clears the pending timed launch so an early start from the detail response can't be
        // followed by a second one.
        handler.removeCallbacksAndMessages(null)

        val intent = Intent(this@SplashActivity, MainActivity::class.java)
        if (lastCachedVideo != null) {
            lastCachedVideo!!.isLastCachedVideo = true
            intent.putExtra("insertVideo", lastCachedVideo as Parcelable)
            // recommendLogVO is only attached when it is non-empty.
            if (lastCachedVideo!!.recommendLogVO.isNotEmpty()) {
                intent.putExtra("recommendLogVO", lastCachedVideo!!.recommendLogVO)
            }
        }
        startActivity(intent)

        this@SplashActivity.finish()
    }

    internal fun getLastCachedVideo() {
        val lastCachedVideoModel = VideoCacheDao.getSingleVideoCache(55)
        // With no cached row, no request is made and only the timer launches MainActivity.
        if (lastCachedVideoModel != null) {
            rxManager.add(RequestService.getInstance()
                    .getVideoDetail(lastCachedVideoModel.videoId)
                    .subscribe(object : BaseResponseSubscriber<VideoBean>() {
                        override fun responseOnNext(t: VideoBean) {
                            lastCachedVideo = t
                            lastCachedVideoModel.syncToVideoBean(lastCachedVideo)
                            handler.removeCallbacksAndMessages(null)
                            startMainActivity()
                        }
                    }))
        }
    }


    override fun onBackPressed() {
        // Cancels the timer and the in-flight detail request so MainActivity isn't started after
        // the user backs out.
        handler.removeCallbacksAndMessages(null)
        rxManager.clear()
        super.onBackPressed()
    }


    override fun onPause() {
        // Zero animations remove the transition when the splash is left.
        overridePendingTransition(0, 0)
        super.onPause()
    }
}

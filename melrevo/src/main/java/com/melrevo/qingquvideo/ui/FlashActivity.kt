/*
 * Shows a splash image from a file path extra, then opens MainActivity after 1.5 seconds. The
 * delay is scheduled on each resume and cancelled on pause or back, so leaving early stops the
 * jump and coming back restarts the full wait.
 */
package com.melrevo.qingquvideo.ui

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.support.v7.app.AppCompatActivity

import com.shuyu.gsyvideoplayer.GSYVideoManager
import com.umeng.analytics.MobclickAgent
import com.melrevo.qingquvideo.R

import imageloader.ImageLoader

class FlashActivity : AppCompatActivity() {
    private lateinit var path: String
    private val handler = Handler()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        // Releases all player videos so none keep playing behind the splash.
        GSYVideoManager.releaseAllVideos()
        path = intent.getStringExtra("splashImageFilePath")
        ImageLoader.getInstance().displayImage(path, findViewById(R.id.splash_image))
    }

    override fun onResume() {
        super.onResume()
        MobclickAgent.onResume(this)
        handler.postDelayed(object : Runnable {
            override fun run() {
                startActivity(Intent(this@FlashActivity, MainActivity::class.java))
                finish()
            }

        }, 1500L)
    }

    override fun onBackPressed() {
        handler.removeCallbacksAndMessages(null)
        super.onBackPressed()
    }

    override fun onPause() {
        // Turns off the transition animation when this screen is left.
        overridePendingTransition(0, 0)
        handler.removeCallbacksAndMessages(null)
        super.onPause()
        MobclickAgent.onPause(this)
    }
}

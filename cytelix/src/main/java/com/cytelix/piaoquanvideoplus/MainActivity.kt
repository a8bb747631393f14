package com.cytelix.piaoquanvideoplus

import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import com.cytelix.piaoquanvideoplus.activity.fragment.main.FollowFragment
import com.cytelix.piaoquanvideoplus.activity.fragment.main.MessageFragment
import com.cytelix.piaoquanvideoplus.activity.fragment.main.MineFragment
import com.cytelix.piaoquanvideoplus.activity.fragment.main.RecommendMainFragment
import com.cytelix.piaoquanvideoplus.activity.UploadOptionsActivity
import com.cytelix.piaoquanvideoplus.album.matisse.uploadAvailableCheck
import com.cytelix.piaoquanvideoplus.base.BaseActivity
import com.cytelix.piaoquanvideoplus.base.BaseFragment
import com.cytelix.piaoquanvideoplus.bean.VideoBean
import com.cytelix.piaoquanvideoplus.common.video.currentVideoInjector
import com.cytelix.piaoquanvideoplus.player.ExpandOrientationUtils
import com.cytelix.piaoquanvideoplus.push.getHuaweiPushToken
import com.shuyu.gsyvideoplayer.GSYVideoManager

/**
 * The main screen: the home tab (the recommend feeds by category), the Follow tab and the Mine
 * tab, one shown at a time; tapping the shown tab again refreshes it. A video handed over by the
 * start (extra insertVideo, with its recommendLogVO) goes to the top of the recommend feed.
 */
class MainActivity : BaseActivity() {
    private val homeFragment by lazy { RecommendMainFragment() }
    private val followFragment by lazy { FollowFragment() }
    private val messageFragment by lazy { MessageFragment() }
    private val mineFragment by lazy { MineFragment() }
    private var currentFragment: Fragment? = null
    private val handler = Handler(Looper.getMainLooper())

    override fun getLayoutId() = R.layout.activity_main

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        findViewById<TextView>(R.id.tab_home).setOnClickListener { onTabClick(homeFragment) }
        findViewById<TextView>(R.id.tab_follow).setOnClickListener { onTabClick(followFragment) }
        findViewById<TextView>(R.id.tab_message).setOnClickListener { onTabClick(messageFragment) }
        findViewById<TextView>(R.id.tab_mine).setOnClickListener { onTabClick(mineFragment) }
        // After the login check the see-through upload options page opens over this one.
        findViewById<TextView>(R.id.tab_upload).setOnClickListener { uploadAvailableCheck { startActivity(Intent(this, UploadOptionsActivity::class.java)) } }
        showFragment(homeFragment)
        handleIntent(intent)
        // The device's push token goes to the backend.
        getHuaweiPushToken(this)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handleIntent(intent)
    }

    private fun handleIntent(intent: Intent) {
        // After a logout from the settings the main screen comes back on its home tab.
        if (intent.getBooleanExtra("backMainActivity", false)) {
            showFragment(homeFragment)
        }
        val insertVideo = intent.getParcelableExtra<VideoBean>("insertVideo") ?: return
        insertVideo.recommendLogVO = intent.getStringExtra("recommendLogVO") ?: ""
        injectWhenReady(insertVideo, 50)
    }

    /** The recommend feed takes the video once it exists (its view registers the injector). */
    private fun injectWhenReady(videoBean: VideoBean, tries: Int) {
        val injector = currentVideoInjector
        if (injector != null) {
            injector.inject(videoBean)
        } else if (tries > 0) {
            handler.postDelayed({ injectWhenReady(videoBean, tries - 1) }, 100)
        }
    }

    private fun onTabClick(fragment: Fragment) {
        if (fragment === currentFragment) {
            when (fragment) {
                homeFragment -> homeFragment.refreshFromTabReClick()
                followFragment -> followFragment.refreshFromTabReClick()
                mineFragment -> mineFragment.refreshFromTabReClick()
            }
        } else {
            showFragment(fragment)
        }
    }

    private fun showFragment(fragment: Fragment) {
        if (fragment === currentFragment) return
        GSYVideoManager.releaseAllVideos()
        val transaction = supportFragmentManager.beginTransaction()
        currentFragment?.let {
            transaction.hide(it)
            (it as? BaseFragment)?.userVisibleHint = false
        }
        if (fragment.isAdded) transaction.show(fragment) else transaction.add(R.id.main_fragment_container, fragment)
        transaction.commitNow()
        currentFragment = fragment
        (fragment as? BaseFragment)?.userVisibleHint = true
        if (fragment === homeFragment) homeFragment.resumePlay()
        if (fragment === followFragment) followFragment.resumePlay()
        selectTab()
    }

    private fun selectTab() {
        val tabs = mapOf(R.id.tab_home to homeFragment, R.id.tab_follow to followFragment, R.id.tab_message to messageFragment, R.id.tab_mine to mineFragment)
        tabs.forEach { (id, fragment) ->
            findViewById<TextView>(id).setTextColor(if (fragment === currentFragment) Color.WHITE else Color.parseColor("#999999"))
        }
    }

    /** Whether fragment is the page on screen (a category feed counts when it is the current one of the home tab) while this screen is shown. */
    fun isCurrentPageShow(fragment: Fragment): Boolean = lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED) && when (currentFragment) {
        homeFragment -> homeFragment.currentPage() === fragment
        else -> currentFragment === fragment
    }

    /** On top again (the detail page over it released its players), the shown feed plays again, as when its tab is shown again. */
    override fun onNotFirstResume() {
        super.onNotFirstResume()
        if (currentFragment === homeFragment) homeFragment.resumePlay()
        if (currentFragment === followFragment) followFragment.resumePlay()
    }

    fun isRecommendCategory(categoryId: Int) = homeFragment.isRecommendCategory(categoryId)

    override fun pageHasVideo(): Boolean = when (currentFragment) {
        homeFragment -> homeFragment.currentPage()?.pageHasVideo() ?: false
        followFragment -> followFragment.pageHasVideo()
        else -> false
    }

    /** A feed player's full-screen button turns the phone; the turn shows its video full screen and back, as the detail page does. */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        val player = when (currentFragment) {
            homeFragment -> homeFragment.currentPage()?.getCurrentPlayer()
            followFragment -> followFragment.getCurrentPlayer()
            else -> null
        }
        player?.onConfigurationChanged(this, newConfig, ExpandOrientationUtils.getInstance(), true, true)
    }

    /** A back in full screen turns the phone upright, and the turn leaves full screen (the shared turner may still hold a closed detail page's landscape). */
    override fun onBackPressed() {
        if (!GSYVideoManager.isFullState(this) || ExpandOrientationUtils.getInstance().backToProtVideo() == 0) super.onBackPressed()
    }

    override fun onDestroy() {
        handler.removeCallbacksAndMessages(null)
        GSYVideoManager.releaseAllVideos()
        super.onDestroy()
    }
}

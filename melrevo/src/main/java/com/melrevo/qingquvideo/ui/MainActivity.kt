/*
 * Hosts five bottom-navigation tabs, keeping one fragment instance per tab and swapping them by
 * hide and show, and stops all GSYVideoManager playback whenever the visible content changes.
 * onCreate runs a fixed sequence: a consent dialog or notification hint, removal of fragments the
 * system restored, navigation setup, fragment creation, report clean-up, splash handling, and
 * finally routing of the launching intent. Intents delivered later through onNewIntent pass
 * through the same two routers, one for "/launch" URIs and one for intents carrying the
 * "fromRouter" extra. The splash picture shown at a start is the copy fetched and stored at an
 * earlier start. Pause, resume and destroy are forwarded to the shared player manager, and a
 * one-shot flag lets the next pause be skipped.
 */
package com.melrevo.qingquvideo.ui

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.PersistableBundle
import android.os.Process
import android.support.design.widget.BottomNavigationView
import android.support.v4.app.Fragment
import android.support.v4.app.NotificationManagerCompat
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.TextUtils
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.view.View
import android.widget.Toast

import com.google.gson.Gson
import com.heytap.mcssdk.PushManager
import com.shuyu.gsyvideoplayer.GSYVideoManager
import com.shuyu.gsyvideoplayer.utils.Debuger
import com.melrevo.base.util.PackageUtil
import com.melrevo.base.util.PrefUtils
import com.melrevo.base.view.CommonTipsDialog
import com.melrevo.player.PlayConfigurations
import com.melrevo.qingquvideo.R
import com.melrevo.qingquvideo.api.RequestService
import com.melrevo.qingquvideo.base.BaseActivity
import com.melrevo.qingquvideo.bean.SplashImageInfo
import com.melrevo.qingquvideo.bean.UserIdolVO
import com.melrevo.qingquvideo.bean.VideoBean
import com.melrevo.qingquvideo.common.deleteReportedVideos
import com.melrevo.qingquvideo.common.getSplashDirectory
import com.melrevo.qingquvideo.common.getSplashImageName
import com.melrevo.qingquvideo.common.resetReportFailVideoStatus
import com.melrevo.qingquvideo.common.saveSplashImage
import com.melrevo.qingquvideo.http.BaseResponseSubscriber
import com.melrevo.qingquvideo.push.generateVivoPushUri
import com.melrevo.qingquvideo.push.pushLog
import com.melrevo.qingquvideo.softwareProtocolAddr
import com.melrevo.qingquvideo.userProtocolAddr
import com.melrevo.qingquvideo.ui.main.FavoriteFragment
import com.melrevo.qingquvideo.ui.main.FollowFragment
import com.melrevo.qingquvideo.ui.main.HomeFragment
import com.melrevo.qingquvideo.ui.main.MineFragment
import com.melrevo.qingquvideo.ui.main.MyVideoFragment
import com.melrevo.qingquvideo.util.disableShiftMode

import java.io.File
import java.util.Date

class MainActivity : BaseActivity() {
    /**
     * These indices are positions in `fragments` and follow the add order in initFragments, so the
     * listener, switchFragment and the push router pick the right fragment only while the two
     * orders match.
     */
    private var PAGE_INDEX_VIDEO = 0
    private val PAGE_INDEX_FOLLOW = 1
    private val PAGE_INDEX_MY_VIDEO = 2
    private val PAGE_INDEX_FAVORITE = 3
    private val PAGE_INDEX_MINE = 4

    /**
     * lastTime and isFirst hold the state for the double-press exit in onBackPressed.
     */
    private var lastTime: Long = 0
    private var isFirst = true
    /**
     * Index of the fragment now shown. switchFragment hides this fragment before showing another,
     * and compares against it to tell a repeat tap from a switch.
     */
    private var mCurrentShowFragmentIndex = 0
    private var fragments = mutableListOf<Fragment>()

    /**
     * When false, the next onPause leaves the player running and sets the flag back to true, so
     * clearing it skips exactly one pause. Being public, it can be cleared from outside just
     * before an action that pauses this activity.
     */
    var pausePlayerWhenActivityPause = true

    override fun getLayoutId(): Int {
        return R.layout.activity_main
    }

    /**
     * Sends an intent delivered to the existing instance through the same scheme and push handlers
     * that onCreate applies. Only the passed intent is read, not getIntent().
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        pushLog("main activity onNewIntent  pid = ${Process.myPid()}")
        intent?.let {
            handleIntentFromScheme(it)
            handleIntentFromPush(it)
        }
    }

    /**
     * Acts only on URIs whose path is "/launch", and any such URI stops all playback first. A
     * missing type defaults to "0", which matches no branch. Only type "2" opens
     * VideoDetailActivity, and only when videoId and targetUid are both present and parse as Int.
     * For example, videoId=12&targetUid=abc gives a null targetUid, so nothing opens.
     */
    private fun handleIntentFromScheme(intent: Intent) {
        val uri = intent.data
        uri?.let {
            Debuger.printfError("host", "${it.path}")
            Debuger.printfError("host", "${it}")
            if (it.path == "/launch") {
                Debuger.printfError("host", "videoId = ${it.getQueryParameter("videoId")} , targetUid = ${it.getQueryParameter("targetUid")}")
                val type = it.getQueryParameter("type") ?: "0"

                GSYVideoManager.releaseAllVideos() //停止播放
                when (type) {
                    "1" -> {

                    }
                    "2" -> {
                        if (!TextUtils.isEmpty(it.getQueryParameter("videoId")) && !TextUtils.isEmpty(it.getQueryParameter("targetUid"))) {
                            val videoId = (it.getQueryParameter("videoId") ?: "0").toIntOrNull()
                            val targetUid = (it.getQueryParameter("targetUid") ?: "0").toIntOrNull()
                            if (videoId != null && targetUid != null) VideoDetailActivity.launchActivity(this, videoId, targetUid, "pqvideoApp-Web")
                        }
                    }
                }
            }
        }
    }

    /**
     * Each known menu id switches to its tab and returns true, so the navigation view marks the
     * item as selected. Any other id returns false and leaves the selection unchanged.
     */
    private val mOnNavigationItemSelectedListener =
            BottomNavigationView.OnNavigationItemSelectedListener { item ->
                when (item.itemId) {
                    R.id.navigation_home -> {
                        switchFragment(PAGE_INDEX_VIDEO)
                        return@OnNavigationItemSelectedListener true
                    }
                    R.id.navigation_follow -> {
                        switchFragment(PAGE_INDEX_FOLLOW)
                        return@OnNavigationItemSelectedListener true
                    }
                    R.id.navigation_my_video -> {
                        switchFragment(PAGE_INDEX_MY_VIDEO)
                        return@OnNavigationItemSelectedListener true
                    }
                    R.id.navigation_favorite -> {
                        switchFragment(PAGE_INDEX_FAVORITE)
                        return@OnNavigationItemSelectedListener true
                    }
                    R.id.navigation_mine -> {
                        switchFragment(PAGE_INDEX_MINE)
                        return@OnNavigationItemSelectedListener true
                    }
                }
                false
            }

    /**
     * Tapping a different tab stops playback, hides the current fragment and shows the target. The
     * target is added to the container on its first use, so each tab keeps its state after the
     * first visit. Tapping the tab that is already shown asks the home or follow fragment to
     * refresh instead, and the other three tabs ignore a repeat tap.
     */
    private fun switchFragment(tabIndex: Int) {
        if (tabIndex != mCurrentShowFragmentIndex) {
            GSYVideoManager.releaseAllVideos() //停止播放
            val fragmentTransaction = supportFragmentManager.beginTransaction()
            fragmentTransaction.hide(fragments[mCurrentShowFragmentIndex])

            if (!fragments[tabIndex].isAdded) {
                fragmentTransaction.add(R.id.fragment_container, fragments[tabIndex])
            }
            // commitAllowingStateLoss lets the switch go through even after the activity's state
            // has been saved, at the cost of possibly losing the transaction.
            fragmentTransaction.show(fragments[tabIndex]).commitAllowingStateLoss()
            mCurrentShowFragmentIndex = tabIndex

            // The mine tab reloads its play record and the favorite tab refreshes on every entry,
            // right after the switch transaction is queued.
            if (tabIndex == PAGE_INDEX_MINE) {
                val fragment = fragments[PAGE_INDEX_MINE]
                if (fragment is MineFragment) {
                    fragment.requestVideoPlayRecord()
                }
            } else if (tabIndex == PAGE_INDEX_FAVORITE) {
                val fragment = fragments[PAGE_INDEX_FAVORITE]
                if (fragment is FavoriteFragment) {
                    fragment.refreshCurrentPageIfNecessary()
                }
            }

        } else {
            if (tabIndex == PAGE_INDEX_VIDEO) {
                val fragment = fragments[PAGE_INDEX_VIDEO]
                if (fragment is HomeFragment) {
                    fragment.onTabClickRefreshVideoList()
                }
            } else if (tabIndex == PAGE_INDEX_FOLLOW) {
                val fragment = fragments[PAGE_INDEX_FOLLOW]
                if (fragment is FollowFragment) {
                    fragment.onTabClickRefresh()
                }
            }
        }
    }

    /**
     * Creates one instance per tab in index order but adds only the home fragment; switchFragment
     * adds the others lazily. It must run only once, since a second call would append five more
     * fragments while the indices keep pointing at the first five.
     */
    private fun initFragments() {
        fragments.add(HomeFragment())
        fragments.add(FollowFragment())

        fragments.add(MyVideoFragment())
        fragments.add(FavoriteFragment())
        fragments.add(MineFragment())

        mCurrentShowFragmentIndex = 0
        supportFragmentManager.beginTransaction()
                .add(R.id.fragment_container, fragments[mCurrentShowFragmentIndex])
                .show(fragments[mCurrentShowFragmentIndex])
                .commit()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        generateVivoPushUri(this)
        pushLog("main activity oncreate  pid = ${Process.myPid()}")
        val isNotificationEnabled = NotificationManagerCompat.from(this).areNotificationsEnabled()
        Log.e("devtag", "areNotificationsEnabled = ${isNotificationEnabled}")

        // Until the consent flag is stored, a dialog that cannot be dismissed shows the two
        // protocol links. Refusing finishes the activity and agreeing stores the flag, so the
        // dialog returns at every start until the user agrees. The notification hint is only
        // considered on a start after consent was already given.
        if (!PrefUtils.getBoolean(this, "AGREE_USER_PROTOCOL", false)) {
            val softwareStr = getString(R.string.software_protocol)
            val userStr = getString(R.string.user_protocol)
            val str = "感谢您选择票圈视频APP\n我们非常重视您的个人信息安全和隐私保护。依据最新法律要求，使用我们的产品前，请仔细阅读并同意${softwareStr}和${userStr}，以便我们向您提供更优质的服务！\n\n我们承诺将尽全力保护您的个人信息及合法权益，再次感谢您的信任！"
            val spannableString = SpannableString(str)
            // Both link ranges start at the fixed offset 59, and the second begins one character
            // after the first ends, which covers the single character between the two inserted
            // titles. For example, with a software title of length 6, the first link spans 59 to
            // 65 and the second starts at 66. Editing the surrounding text moves the clickable
            // ranges.
            spannableString.setSpan(object : ClickableSpan() {
                override fun onClick(view: View) {
                    //打开网页
                    CommonWebViewActivity.launchActivity(this@MainActivity,
                        "", softwareProtocolAddr)

                }

                // Sets the paint color and removes the default link underline. A
                // ForegroundColorSpan covering the same range is also applied below.
                override fun updateDrawState(ds: TextPaint) {
                    ds.color = Color.LTGRAY //设置文字颜色
                    ds.isUnderlineText = false
                }
            }, 59, 59 + softwareStr.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            spannableString.setSpan(ForegroundColorSpan(Color.parseColor("#08B706")), 59, 59 + softwareStr.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

            spannableString.setSpan(object : ClickableSpan() {
                override fun onClick(view: View) {
                    //打开网页
                    CommonWebViewActivity.launchActivity(this@MainActivity, "", userProtocolAddr)
                }

                override fun updateDrawState(ds: TextPaint) {
                    ds.color = Color.LTGRAY //设置文字颜色
                    ds.isUnderlineText = false
                }
            }, 59 + softwareStr.length + 1, 59 + softwareStr.length + 1 + userStr.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            spannableString.setSpan(ForegroundColorSpan(Color.parseColor("#08B706")), 59 + softwareStr.length + 1, 59 + softwareStr.length + 1 + userStr.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

            val dialog = CommonTipsDialog(this)
            dialog.setTitle("服务协议与隐私政策")
            dialog.setCancel("不同意") {
                finish()
            }
            dialog.setConfirm("同意并继续") {
                PrefUtils.putBoolean(this, "AGREE_USER_PROTOCOL", true)
            }
            dialog.show()
            dialog.setCancelTextColor("#999999")
            dialog.setContentSpannableString(spannableString)
            // Back press and outside touch are both disabled, so the only way out is one of the
            // two buttons.
            dialog.setCancelable(false)
            dialog.setCanceledOnTouchOutside(false)
        } else if (!isNotificationEnabled && !PrefUtils.getBoolean(this, "ALERT_OPEN_NOTICE_HINT", false)) {
            //检测系统通知没打开，弹窗提示
            findViewById<BottomNavigationView>(R.id.navigation).postDelayed(Runnable {
                //确保第一次进来只弹窗一次，等于false的时候弹
                PrefUtils.putBoolean(this, "ALERT_OPEN_NOTICE_HINT", true)
                // The flag is written before the dialog is built, so the hint appears at most once
                // even if the user leaves without pressing either button. Posting to the
                // navigation view delays it by 500 ms.
                val dialog = CommonTipsDialog(this)
                dialog.setTitle("打开推送通知？")
                dialog.setContent("建议打开通知，以获取最新精彩视频！")
                dialog.setCancel("忽略") {

                }
                dialog.setDialogCanceledOnTouchOutside(false)
                dialog.setConfirm("去打开") {
                    // Opens the push SDK's notification settings when it reports support, and
                    // otherwise falls back to PackageUtil.showAppNotice.
                    if (PushManager.isSupportPush(this)) {
                        PushManager.getInstance().openNotificationSettings()
                    } else {
                        PackageUtil.showAppNotice(this@MainActivity);
                    }
                }
                dialog.show()
           }, 500)
        }

        PlayConfigurations.reset()

        // After a restore, the fragment manager has recreated the old tab fragments. They are
        // removed, each in its own committed transaction, so that initFragments can add fresh
        // instances without stale ones left in the container.
        savedInstanceState?.let {
            val fragmentManager = supportFragmentManager
            val currentFragments = fragmentManager.fragments
            Log.e("devtag", "首页onCreate ， savedInstanceState =  $savedInstanceState \n currentFragments = ${currentFragments.size}")
            currentFragments?.let {
                for (fragment: Fragment in currentFragments) {
                    val fragmentTransaction = fragmentManager.beginTransaction()
                    fragmentTransaction.remove(fragment).commit()
                }
            }
        }

        findViewById<BottomNavigationView>(R.id.navigation)
                .setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener)

        // A null tint list keeps the icons in their own drawable colors instead of a tint from the
        // selection state.
        findViewById<BottomNavigationView>(R.id.navigation).itemIconTintList = null
        findViewById<BottomNavigationView>(R.id.navigation).disableShiftMode()

        // Runs after the restored fragments are removed and the listener is attached. The intent
        // routing at the end of onCreate depends on `fragments` being filled.
        initFragments()

        deleteReportedVideos(this)
        resetReportFailVideoStatus(this)

        // a start from the launcher, not a link, a push or a screen restored
        if (savedInstanceState == null && intent.action == Intent.ACTION_MAIN) showSplashPicture()
        // Runs on every creation and only stores the result, so a newly fetched picture first
        // appears at a later start.
        getSplashPicture()

        // Intent routing comes last because the push branch reads `fragments` and changes the
        // selected tab.
        handleIntentFromScheme(this.intent)
        handleIntentFromPush(this.intent)
    }

    /**
     * The splash picture saved at an earlier start shows over this screen while its effect window
     * includes now.
     */
    private fun showSplashPicture() {
        // A null parse result ends the method. The picture shows only while now is at or after
        // effectStartTime and before effectEndTime, because `until` excludes the end, and only if
        // the file exists. For example, with start 1000 and end 2000, a time of 2000 shows
        // nothing. FlashActivity receives the absolute file path.
        val info = Gson().fromJson(PrefUtils.getString(this, "KEY_SPLASH_INFO", ""), SplashImageInfo::class.java) ?: return
        val file = File(getSplashDirectory(this), info.id.getSplashImageName())
        if (Date().time in info.effectStartTime until info.effectEndTime && file.exists()) {
            startActivity(Intent(this, FlashActivity::class.java).putExtra("splashImageFilePath", file.absolutePath))
        }
    }

    /**
     * Sends the current time in milliseconds as the request argument. A non-null result is stored
     * as JSON and its picture is saved under a name derived from its id, which is where
     * showSplashPicture later looks. A null result leaves the stored info as it was. The
     * subscription is held in mRxManager.
     */
    private fun getSplashPicture() {
        mRxManager.add(RequestService.instance.getSplashPicture(Date().time.toString())
            .subscribe(object : BaseResponseSubscriber<SplashImageInfo>() {
                override fun responseOnNext(t: SplashImageInfo?) {
                    t?.let {
                        PrefUtils.putString(this@MainActivity, "KEY_SPLASH_INFO", Gson().toJson(it))
                        saveSplashImage(this@MainActivity, it.pictureUrl, it.id.getSplashImageName())
                    }
                }
            }))
    }

    /**
     * 再按一次退出
     */
    override fun onBackPressed() {
        // A player in full-window mode takes the back press first, so leaving full screen never
        // counts toward exit.
        if (GSYVideoManager.backFromWindowFull(this)) {
            return
        }
        // The first press only shows the hint and records its time. After that, a press within
        // 2000 ms of the last recorded one exits; otherwise it shows the hint again and restarts
        // the window. For example, presses at 0 and 2500 ms do not exit, but one more at 3000 ms
        // does. isFirst is never set back to true.
        if (isFirst) {
            Toast.makeText(this, "再按一次退出", Toast.LENGTH_SHORT).show()
            lastTime = System.currentTimeMillis()
            isFirst = false
        } else {
            if (System.currentTimeMillis() - lastTime < 2000) {
                // Zero animations make the finish happen without a transition.
                overridePendingTransition(0, 0)
                finish()
            } else {
                Toast.makeText(this, "再按一次退出", Toast.LENGTH_SHORT).show()
                lastTime = System.currentTimeMillis()
            }
        }
    }

    /**
     * Pauses the shared player unless pausePlayerWhenActivityPause was cleared. In that case the
     * flag is re-armed so that later pauses apply again.
     */
    override fun onPause() {
        super.onPause()
        if (pausePlayerWhenActivityPause) {
            GSYVideoManager.onPause()
        } else {
            pausePlayerWhenActivityPause = true
        }
    }

    override fun onResume() {
        super.onResume()
        GSYVideoManager.onResume(false)
    }

    override fun onDestroy() {
        super.onDestroy()
        GSYVideoManager.releaseAllVideos()
    }

    /**
     * Overrides only the two-argument variant with an empty body, so nothing goes into the
     * persistent bundle. The one-argument onSaveInstanceState still runs in the superclass.
     */
    override fun onSaveInstanceState(outState: Bundle, outPersistentState: PersistableBundle) {
        // 不保存持久化状态
    }

    companion object {
        const val LINEAR = 1
        const val STAGGERED_GRID = 2
    }

    /**
     * Returns the home fragment's current category id, or -1 when the home slot does not hold a
     * HomeFragment. Calling it before initFragments has filled the list throws an index error.
     */
    fun getCurrentPageCategoryId(): Int {
        val fragment = fragments[PAGE_INDEX_VIDEO]
        return if (fragment is HomeFragment) {
            fragment.getCurrentPageCategoryId()
        } else -1
    }

    /**
     * Handles only intents with "fromRouter" set to true, and those always stop all playback
     * first. Type 1 opens the video detail screen for the parcelled VideoBean. Types 3 and 4 move
     * to the follow tab and open UserVideoUpdateActivity with the parcelled idol. Any other type
     * does nothing, and any exception thrown here is swallowed.
     */
    private fun handleIntentFromPush(intent: Intent) {
        try {
            if (intent.getBooleanExtra("fromRouter", false)) {
                GSYVideoManager.releaseAllVideos()
                val pushType = intent.getIntExtra("pushType", -1)
                when (pushType) {
                    1 -> {
                        val videoBean = intent.getParcelableExtra<VideoBean>("pushVideoBean")
                        VideoDetailActivity.launchActivity(this, videoBean, "pqvideoApp-push")
                    }
                    2 -> {
                        // Setting selectedItemId runs the listener and therefore switchFragment.
                        // It is skipped when the follow tab is already shown, where it would count
                        // as a repeat tap and trigger its own refresh in addition to the delayed
                        // refresh below.
                        if (mCurrentShowFragmentIndex != PAGE_INDEX_FOLLOW) {
                            findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = R.id.navigation_follow
                        }
                        // The refresh is posted 100 ms later, after the tab switch has been
                        // queued.
                        findViewById<BottomNavigationView>(R.id.navigation).postDelayed(Runnable {
                            val fragment = fragments[PAGE_INDEX_FOLLOW]
                            if (fragment is FollowFragment) {
                                fragment.onTabClickRefresh()
                            }
                        }, 100)
                    }
                    3,4 -> {
                        if (mCurrentShowFragmentIndex != PAGE_INDEX_FOLLOW) {
                            findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = R.id.navigation_follow
                        }
                        val userIdolVO = intent.getParcelableExtra<UserIdolVO>("pushIdol")
                        UserVideoUpdateActivity.launchActivity(this, userIdolVO)
                    }
                }

            }
        } catch (e: Exception) {

        }
    }
}

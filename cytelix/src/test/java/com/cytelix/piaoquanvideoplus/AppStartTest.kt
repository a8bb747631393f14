/*
 * Runs the app's start-up path under Robolectric against one BackendServer shared by both tests of
 * the class. The server is started before them and stopped after them. The first test walks the
 * splash screen through its consent dialog (declined, then accepted), the permission request made
 * through RxPermissions, and the delayed hop to MainActivity, then checks that consent is
 * remembered. The second opens the main screen and waits for the recommend feed. It then checks
 * that a later splash start passes the feed's last video as the "insertVideo" extra, and that the
 * main screen shows that video first. Both tests rely on idleUntil to run the main looper while
 * the app's background work completes.
 */
package com.cytelix.piaoquanvideoplus

import android.Manifest
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.cytelix.piaoquanvideoplus.activity.SplashActivity
import com.cytelix.piaoquanvideoplus.activity.fragment.main.RecommendFragment
import com.cytelix.piaoquanvideoplus.activity.fragment.main.RecommendMainFragment
import com.cytelix.piaoquanvideoplus.bean.VideoBean
import com.cytelix.piaoquanvideoplus.util.PrefUtils
import com.cytelix.piaoquanvideoplus.view.CommonTipsDialog
import com.tbruyelle.rxpermissions2.RxPermissions
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.server.BackendServer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    companion object {
        private lateinit var server: BackendServer

        @BeforeClass
        @JvmStatic
        fun startServer() {
            // Port 0 lets the server pick a free port, and its URL is put in the backend.url
            // system property before any activity is built.
            server = BackendServer.start(0)
            System.setProperty("backend.url", server.url())
        }

        @AfterClass
        @JvmStatic
        fun stopServer() {
            server.stop()
        }
    }

    /**
     * The safe cast yields null both when no dialog was shown and when the latest dialog is of
     * another type.
     */
    private fun consentDialog(): CommonTipsDialog? = ShadowDialog.getLatestDialog() as? CommonTipsDialog

    @Test
    fun firstRunAsksConsentThenPermissionsThenOpensTheMainScreen() {
        // Declining closes the app.
        val declined = Robolectric.buildActivity(SplashActivity::class.java).setup()
        val first = consentDialog()!!
        assertTrue(first.isShowing)
        first.findViewById<Button>(R.id.dialog_cancel_button)!!.performClick()
        assertTrue(declined.get().isFinishing)

        // Accepting goes on: the permissions are asked, then the main screen opens.
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup()
        val second = consentDialog()!!
        // The second start must raise a new dialog instance, not report the one the declined
        // activity left behind.
        assertTrue(second !== first && second.isShowing)
        second.findViewById<Button>(R.id.dialog_confirm_button)!!.performClick()
        // Robolectric records the permission request as an activity started for result instead of
        // showing it; the action and extra are the platform's request-permissions keys.
        val request = shadowOf(splash.get()).nextStartedActivityForResult.intent
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", request.action)
        val asked = request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")!!
        assertTrue(asked.contains(Manifest.permission.READ_PHONE_STATE))
        // The user allows them.
        val answer = splash.get().fragmentManager.findFragmentByTag("RxPermissions") as RxPermissions.PermissionsFragment
        answer.onRequestPermissionsResult(42, asked, IntArray(asked.size) { PackageManager.PERMISSION_GRANTED })
        // The clock is moved 3600 ms ahead, so that work the splash posted with a delay up to that
        // long runs before the next started activity is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3600))
        assertEquals(MainActivity::class.java.name, shadowOf(splash.get()).nextStartedActivity.component!!.className)
        assertTrue(splash.get().isFinishing)

        // The consent is remembered: the next start asks no more.
        ShadowDialog.reset()
        Robolectric.buildActivity(SplashActivity::class.java).setup()
        assertEquals(null, ShadowDialog.getLatestDialog())
    }

    @Test
    fun mainScreenShowsItsTabsAndTheRecommendFeed() {
        val started = Robolectric.buildActivity(MainActivity::class.java).setup().visible()
        val main = started.get()
        for (tab in listOf(R.id.tab_home, R.id.tab_follow, R.id.tab_mine)) {
            assertEquals(View.VISIBLE, main.findViewById<TextView>(tab)!!.visibility)
        }
        val home = main.supportFragmentManager.fragments.first { it is RecommendMainFragment } as RecommendMainFragment
        // The safe-call chain stays null until the feed has a page, so the wait (at most ten
        // seconds) covers the network load.
        assertTrue(idleUntil { home.currentPage()?.pageHasVideo() == true })
        assertNotNull(home.currentPage())

        // The next start fetches the feed's last cached video and hands it to the main screen, which shows it first.
        val last = home.currentPage()!!.getPageData().last().id
        started.pause().stop().destroy()
        // The consent flag is written directly under the key the splash checks, and the
        // permissions are granted up front, so the splash goes straight to fetching and
        // forwarding.
        PrefUtils.putBoolean(main, "APP_AGREE_USER_PROTOCOL", true)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE)
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        assertTrue(idleUntil { splash.isFinishing })
        val next = shadowOf(splash).nextStartedActivity
        assertEquals(last, next.getParcelableExtra<VideoBean>("insertVideo")!!.id)
        // The recorded intent is replayed into a fresh MainActivity, so its insertVideo extra
        // reaches the new main screen.
        val again = Robolectric.buildActivity(MainActivity::class.java, next).setup().visible().get()
        val feed = (again.supportFragmentManager.fragments.first { it is RecommendMainFragment } as RecommendMainFragment)
        assertTrue(idleUntil { feed.currentPage()?.getPageData()?.firstOrNull()?.id == last })
    }
}

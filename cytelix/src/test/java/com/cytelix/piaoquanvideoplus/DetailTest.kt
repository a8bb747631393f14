package com.cytelix.piaoquanvideoplus

import android.app.Activity
import android.content.pm.ActivityInfo
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.cytelix.piaoquanvideoplus.activity.VideoDetailActivity
import com.cytelix.piaoquanvideoplus.activity.fragment.UserMainPageVideoListFragment
import com.cytelix.piaoquanvideoplus.activity.fragment.main.FollowFragment
import com.cytelix.piaoquanvideoplus.activity.fragment.main.RecommendMainFragment
import com.cytelix.piaoquanvideoplus.activity.user.LoginActivity
import com.cytelix.piaoquanvideoplus.activity.user.UserMainPageActivity
import com.cytelix.piaoquanvideoplus.adapter.VideoPageAdapter
import com.cytelix.piaoquanvideoplus.bean.VideoBean
import com.cytelix.piaoquanvideoplus.database.dao.UserDao
import com.cytelix.piaoquanvideoplus.database.model.UserModel
import com.cytelix.piaoquanvideoplus.player.CommonPlayer
import com.cytelix.piaoquanvideoplus.util.currentUser
import com.shuyu.gsyvideoplayer.GSYVideoManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubs.server.BackendServer

/** The detail pager, following and subscribing, a user's page: each from the main screen against its own server. */
@RunWith(RobolectricTestRunner::class)
class DetailTest {
    private lateinit var server: BackendServer

    @Before
    fun startServer() {
        server = BackendServer.start(0)
        System.setProperty("backend.url", server.url())
    }

    @After
    fun stop() {
        currentUser = null
        server.stop()
    }

    private fun login(uid: Int) {
        val user = UserModel().apply { this.uid = uid; accessToken = "token-$uid" }
        UserDao.updateCurrentUser(user)
        currentUser = user
    }

    private val shown = mutableListOf<ActivityController<out Activity>>()

    private fun startMain() = Robolectric.buildActivity(MainActivity::class.java).setup().visible().also { shown.add(it) }.get()

    /** The intent from started an activity of type with. */
    private fun started(from: Activity, type: Class<out Activity>) = shadowOf(from).nextStartedActivity.also {
        assertEquals(type.name, it.component!!.className)
    }

    /** The activity that from started, started in turn, from going to the background. */
    private fun <T : Activity> next(from: Activity, type: Class<T>): T {
        val intent = started(from, type)
        shown.filter { it.get() === from }.forEach { it.pause().stop() }
        return Robolectric.buildActivity(type, intent).setup().visible().also { shown.add(it) }.get()
    }

    private fun tapTextStarting(root: View, prefix: String) {
        fun find(v: View): View? = if (v is TextView && v.text.startsWith(prefix)) v
        else (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).asSequence().mapNotNull { find(g.getChildAt(it)) }.firstOrNull() }
        find(root)!!.performClick()
    }

    /** 老王 (1003) sends eleven more videos (vlog1..vlog11), so that he has fourteen. */
    private fun sendElevenVideosOfLaoWang() {
        for (i in 1..11) {
            val c = java.net.URL(server.url() + "/longvideoapi/video/send").openConnection() as java.net.HttpURLConnection
            c.doOutput = true
            c.outputStream.write("token=token-1003&title=vlog$i".toByteArray())
            assertEquals(200, c.responseCode)
        }
    }

    /** From the main screen's feed, the page of an author's video (小红, uid 1002, whose hottest video is 3, newest 1). */
    private fun openAuthorPage(nick: String = "小红"): UserMainPageActivity {
        val main = startMain()
        val home = main.supportFragmentManager.fragments.first { it is RecommendMainFragment } as RecommendMainFragment
        // The feed brings videos this device was not given yet: the author's may come later in it.
        var at = -1
        assertTrue(idleUntil {
            val feed = home.currentPage()
            at = feed?.getPageData()?.indexOfFirst { it.user?.nickName == nick } ?: -1
            if (at >= 0) feed!!.requireView().findViewById<RecyclerView>(R.id.swipe_target)!!.scrollToPosition(at)
            at >= 0 && feed!!.requireView().findViewById<RecyclerView>(R.id.swipe_target)!!.findViewHolderForAdapterPosition(at) != null
        })
        tapTextStarting(home.currentPage()!!.requireView().findViewById<RecyclerView>(R.id.swipe_target)!!.findViewHolderForAdapterPosition(at)!!.itemView, "@$nick")
        // the header (and with it the follow buttons' listeners) comes from the server
        return next(main, UserMainPageActivity::class.java).also { page ->
            assertTrue(idleUntil { page.findViewById<TextView>(R.id.user_main_header_nick)!!.text.toString() == nick })
        }
    }

    private fun videoList(page: UserMainPageActivity) =
        page.supportFragmentManager.fragments.first { it is UserMainPageVideoListFragment } as UserMainPageVideoListFragment

    private fun ids(page: UserMainPageActivity) = page.supportFragmentManager.fragments.filterIsInstance<UserMainPageVideoListFragment>()
        .firstOrNull()?.adapter?.data?.map { (it as VideoBean).id }.orEmpty()

    private fun playing() = GSYVideoManager.instance().listener() as? CommonPlayer

    @Test
    fun userPageShowsTheHeaderTheCollectionAndTheServersHotOrNewOrder() {
        val page = openAuthorPage()
        assertTrue(idleUntil { page.findViewById<TextView>(R.id.user_main_header_nick)!!.text.toString() == "小红" })
        assertEquals("全部视频(2)", page.findViewById<TextView>(R.id.all_video_text)!!.text.toString())
        assertTrue(idleUntil { ids(page) == listOf(3, 1) })
        assertEquals(View.GONE, page.findViewById<View>(R.id.loading_page)!!.visibility)
        page.findViewById<View>(R.id.sort_layout)!!.performClick()
        assertTrue(idleUntil { ids(page) == listOf(1, 3) })
    }

    @Test
    fun followUnfollowAndSubscribeReachTheServerAndTheFollowTab() {
        // Logged out, following asks for the login first.
        var page = openAuthorPage()
        assertTrue(idleUntil { page.findViewById<TextView>(R.id.custom_follow_text)!!.text.toString() == "关注" })
        page.findViewById<View>(R.id.custom_follow_container)!!.performClick()
        started(page, LoginActivity::class.java)

        // 老王 (1003) follows 小红: the Follow tab shows her, and users to follow next are offered.
        login(1003)
        page = openAuthorPage()
        val follow = page.findViewById<TextView>(R.id.custom_follow_text)!!
        assertTrue(idleUntil { follow.text.toString() == "关注" && ids(page).isNotEmpty() })
        page.findViewById<View>(R.id.custom_follow_container)!!.performClick()
        assertEquals("已关注", follow.text.toString())
        // Her videos on the page, which the detail is handed, know it too.
        assertTrue(videoList(page).adapter.data.all { (it as VideoBean).user!!.followed })
        assertTrue(idleUntil { page.findViewById<View>(R.id.user_main_recommend_user_container)!!.visibility == View.VISIBLE })
        settle()
        assertEquals(listOf(1002), followedAvatars())

        // Subscribing is held by the server: a fresh page shows it.
        val subscribe = page.findViewById<TextView>(R.id.custom_subscribe_text)!!
        assertEquals("订阅", subscribe.text.toString())
        subscribe.performClick()
        assertEquals("已订阅", subscribe.text.toString())
        settle()
        val fresh = openAuthorPage()
        assertTrue(idleUntil { fresh.findViewById<TextView>(R.id.custom_subscribe_text)!!.text.toString() == "已订阅" })

        // Unfollowing takes her off the Follow tab again.
        fresh.findViewById<View>(R.id.custom_follow_container)!!.performClick()
        assertEquals("关注", fresh.findViewById<TextView>(R.id.custom_follow_text)!!.text.toString())
        settle()
        assertEquals(listOf<Int>(), followedAvatars())
    }

    /** Lets requests already sent reach the server. */
    private fun settle() = repeat(10) { idleUntil { true }; Thread.sleep(30) }

    private fun followedAvatars(): List<Int> {
        val main = startMain()
        main.findViewById<TextView>(R.id.tab_follow)!!.performClick()
        val follow = main.supportFragmentManager.fragments.first { it is FollowFragment } as FollowFragment
        idleUntil { follow.mUpdateFollowerAdapter.data.isNotEmpty() }
        return follow.mUpdateFollowerAdapter.data.map { it.uid }
    }

    @Test
    fun followedUsersAvatarOpensTheirNewVideosInThePager() {
        login(1001)
        val main = startMain()
        main.findViewById<TextView>(R.id.tab_follow)!!.performClick()
        val follow = main.supportFragmentManager.fragments.first { it is FollowFragment } as FollowFragment
        val avatars = follow.requireView().findViewById<RecyclerView>(R.id.avatar_list)!!
        assertTrue(idleUntil { avatars.childCount > 0 && follow.mHasVideo })
        val uid = follow.mUpdateFollowerAdapter.data[0].uid
        avatars.getChildAt(0).performClick()
        val detail = next(main, VideoDetailActivity::class.java)
        assertTrue(idleUntil { playing()?.isInPlayingState == true && detail.getCurrentPlayer() === playing() })
        assertEquals(uid, playing()!!.videoBean.user!!.uid)
    }

    @Test
    fun pullRefreshOnAFollowedUsersPagerReloadsTheFirstPage() {
        // 老王 (1003) has fourteen videos: a page of ten in the pager, then four more.
        sendElevenVideosOfLaoWang()
        login(1001)
        val main = startMain()
        VideoDetailActivity.launchVideoDetailFromFollow(main, 1003)
        val detail = next(main, VideoDetailActivity::class.java)
        val pager = detail.findViewById<RecyclerView>(R.id.detail_list_pager)!!
        fun ids() = (pager.adapter as VideoPageAdapter).data.map { it.topVideoBean.id }
        assertTrue(idleUntil { ids().size == 10 })
        val firstPage = ids()
        pager.smoothScrollToPosition(9)
        assertTrue(idleUntil { ids().size == 14 })
        settle()

        // Pulling down (the layout's own listener, as a finger's pull calls it) reloads the newest ten.
        val refresh = detail.findViewById<SwipeRefreshLayout>(R.id.detail_refresh_layout)!!
        refresh.isRefreshing = true
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(refresh)
            as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        assertTrue(idleUntil { !refresh.isRefreshing })
        assertEquals(firstPage, ids())
    }

    @Test
    fun videoFromAUserPagePlaysInThePagerSwipesOnReportsAndLoadsMoreNearTheEnd() {
        // 老王 (1003) has fourteen videos: a page of ten on his page, the rest come in the pager.
        sendElevenVideosOfLaoWang()
        val page = openAuthorPage("老王")
        assertTrue(idleUntil { ids(page).size == 10 })

        // The ninth video opens in the pager and plays with its own URL.
        val grid = videoList(page).requireView().findViewById<RecyclerView>(R.id.recycler_view)!!
        grid.scrollToPosition(8)
        idleUntil { grid.findViewHolderForAdapterPosition(8) != null }
        val chosen = videoList(page).adapter.data[8] as VideoBean
        grid.findViewHolderForAdapterPosition(8)!!.itemView.performClick()
        val detail = next(page, VideoDetailActivity::class.java)
        assertTrue(idleUntil { playing()?.isInPlayingState == true })
        assertEquals(chosen.id, playing()!!.videoBean.id)
        assertEquals(View.GONE, detail.findViewById<View>(R.id.loading_layout)!!.visibility)
        assertTrue(idleUntil { server.reports("action").any { it["videoId"] == "${chosen.id}" && it["businessType"] == "videoPlaySuccess" } })

        // Swiping shows the next one; so near the end the next page is fetched.
        val pager = detail.findViewById<RecyclerView>(R.id.detail_list_pager)!!
        pager.smoothScrollToPosition(9)
        assertTrue(idleUntil { playing()?.videoBean?.id == (videoList(page).adapter.data[9] as VideoBean).id })
        assertTrue(idleUntil { pager.adapter!!.itemCount >= 14 })

        // The full-screen button turns the screen, and the turned screen shows the video full screen.
        playing()!!.fullscreenButton.performClick()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, detail.requestedOrientation)
        RuntimeEnvironment.setQualifiers("+land")
        shown.last().configurationChange()
        assertTrue(GSYVideoManager.isFullState(detail))
        // The full-screen copy's shrink button turns it upright; its next tap turns it sideways again.
        playing()!!.fullscreenButton.performClick()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, detail.requestedOrientation)
        playing()!!.fullscreenButton.performClick()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, detail.requestedOrientation)

        // A video played to its end is reported.
        playing()!!.onAutoCompletion()
        assertTrue(idleUntil { server.reports("log").any { it["eventData"]?.contains("videoPlayEnd") == true } })
        // Back in full screen closes the page. The main screen's full-screen button then turns it sideways at once,
        // and back there, with no video full screen yet, closes the app.
        detail.onBackPressed()
        val main = shown[0].get() as MainActivity
        (main.supportFragmentManager.fragments.first { it is RecommendMainFragment } as RecommendMainFragment).currentPage()!!.getCurrentPlayer()!!.fullscreenButton.performClick()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, main.requestedOrientation)
        main.onBackPressed()
        assertTrue(main.isFinishing)
    }
}

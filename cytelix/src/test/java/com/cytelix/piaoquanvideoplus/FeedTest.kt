package com.cytelix.piaoquanvideoplus

import android.content.pm.ActivityInfo
import android.widget.TextView
import com.cytelix.piaoquanvideoplus.activity.fragment.main.FollowFragment
import com.cytelix.piaoquanvideoplus.activity.fragment.main.RecommendMainFragment
import com.cytelix.piaoquanvideoplus.database.dao.UserDao
import com.cytelix.piaoquanvideoplus.database.model.UserModel
import com.cytelix.piaoquanvideoplus.util.currentUser
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import com.shuyu.gsyvideoplayer.GSYVideoManager
import android.view.View
import android.os.Looper
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import androidx.recyclerview.widget.RecyclerView

@RunWith(RobolectricTestRunner::class)
class FeedTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun startServer() = TestBackend.start()

        @AfterClass
        @JvmStatic
        fun stopServer() = TestBackend.stop()
    }

    /** Each test is a new device to the server's recommend feed (which hands a device only videos it was not given). */
    @Before
    fun newDevice() = com.cytelix.piaoquanvideoplus.util.MidUtils.clearMemoryMid()

    @After
    fun logout() {
        currentUser = null
    }

    private fun startMain() = Robolectric.buildActivity(MainActivity::class.java).setup().visible().get()

    @Test
    fun recommendFeedShowsTheCategoryVideosRefreshesAndDropsUninterestingOnes() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup().visible()
        val main = controller.get()
        val home = main.supportFragmentManager.fragments.first { it is RecommendMainFragment } as RecommendMainFragment
        // The recommend category holds all the backend's videos; the first page brings four.
        assertTrue(idleUntil { home.currentPage()?.getPageData()?.size == 4 })
        val feed = home.currentPage()!!
        val first = feed.getPageData()[0]
        assertTrue(findByText(feed.requireView(), first.title!!).isNotEmpty())

        // Tapping the shown tab again asks the backend again; its answer ends the refresh.
        val refresh = feed.requireView().findViewById<androidx.swiperefreshlayout.widget.SwipeRefreshLayout>(R.id.swipe_refresh_layout)!!
        main.findViewById<TextView>(R.id.tab_home)!!.performClick()
        assertTrue(refresh.isRefreshing)
        assertTrue(idleUntil { !refresh.isRefreshing })

        // "Not interested" removes the video on screen.
        assertTrue(idleUntil { !feed.mIsLoadingMore })
        val count = feed.getPageData().size
        val shown = feed.getPageData()[0]
        val page = feed.requireView().findViewById<RecyclerView>(R.id.swipe_target)!!.findViewHolderForAdapterPosition(0)!!.itemView
        findByText(page, "不感兴趣").first().performClick()
        assertTrue(idleUntil { feed.getPageData().size == count - 1 })
        assertTrue(feed.getPageData().none { it.id == shown.id })

        // The full-screen button turns the screen; the main screen stays and shows the video full screen.
        assertTrue(idleUntil { feed.getCurrentPlayer() != null })
        feed.getCurrentPlayer()!!.fullscreenButton.performClick()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, main.requestedOrientation)
        RuntimeEnvironment.setQualifiers("+land")
        assertTrue(controller.configurationChange().get() === main)
        assertTrue(GSYVideoManager.isFullState(main))
        // Back turns it upright again, out of full screen, on the main screen.
        main.onBackPressed()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, main.requestedOrientation)
        RuntimeEnvironment.setQualifiers("+port")
        controller.configurationChange()
        assertTrue(!GSYVideoManager.isFullState(main) && !main.isFinishing)
    }

    @Test
    fun nearingTheFeedsEndAppendsVideosNotShownBefore() {
        val home = startMain().supportFragmentManager.fragments.first { it is RecommendMainFragment } as RecommendMainFragment
        assertTrue(idleUntil { home.currentPage()?.getPageData()?.size == 4 })
        val feed = home.currentPage()!!
        val first = feed.getPageData().map { it.id }
        // Swiping to the second of four leaves two after it: the feed asks for more.
        feed.requireView().findViewById<RecyclerView>(R.id.swipe_target)!!.smoothScrollToPosition(1)
        assertTrue(idleUntil { feed.getPageData().size > 4 })
        assertEquals(first, feed.getPageData().take(4).map { it.id })
        assertTrue(feed.getPageData().drop(4).none { it.id in first })
    }

    @Test
    fun feedPlaysOnlyWhileTheMainScreenIsShownAndAgainWhenItIsBackOnTop() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup().visible()
        val home = controller.get().supportFragmentManager.fragments.first { it is RecommendMainFragment } as RecommendMainFragment
        assertTrue(idleUntil { home.currentPage()?.getCurrentPlayer()?.isInPlayingState == true })
        val feed = home.currentPage()!!
        // A page opens over the main screen (and takes the player) while a refresh is on its way: its page plays nothing.
        home.refreshFromTabReClick()
        controller.pause().stop()
        GSYVideoManager.releaseAllVideos()
        val refresh = feed.requireView().findViewById<androidx.swiperefreshlayout.widget.SwipeRefreshLayout>(R.id.swipe_refresh_layout)!!
        assertTrue(idleUntil { !refresh.isRefreshing })
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertTrue(feed.getCurrentPlayer()?.isInPlayingState != true)
        // That page closes: the feed plays again.
        controller.restart().resume()
        assertTrue(idleUntil { feed.getCurrentPlayer()?.isInPlayingState == true })
    }

    @Test
    fun followTabLoggedOutShowsItsEmptyStateAndLoggedInTheFollowedUsersVideos() {
        var main = startMain()
        main.findViewById<TextView>(R.id.tab_follow)!!.performClick()
        var follow = main.supportFragmentManager.fragments.first { it is FollowFragment } as FollowFragment
        assertEquals(View.VISIBLE, follow.requireView().findViewById<View>(R.id.un_login_layout)!!.visibility)
        assertEquals(View.VISIBLE, follow.requireView().findViewById<View>(R.id.login_button)!!.visibility)

        // A user stored as the login stores it (seed user 1001 follows 1002 and 1003).
        val user = UserModel().apply { uid = 1001; accessToken = "token-1001"; nickName = "阿明" }
        UserDao.updateCurrentUser(user)
        currentUser = user
        main = startMain()
        main.findViewById<TextView>(R.id.tab_follow)!!.performClick()
        follow = main.supportFragmentManager.fragments.first { it is FollowFragment } as FollowFragment
        assertEquals(View.GONE, follow.requireView().findViewById<View>(R.id.un_login_layout)!!.visibility)
        assertTrue(idleUntil { follow.mHasVideo })
        val authors = follow.mVideoPageAdapter.data.map { it.topVideoBean.user?.uid }
        assertTrue(authors.isNotEmpty() && authors.all { it == 1002 || it == 1003 })
        assertNotEquals(0, follow.mUpdateFollowerAdapter.data.size)
    }
}

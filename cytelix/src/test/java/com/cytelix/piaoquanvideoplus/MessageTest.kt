/*
 * Runs Robolectric tests of the message tab against a BackendServer that is started before each
 * test and stopped after it. Its URL goes into the "backend.url" system property. `post` calls the
 * server directly over HTTP, either acting as another seed user or reading server state.
 * `openMessageTab` logs in seed user 1001 and opens the tab. `openEntry` and `item` then reach one
 * header page and one of its rows. The tests cover unread badges, deletion mirrored on the server,
 * WeChat sign-in, a bare ban notice, navigation from a row, and push routing with push-token
 * registration.
 */
package com.cytelix.piaoquanvideoplus

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.entity.MultiItemEntity
import com.cytelix.piaoquanvideoplus.activity.VideoDetailActivity
import com.cytelix.piaoquanvideoplus.activity.fragment.main.MessageFragment
import com.cytelix.piaoquanvideoplus.activity.message.MessageTabHeaderActivity
import com.cytelix.piaoquanvideoplus.activity.user.LoginActivity
import com.cytelix.piaoquanvideoplus.activity.user.UserMainPageActivity
import com.cytelix.piaoquanvideoplus.bean.VideoBean
import com.cytelix.piaoquanvideoplus.bean.message.NormalMessage
import com.cytelix.piaoquanvideoplus.database.dao.UserDao
import com.cytelix.piaoquanvideoplus.database.model.UserModel
import com.cytelix.piaoquanvideoplus.push.PushRouterActivity
import com.cytelix.piaoquanvideoplus.util.currentUser
import com.cytelix.piaoquanvideoplus.wxapi.WXEntryActivity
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
import stubs.server.BackendServer
import java.net.HttpURLConnection
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class MessageTest {
    private lateinit var server: BackendServer

    @Before
    fun startServer() {
        server = BackendServer.start(0)
        // The property is set in setup, before any test builds an activity.
        System.setProperty("backend.url", server.url())
    }

    @After
    fun stop() {
        // Clearing the in-memory user returns each test to a logged-out start, since several tests
        // set it.
        currentUser = null
        server.stop()
    }

    /** What another user does on the server, as its app would ask. */
    private fun post(token: String, path: String, form: String): String {
        // The body is the raw string "token=…&form" with no URL encoding. Callers must pass a form
        // that is already encoded. The response body is returned as text, so callers can also
        // inspect it as a query result.
        val c = URL(server.url() + "/longvideoapi/" + path).openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        c.outputStream.use { it.write("token=$token&$form".toByteArray()) }
        return c.inputStream.use { String(it.readBytes()) }
    }

    /** Seed user 1001 logged in, the main screen on its message tab; the entries fans, likes, shares, notices. */
    private fun openMessageTab(): Pair<MainActivity, LinearLayout> {
        // Both the stored user and the in-memory `currentUser` are set before the main screen is
        // built.
        val user = UserModel().apply { uid = 1001; accessToken = "token-1001"; nickName = "阿明" }
        UserDao.updateCurrentUser(user)
        currentUser = user
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().visible().get()
        main.findViewById<TextView>(R.id.tab_message)!!.performClick()
        // `first` throws if no MessageFragment is attached, which fails the test at once.
        val tab = main.supportFragmentManager.fragments.first { it is MessageFragment }.requireView()
        return main to tab.findViewById<LinearLayout>(R.id.message_header_container)!!
    }

    private fun openEntry(main: MainActivity, entries: LinearLayout, index: Int): Pair<MessageTabHeaderActivity, RecyclerView> {
        // Header children are indexed 0 to 3: fans, likes, shares, notices.
        entries.getChildAt(index).performClick()
        // `nextStartedActivity` pops the intent, so each click here consumes exactly one started
        // screen.
        val page = Robolectric.buildActivity(MessageTabHeaderActivity::class.java, shadowOf(main).nextStartedActivity).setup().visible().get()
        return page to page.findViewById<RecyclerView>(R.id.recyclerView)!!
    }

    private fun item(list: RecyclerView, position: Int): View {
        // Measuring and laying out at a fixed 1080×1920 makes the RecyclerView bind its visible
        // holders. Otherwise `findViewHolderForAdapterPosition` can return null and the `!!`
        // throws.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    @Test
    fun readsEachKindTheUnreadCountsFallAsTheyAreReadAndADeletedMessageStaysGone() {
        // Seed: 小红 (1002) follows 1001 and replied to its comment; ten notices, two unread. Now 小红 likes and shares 1001's video.
        post("token-1002", "video/favorite", "videoId=5")
        post("token-1002", "video/reportVideoShareWechatAction", "videoId=5")
        val (main, entries) = openMessageTab()
        fun badge(i: Int) = entries.getChildAt(i).findViewById<TextView>(R.id.message_header_unread_text)!!
        // The test waits on the notices badge, then checks all four at once: one each for fans,
        // likes and shares, and two unread notices.
        assertTrue(idleUntil { badge(3).text.toString() == "2" })
        assertEquals(listOf("1", "1", "1", "2"), (0..3).map { badge(it).text.toString() })

        val shown = listOf("小红", "喜欢了你的作品", "分享了你的作品", "视频推荐通知")
        // Each entry is opened, checked for its expected text and title, then left. Its badge must
        // then disappear.
        for (i in 0..3) {
            val (page, list) = openEntry(main, entries, i)
            assertTrue(idleUntil { findByText(list, shown[i]).isNotEmpty() })
            assertEquals(listOf("粉丝", "喜欢", "分享", "通知")[i], page.findViewById<TextView>(R.id.toolbar_title)!!.text.toString())
            page.onBackPressed()
            assertTrue(idleUntil { badge(i).visibility == View.GONE })
        }

        // A long press on the newest notice deletes it, on the server too.
        var (page, list) = openEntry(main, entries, 3)
        // `list` is a var that this local function captures. After it is reassigned when the entry
        // is reopened, `shownCount` reads the new page's adapter.
        fun shownCount() = (list.adapter as BaseQuickAdapter<*, *>).data.size
        // There are ten seed notices, matching the count in the seed comment.
        assertTrue(idleUntil { shownCount() == 10 })
        // A long press on the first row's content opens the menu that holds the delete action.
        item(list, 0).findViewById<View>(R.id.content)!!.performLongClick()
        (findByText(page.window.decorView, "删除消息").first().parent as View).performClick()
        // The row leaves the list as soon as the delete action is clicked, without waiting for the
        // server.
        assertEquals(9, shownCount())
        // The server's notice list is polled until it no longer holds message 2. The trailing
        // comma in the search text keeps a message such as 20 from matching.
        assertTrue(idleUntil { !post("token-1001", "message/normal/list", "messageType=5&pageNum=1&pageSize=10").contains("\"msgId\":2,") })
        page.onBackPressed()
        // Reopening reassigns both `page` and `list`, so the checks below read the fresh screen.
        openEntry(main, entries, 3).let { page = it.first; list = it.second }
        assertTrue(idleUntil { findByText(list, "视频审核通知").isNotEmpty() })
        assertEquals(9, shownCount())
        assertTrue(findByText(list, "视频推荐通知").isEmpty())
    }

    @Test
    fun theSeedsWeChatAccountSignsInAsItsUserWhoHasANoticeOfEachKind() {
        // The account property is set only around building the login and WeChat entry screens. It
        // is cleared before the wait, so no later test sees it.
        System.setProperty("wechat.account", "o-seed-1001")
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<View>(R.id.login_bottom_protocol)!!.performClick()
        login.findViewById<View>(R.id.login_button)!!.performClick()
        // The WeChat entry screen is built from the intent recorded on the application, not on the
        // login activity.
        Robolectric.buildActivity(WXEntryActivity::class.java, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity).setup()
        System.clearProperty("wechat.account")
        assertTrue(idleUntil { currentUser?.uid == 1001 })
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().visible().get()
        main.findViewById<TextView>(R.id.tab_message)!!.performClick()
        val entries = main.supportFragmentManager.fragments.first { it is MessageFragment }.requireView().findViewById<LinearLayout>(R.id.message_header_container)!!
        val (_, list) = openEntry(main, entries, 3)
        // These are all notify kinds except UNDEFINED. Set equality means every kind must appear,
        // and any message that maps to UNDEFINED makes the sets differ.
        val kinds = Constants.NotifyType.values().toSet() - Constants.NotifyType.UNDEFINED
        assertTrue(idleUntil { (list.adapter as BaseQuickAdapter<*, *>).data.map { Constants.NotifyType.getByType((it as NormalMessage).msgSubType) }.toSet() == kinds })
    }

    @Test
    fun aBanNoticeWithoutExtraDataStillShowsItsRow() {
        val (main, entries) = openMessageTab()
        val (_, list) = openEntry(main, entries, 3)
        @Suppress("UNCHECKED_CAST")
        val adapter = list.adapter as BaseQuickAdapter<MultiItemEntity, *>
        // The row is inserted only after the server's notices have loaded into the adapter.
        assertTrue(idleUntil { adapter.data.isNotEmpty() })
        // The message carries only its tab type and ban subtype, with no extra data.
        adapter.addData(0, NormalMessage(messageType = Constants.InMessageTabType.NOTIFY.tabtype, msgSubType = Constants.NotifyType.ACCOUNT_BANNED.type))
        list.scrollToPosition(0)
        assertEquals("您的账号被封禁，如有疑问请联系客服人员。", item(list, 0).findViewById<TextView>(R.id.tv_des)!!.text.toString())
    }

    @Test
    fun aMessageOpensItsUserOrItsVideo() {
        // Seed user 1003 likes video 5. The likes entry (index 1) should then show that user's
        // name.
        post("token-1003", "video/favorite", "videoId=5")
        val (main, entries) = openMessageTab()
        val (_, list) = openEntry(main, entries, 1)
        assertTrue(idleUntil { findByText(list, "老王").isNotEmpty() })

        item(list, 0).findViewById<View>(R.id.user_name)!!.performClick()
        val user = shadowOf(main).nextStartedActivity
        assertEquals(UserMainPageActivity::class.java.name, user.component!!.className)
        // The user page is keyed by the liker's uid, taken from the intent extra.
        assertEquals(1003, user.getIntExtra("targetUid", 0))

        item(list, 0).findViewById<View>(R.id.video_fun)!!.performClick()
        var video: Intent? = null
        // `video ?: …` keeps the first intent found, so later polls pop nothing further.
        assertTrue(idleUntil { video = video ?: shadowOf(main).nextStartedActivity; video != null })
        assertEquals(VideoDetailActivity::class.java.name, video!!.component!!.className)
        assertEquals(5, video!!.getParcelableExtra<VideoBean>("selectedVideoBean")!!.id)
    }

    @Test
    fun aVideoPushOpensThatVideoAndThePushTokenReachesTheServer() {
        val push = Intent(Intent.ACTION_VIEW, Uri.parse("pushscheme://com.cytelix/pushrouter?type=1&targetId=3"))
        val app = RuntimeEnvironment.getApplication()
        // Resolving through the package manager checks that the push URI is routed to the push
        // router screen.
        assertEquals(PushRouterActivity::class.java.name, app.packageManager.resolveActivity(push, 0)!!.activityInfo.name)
        val router = Robolectric.buildActivity(PushRouterActivity::class.java, push).setup().get()
        val started = mutableListOf<Intent>()
        // All started intents are drained into `started` on every poll, so the main screen and the
        // detail screen are both caught, whatever order they start in.
        assertTrue(idleUntil {
            generateSequence { shadowOf(router).nextStartedActivity }.forEach { started.add(it) }
            started.any { it.component!!.className == VideoDetailActivity::class.java.name }
        })
        assertTrue(started.any { it.component!!.className == MainActivity::class.java.name })
        val video = started.first { it.component!!.className == VideoDetailActivity::class.java.name }
        assertEquals(3, video.getParcelableExtra<VideoBean>("selectedVideoBean")!!.id)

        // Once the start has asked for its permissions, the main screen registers the device's push token.
        App.get().isRequestingPermissions = false
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // The server's recorded pushDevice reports are polled until one has brand "HW_TYPE" and a
        // non-empty registerId.
        assertTrue(idleUntil { server.reports("pushDevice").any { it["brand"] == "HW_TYPE" && !it["registerId"].isNullOrEmpty() } })
    }
}

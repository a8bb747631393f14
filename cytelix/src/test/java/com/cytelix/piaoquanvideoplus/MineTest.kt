/*
 * Robolectric tests of the Mine tab, its settings page, profile editing, the protocol pages, the
 * debug menu and phone binding, all run against one backend that the companion starts before the
 * class and stops after it. Each test either stays logged out or calls login, which stores a
 * UserModel through UserDao and sets currentUser. The test then starts MainActivity or
 * MineInfoSettingActivity and drives views by clicking them. Asynchronous results are awaited with
 * idleUntil, and follow checks and builds the next activity that a screen started. After each
 * test, logout clears the in-memory user.
 */
package com.cytelix.piaoquanvideoplus

import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.ExifInterface
import android.net.Uri
import android.provider.MediaStore
import android.telephony.TelephonyManager
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager
import com.cytelix.piaoquanvideoplus.activity.fragment.main.FollowFragment
import com.cytelix.piaoquanvideoplus.activity.fragment.main.MineFragment
import com.cytelix.piaoquanvideoplus.activity.user.LoginActivity
import com.cytelix.piaoquanvideoplus.activity.user.MineInfoSettingActivity
import com.cytelix.piaoquanvideoplus.adapter.MineTabPagerAdapter
import com.cytelix.piaoquanvideoplus.album.matisse.Matisse
import com.cytelix.piaoquanvideoplus.album.matisse.ui.MatisseActivity
import com.cytelix.piaoquanvideoplus.bean.VideoBean
import com.cytelix.piaoquanvideoplus.common.VideoSendSuccessEvent
import com.cytelix.piaoquanvideoplus.database.dao.UserDao
import com.cytelix.piaoquanvideoplus.database.model.UserModel
import com.cytelix.piaoquanvideoplus.util.currentUser
import com.cytelix.piaoquanvideoplus.wxapi.WXEntryActivity
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class MineTest {
    /**
     * One backend, started once for the class, serves every test, so the tests reach it through
     * TestBackend.server rather than through their own instance.
     */
    companion object {
        @BeforeClass
        @JvmStatic
        fun startServer() = TestBackend.start()

        @AfterClass
        @JvmStatic
        fun stopServer() = TestBackend.stop()
    }

    /**
     * Only the in-memory user is cleared here, so that a test that logs in leaves no user behind
     * for a test that starts logged out.
     */
    @After
    fun logout() {
        currentUser = null
    }

    /**
     * The token is built from the uid: uid 1001 gives "token-1001", the same token the test sends
     * in its direct requests to the server. The empty avatarUrl gives the user a non-null value
     * there.
     */
    private fun login(uid: Int, nick: String) {
        val user = UserModel().apply { this.uid = uid; accessToken = "token-$uid"; nickName = nick; avatarUrl = "" }
        UserDao.updateCurrentUser(user)
        currentUser = user
    }

    /**
     * Clicking the tab attaches the fragment. The first MineFragment in the fragment manager is
     * then taken, and first throws if none is attached, which fails the test.
     */
    private fun mineTab(main: MainActivity): MineFragment {
        main.findViewById<TextView>(R.id.tab_mine)!!.performClick()
        return main.supportFragmentManager.fragments.first { it is MineFragment } as MineFragment
    }

    /**
     * setup runs the activity through create, start and resume, and visible attaches its window so
     * that views can be found and clicked.
     */
    private fun startMain() = Robolectric.buildActivity(MainActivity::class.java).setup().visible().get()

    /**
     * nextStartedActivity takes the intent off the shadow's queue, so each call sees the next
     * start. The new activity is built with that same intent so that it receives the extras its
     * caller put in it.
     */
    private fun <T : Activity> follow(from: Activity, type: Class<T>): T {
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(type.name, intent.component!!.className)
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    @Test
    fun loggedOutMineTabLeadsToWeChatLoginAndTheTabsFollowTheUser() {
        val main = startMain()
        val mine = mineTab(main)
        // Logged out, only the layout that invites login is shown; the profile content and the
        // page spinner stay hidden.
        assertEquals(View.VISIBLE, mine.requireView().findViewById<View>(R.id.un_login_layout)!!.visibility)
        assertEquals(View.GONE, mine.requireView().findViewById<View>(R.id.mine_content_layout)!!.visibility)
        assertEquals(View.GONE, mine.requireView().findViewById<View>(R.id.mine_page_loading)!!.visibility)

        // Its login button opens the login page as the Mine tab's; agreeing and tapping asks WeChat (the stand-in).
        mine.requireView().findViewById<View>(R.id.login_button)!!.performClick()
        // The fragment's clicks start activities through its host, so main's shadow is the one
        // that records the login page.
        val loginPage = follow(main, LoginActivity::class.java)
        loginPage.findViewById<View>(R.id.login_bottom_protocol)!!.performClick()
        loginPage.findViewById<View>(R.id.login_button)!!.performClick()
        // The WeChat request is started from the application context, not from an activity, so the
        // application shadow is the one queried for it.
        val answer = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(WXEntryActivity::class.java.name, answer.component!!.className)
        // Building WXEntryActivity with the returned intent delivers the answer to the app, and
        // the app then trades it with the server for a user.
        Robolectric.buildActivity(WXEntryActivity::class.java, answer).setup()

        // The code became the server's user: the Mine tab shows them, the login page closes, the Follow tab loads.
        assertTrue(idleUntil { currentUser != null })
        // Only prefixes are checked, because the rest of the server-made nickname and token is not
        // known to the test.
        assertTrue(currentUser!!.nickName.startsWith("微信用户") && currentUser!!.accessToken.startsWith("tk-"))
        assertTrue(idleUntil { mine.requireView().findViewById<TextView>(R.id.user_main_header_nick)!!.text == currentUser!!.nickName })
        assertEquals(View.GONE, mine.requireView().findViewById<View>(R.id.un_login_layout)!!.visibility)
        // A successful login finishes the login page it came from.
        assertTrue(loginPage.isFinishing)
        // The Follow tab reads the same user, so after the login it must hide its logged-out
        // layout as well.
        main.findViewById<TextView>(R.id.tab_follow)!!.performClick()
        val followTab = main.supportFragmentManager.fragments.first { it is FollowFragment } as FollowFragment
        assertEquals(View.GONE, followTab.requireView().findViewById<View>(R.id.un_login_layout)!!.visibility)

        // 注销 from the settings' more sheet: the app logs out and the server refuses the account's token.
        val token = currentUser!!.accessToken
        mine.requireView().findViewById<View>(R.id.mine_setting_layout)!!.performClick()
        follow(main, MineInfoSettingActivity::class.java).findViewById<View>(R.id.more_icon)!!.performClick()
        // The more sheet is a PopupWindow, not a dialog, so its entry is found through the
        // application's latest popup.
        shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow!!.contentView.findViewById<View>(R.id.logout_layout)!!.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(idleUntil { currentUser == null })
        // The old token is sent straight to an endpoint; the reply body is expected to carry code
        // 401, which shows the account's token no longer works.
        assertTrue(URL(TestBackend.server!!.url() + "/longvideoapi/sharespace/recordList?token=$token").readText().contains("\"code\":401"))
    }

    @Test
    fun loggedInMineTabShowsTheHeaderAndTheThreeTabsFromTheServer() {
        // The uid 1001 matches the seed user whose counts and video the assertions below expect.
        login(1001, "阿明")
        val mine = mineTab(startMain())
        val view = mine.requireView()
        // Seed user 1001 has one video, one fan (1002) and follows two.
        assertTrue(idleUntil { view.findViewById<TextView>(R.id.tab_video_text)!!.text == "作品 1" })
        assertTrue(idleUntil { view.findViewById<TextView>(R.id.fans_count_text)!!.text.toString() == "1" })
        assertTrue(idleUntil { view.findViewById<TextView>(R.id.follow_count_text)!!.text.toString() == "2" })
        val pager = view.findViewById<ViewPager>(R.id.mine_view_pager)!!
        // The pager holds exactly three pages. getCurrentFragmentItem returns the page on show,
        // which is first the works page.
        val adapter = pager.adapter as MineTabPagerAdapter
        assertEquals(3, adapter.count)
        // The safe calls let the check run before the page or its adapter exists; the wait ends
        // once the list holds just video 5.
        assertTrue(idleUntil { adapter.getCurrentFragmentItem()?.adapter?.data?.map { it.id } == listOf(5) })
        // A video just published is listed first among the works.
        EventBus.getDefault().post(VideoSendSuccessEvent("u1", VideoBean().apply { id = 9 }))
        // This is checked without idling, so the event has to update the list before post returns.
        // The new id 9 lands ahead of 5.
        assertEquals(listOf(9, 5), adapter.getCurrentFragmentItem()!!.adapter.data.map { it.id })
        // The Shares tab lists what the user shared, newest share first (a WeChat share of 1, then a Moments share of 2).
        for ((kind, id) in listOf("Wechat" to 1, "H5" to 2)) URL(TestBackend.server!!.url() + "/longvideoapi/video/reportVideoShare${kind}Action?token=token-1001&videoId=$id").readText()
        view.findViewById<View>(R.id.tab_share_layout)!!.performClick()
        // Page type 3 marks the shares page. The order 2, 1 holds only if the later share is
        // listed first.
        assertTrue(idleUntil { adapter.getCurrentFragmentItem()?.getPageType() == 3 && adapter.getCurrentFragmentItem()!!.adapter.data.map { it.id } == listOf(2, 1) })
    }

    @Test
    fun aPullBeforeTheMineTabsFirstAnswerStopsItsSpinner() {
        login(1001, "阿明")
        val mine = mineTab(startMain())
        // Pulled down before the page's first answer (nothing to refresh yet): the layout's own listener, as a finger's pull calls it.
        val refresh = mine.requireView().findViewById<SwipeRefreshLayout>(R.id.mine_swipe_layout)!!
        // A finger's pull sets the refreshing state before it calls the listener, so the state is
        // set first to make the call look the same.
        refresh.isRefreshing = true
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(refresh)
            as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // The spinner is checked only after the page's first request, because its answer is what
        // has to turn the spinner off.
        assertTrue(idleUntil { mine.pageHasRequested() })
        assertFalse(refresh.isRefreshing)
    }

    @Test
    fun logoutFromTheSettingsLeavesTheTabsLoggedOut() {
        login(1002, "小红")
        val main = startMain()
        val mine = mineTab(main)
        mine.requireView().findViewById<View>(R.id.mine_setting_layout)!!.performClick()
        val settings = follow(main, MineInfoSettingActivity::class.java)
        // This is the plain logout button on the page, unlike the more-sheet entry used in the
        // first test.
        settings.findViewById<View>(R.id.logout_button)!!.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(idleUntil { currentUser == null })
        // The stored user is removed too, not only the in-memory one, so a restart would not log
        // the user back in.
        assertNull(UserDao.getCurrentUser())
        // The Mine fragment still in main reacts to the logout and shows its logged-out layout
        // again.
        assertEquals(View.VISIBLE, mine.requireView().findViewById<View>(R.id.un_login_layout)!!.visibility)
    }

    @Test
    fun profileEditsReachTheServerAndShowOnReturn() {
        login(1003, "老王")
        // These storage permissions are granted so that the page can read the picked image.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE")
        val controller = Robolectric.buildActivity(MineInfoSettingActivity::class.java).setup()
        val page = controller.get()
        // The age choices come after the user's header.
        val ages = page.findViewById<RecyclerView>(R.id.age_list)!!
        assertTrue(idleUntil { ages.findViewHolderForAdapterPosition(1) != null })
        // Position 0 holds the header, so position 1 is the first age choice. It is kept so that
        // its itemId can be compared after the page is reopened.
        val age = (ages.adapter as MineInfoSettingActivity.AgeAdapter).data[1]
        ages.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        // Choosing woman is what makes the reopened page report mSex as 2.
        page.findViewById<View>(R.id.sex_woman_layout)!!.performClick()
        page.findViewById<EditText>(R.id.edit_nickname_input)!!.setText("新名字")

        // The avatar comes from the album picker, then goes to OSS (the server) with an STS token.
        page.findViewById<View>(R.id.avatar_image)!!.performClick()
        val picker = shadowOf(page).nextStartedActivityForResult
        assertEquals(MatisseActivity::class.java.name, picker.intent.component!!.className)
        val image = File(page.cacheDir, "avatar.png")
        // An 8×8 PNG is written to the cache directory; it serves as the file the album would
        // return.
        image.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // The picker's result is delivered by hand: one Uri in the selection list under
        // Matisse.EXTRA_RESULT_SELECTION, exactly as the page reads it.
        shadowOf(page).receiveResult(picker.intent, Activity.RESULT_OK,
            Intent().putParcelableArrayListExtra(Matisse.EXTRA_RESULT_SELECTION, arrayListOf(Uri.fromFile(image))))
        // mAvatarUrl is set only after the upload, so a non-empty value means the upload finished.
        assertTrue(idleUntil { page.mAvatarUrl.isNotEmpty() })
        // Fetching the stored object back byte for byte shows that the file reached the server
        // unchanged.
        assertArrayEquals(image.readBytes(), java.net.URL(page.mAvatarUrl).readBytes())

        // Leaving the page saves; the user read back from the server carries the edits.
        controller.pause().stop()
        assertTrue(idleUntil { currentUser!!.nickName == "新名字" && currentUser!!.avatarUrl == page.mAvatarUrl })
        // A fresh page loads the user again, so mSex and mAgeRegionCode now come from saved data,
        // not from the earlier page.
        val againController = Robolectric.buildActivity(MineInfoSettingActivity::class.java).setup()
        val again = againController.get()
        assertTrue(idleUntil { again.mSex == 2 && again.mAgeRegionCode == age.itemId })

        // An emptied nickname field keeps the stored name: no empty name reaches the server.
        again.findViewById<EditText>(R.id.edit_nickname_input)!!.setText("")
        againController.pause().stop()
        // The predicate is always false, so idleUntil runs until its own limit, sleeping 100 ms
        // each time it checks. Its result is ignored, because the point is only to give a reply
        // time to arrive.
        idleUntil { false.also { Thread.sleep(100) } } // lets any answer arrive
        assertEquals("新名字", currentUser!!.nickName)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun anAvatarFromACameraPhotoIsCutUpright() {
        login(1003, "老王")
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE")
        // A camera photo: stored 80×40, red on the left and blue on the right, with EXIF "turn 90° clockwise" (red on top).
        val resolver = RuntimeEnvironment.getApplication().contentResolver
        // Inserting the row gives the picker an album entry, and the DATA column of that row names
        // the file path to write.
        val uri = resolver.insert(MediaStore.Files.getContentUri("external"), ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, "camera.jpg")
            put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg")
        })!!
        val photo = File(resolver.query(uri, arrayOf(MediaStore.MediaColumns.DATA), null, null, null)!!.use { it.moveToFirst(); it.getString(0) })
        // The store's path may point into a directory that does not exist yet, so it is created
        // before writing.
        photo.parentFile!!.mkdirs()
        val stored = Bitmap.createBitmap(80, 40, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
        // Only the left 40×40 square is painted red, so the stored picture is split down the
        // middle: red left, blue right.
        android.graphics.Canvas(stored).drawRect(0f, 0f, 40f, 40f, android.graphics.Paint().apply { color = Color.RED })
        photo.outputStream().use { stored.compress(Bitmap.CompressFormat.JPEG, 100, it) }
        // The EXIF tag is written after the JPEG is saved, because compress writes no orientation.
        ExifInterface(photo.path).apply { setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_ROTATE_90.toString()) }.saveAttributes()

        // Picked as the avatar (cut square): the square is upright, red above blue.
        val page = Robolectric.buildActivity(MineInfoSettingActivity::class.java).setup().get()
        page.findViewById<View>(R.id.avatar_image)!!.performClick()
        // The picker is built from the intent the page started for a result, so its result goes
        // back the same way.
        val picker = Robolectric.buildActivity(MatisseActivity::class.java, shadowOf(page).nextStartedActivityForResult.intent).setup().visible().get()
        val list = picker.findViewById<RecyclerView>(R.id.recyclerview)!!
        assertTrue(idleUntil { list.findViewHolderForAdapterPosition(0) != null })
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        picker.findViewById<View>(R.id.button_apply)!!.performClick()
        // single fails unless exactly one Uri comes back. Its path is the cut file that the picker
        // wrote.
        val cut = BitmapFactory.decodeFile(shadowOf(picker).resultIntent.getParcelableArrayListExtra<Uri>(Matisse.EXTRA_RESULT_SELECTION)!!.single().path)
        // The check is made at x 5 and x 35, on both sides of the middle. Read without turning,
        // the top row at x 35 would be blue, so the red at y 2 and blue at y 37 on both sides show
        // the turn was applied before the cut.
        for (x in listOf(5, 35)) {
            assertTrue(Color.red(cut.getPixel(x, 2)) > 200 && Color.blue(cut.getPixel(x, 2)) < 60)
            assertTrue(Color.blue(cut.getPixel(x, 37)) > 200 && Color.red(cut.getPixel(x, 37)) < 60)
        }
    }

    @Test
    fun bothProtocolsOpenTheServersPages() {
        // No one logs in here; the protocol links are the ones shown on the logged-out Mine tab.
        val main = startMain()
        val mine = mineTab(main)
        for ((id, page) in listOf(R.id.protocol_text to "software", R.id.user_protocol_text to "user")) {
            mine.requireView().findViewById<View>(id)!!.performClick()
            val web = follow(main, com.cytelix.piaoquanvideoplus.activity.CommonWebViewActivity::class.java)
            val url = shadowOf(web.findViewById<android.webkit.WebView>(R.id.webview)!!).lastLoadedUrl
            // The expected address is built from the backend.url system property and ends in the
            // page name, for example "/longvideoapi/h5/protocol/user".
            assertEquals(System.getProperty("backend.url") + "/longvideoapi/h5/protocol/" + page, url)
            // The URL the WebView loaded is opened directly to show that the server really serves
            // an HTML page there.
            val connection = java.net.URL(url).openConnection() as java.net.HttpURLConnection
            assertEquals(200, connection.responseCode)
            assertTrue(connection.contentType.startsWith("text/html"))
        }
    }

    @Test
    fun debugMenuOpensOnlyOnADeviceTheServerAllowsAndItsSwitchesWork() {
        login(1001, "阿明")
        // menuOn writes the device id into preferences and clears the cached id, so the new page
        // reads the id just written. It returns the page if the menu appeared, or null if it did
        // not.
        fun menuOn(mid: String): MineInfoSettingActivity? {
            com.cytelix.piaoquanvideoplus.util.PrefUtils.putString(RuntimeEnvironment.getApplication(), "KEY_UNIQUE_MID", mid)
            com.cytelix.piaoquanvideoplus.util.MidUtils.clearMemoryMid()
            val page = Robolectric.buildActivity(MineInfoSettingActivity::class.java).setup().get()
            // Ten quick taps on the version open the menu (once the server has answered).
            val shown = idleUntil {
                repeat(10) { page.findViewById<View>(R.id.version_text)!!.performClick() }
                findByText(page.window.decorView, "显示推荐参数").isNotEmpty()
            }
            return if (shown) page else null
        }
        // An id the server does not allow never shows the menu, so idleUntil runs out and menuOn
        // returns null.
        assertNull(menuOn("other-device"))
        // The seed lets "debug-device" debug; its switch turns the recommend parameters on.
        val page = menuOn("debug-device")!!
        // single fails unless exactly one view carries the switch's text.
        findByText(page.window.decorView, "显示推荐参数").single().performClick()
        assertTrue(com.cytelix.piaoquanvideoplus.util.PrefUtils.getBoolean(page, "RECOMMEND_DEBUG_MODE", false))
    }

    @Test
    fun oneTapBindingWithAReadySimBindsTheSimsNumber() {
        login(1003, "老王")
        val app = RuntimeEnvironment.getApplication()
        // The shadow TelephonyManager reports a ready SIM along with its operator and line number;
        // reading them needs READ_PHONE_STATE.
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_PHONE_STATE)
        shadowOf(app.getSystemService(TelephonyManager::class.java)).apply {
            setSimState(TelephonyManager.SIM_STATE_READY)
            setSimOperator("46000")
            setLine1Number("13912345678")
        }
        val main = startMain()
        var bound = false
        // The callback only sets bound, so the test learns when binding finished.
        com.cytelix.piaoquanvideoplus.util.doAfterBindPhone(main) { bound = true }
        // The confirm view is looked up in main's own window, so the prompt is shown as part of
        // the activity, not as a dialog.
        assertTrue(idleUntil { main.window.decorView.findViewById<View>(R.id.bind_phone_confirm) != null })
        main.window.decorView.findViewById<View>(R.id.bind_phone_confirm)!!.performClick()
        // The sign-in service's page shows the SIM's number masked; its button hands the app a token the server trades.
        val auth = ShadowDialog.getLatestDialog()
        // The mask keeps the first three and the last four digits: 13912345678 gives 139****5678.
        assertTrue(findByText(auth.window!!.decorView, "139****5678").isNotEmpty())
        findByText(auth.window!!.decorView, "本机号码一键绑定").single().performClick()
        assertTrue(idleUntil { bound })
        // The bound number is the one the SIM reported.
        assertEquals("13912345678", currentUser!!.phoneNumber)
        // The sign-in dialog closes itself once the binding succeeds.
        assertTrue(!auth.isShowing)
    }

    @Test
    fun bindingAPhoneByCodeRefusesAWrongCodeAndTakesTheRightOne() {
        login(1001, "阿明")
        val main = startMain()
        var bound = false
        com.cytelix.piaoquanvideoplus.util.doAfterBindPhone(main) { bound = true }
        // Without a SIM one-tap binding is not available (its stand-in fails the environment check): confirming opens the code page.
        assertTrue(idleUntil { main.window.decorView.findViewById<View>(R.id.bind_phone_confirm) != null })
        main.window.decorView.findViewById<View>(R.id.bind_phone_confirm)!!.performClick()
        // The code page is started from main, which is why follow reads main's started activities.
        val page = follow(main, com.cytelix.piaoquanvideoplus.activity.user.BindPhoneActivity::class.java)
        val phone = "13800000000"
        page.findViewById<EditText>(R.id.bind_phone_number_input)!!.setText(phone)
        page.findViewById<View>(R.id.bind_phone_send_code)!!.performClick()
        // The toast shows once the send request has been answered.
        assertTrue(idleUntil { org.robolectric.shadows.ShadowToast.getTextOfLatestToast() == "验证码已发送" })
        page.findViewById<EditText>(R.id.bind_phone_code_input)!!.setText("x")
        page.findViewById<View>(R.id.bind_phone_submit)!!.performClick()
        // The server's refusal reaches the user as this toast text, and no binding takes place.
        assertTrue(idleUntil { org.robolectric.shadows.ShadowToast.getTextOfLatestToast() == "wrong code" })
        // A number changed after the code was sent is not the one bound: the code was sent for the first.
        page.findViewById<EditText>(R.id.bind_phone_number_input)!!.setText("13900000000")
        // The code as the SMS stand-in sends it (from the number and the code's id).
        val codeId = page.javaClass.getDeclaredField("codeId").apply { isAccessible = true }.getInt(page)
        // The code is the absolute hashCode of the first number joined with codeId, taken mod
        // 10000 and padded to four digits; a remainder of 42, for example, gives "0042". The first
        // number is used on purpose, because the code belongs to it.
        page.findViewById<EditText>(R.id.bind_phone_code_input)!!.setText(String.format("%04d", Math.abs((phone + codeId).hashCode()) % 10000))
        page.findViewById<View>(R.id.bind_phone_submit)!!.performClick()
        assertTrue(idleUntil { bound })
        // The stored user carries the number the code was sent to, not the one typed into the
        // field afterwards.
        assertEquals(phone, UserDao.getCurrentUser()!!.phoneNumber)
    }

}

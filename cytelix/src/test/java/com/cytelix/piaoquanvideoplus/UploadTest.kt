/*
 * Robolectric tests of uploading from the album, choosing a cover, publishing, changing a video's
 * cover and sharing a published video, run against a backend started before each test and stopped
 * after it. addVideo makes real clips with the external ffmpeg and ffprobe tools, inserts them
 * into the media store, and registers their size and frames with ShadowMediaMetadataRetriever so
 * that the app sees real durations, dimensions and images. The test instance subscribes itself to
 * EventBus and collects each published VideoBean in sent. openPicker, tapItem and chooseCover are
 * used in that order to walk from the main screen's upload options through the album picker to the
 * cover chooser.
 */
package com.cytelix.piaoquanvideoplus

import android.app.Activity
import android.content.ContentValues
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.cytelix.piaoquanvideoplus.adapter.CoverAdapter
import com.cytelix.piaoquanvideoplus.activity.UploadOptionsActivity
import com.cytelix.piaoquanvideoplus.activity.upload.ChooseCoverActivity
import com.cytelix.piaoquanvideoplus.activity.upload.VideoEditActivity
import com.cytelix.piaoquanvideoplus.album.matisse.internal.entity.Item
import com.cytelix.piaoquanvideoplus.album.matisse.ui.MatisseActivity
import com.cytelix.piaoquanvideoplus.bean.VideoBean
import com.cytelix.piaoquanvideoplus.common.PushSucceedData
import com.cytelix.piaoquanvideoplus.common.VideoSendSuccessEvent
import com.cytelix.piaoquanvideoplus.common.VideoShareMomentsEvent
import com.cytelix.piaoquanvideoplus.common.VideoShareWechatEvent
import com.cytelix.piaoquanvideoplus.player.pendingShareSuccessEvent
import com.cytelix.piaoquanvideoplus.common.upload.VideoUploadManager
import com.cytelix.piaoquanvideoplus.database.dao.UserDao
import com.cytelix.piaoquanvideoplus.database.model.UserModel
import com.cytelix.piaoquanvideoplus.util.currentUser
import com.google.gson.JsonParser
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.URL
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
class UploadTest {
    /**
     * The server is held here so that a test can stop it and restart it; it is replaced after a
     * restart so that later URLs use the new instance.
     */
    private var server: stubs.server.BackendServer? = null
    /**
     * sent is filled only by onSent, and only while this instance is registered, between setUp and
     * tearDown.
     */
    private val sent = mutableListOf<VideoBean>()

    /**
     * EventBus calls onSent for each VideoSendSuccessEvent posted while this instance is
     * registered.
     */
    @Subscribe
    fun onSent(event: VideoSendSuccessEvent) {
        sent.add(event.videoBean)
    }

    @Before
    fun setUp() {
        // Each test gets its own backend start, so a test that stops or replaces the server leaves
        // nothing behind for the next.
        TestBackend.start()
        server = TestBackend.server
        // The uid 1001 and its token are the ones in the URLs the tests request directly.
        val user = UserModel().apply { uid = 1001; accessToken = "token-1001"; nickName = "阿明" }
        UserDao.updateCurrentUser(user)
        currentUser = user
        shadowOf(RuntimeEnvironment.getApplication())
            .grantPermissions("android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE")
        EventBus.getDefault().register(this)
    }

    @After
    fun tearDown() {
        // Unregistering first keeps this instance from receiving later tests' events. Clearing
        // uploads lets the single() calls in the next test see only its own upload.
        EventBus.getDefault().unregister(this)
        VideoUploadManager.clearAllUpload()
        currentUser = null
        // The safe call covers a setUp that failed before server was assigned.
        server?.stop()
    }

    /** A video made by ffmpeg, put in the media store; the media framework gets its real metadata and a frame every 100 ms. */
    private fun addVideo(seconds: Int, big: Boolean = false): Uri {
        val made = File.createTempFile("clip", ".mp4")
        // A large clip gets per-frame noise and high-quality mpeg4, so it cannot compress small.
        // The 6-second one is split into 7 parts, which at 1 MiB each puts it between 6 and 7 MiB.
        val codec = if (big) listOf("-vf", "noise=alls=60:allf=t", "-c:v", "mpeg4", "-q:v", "2") else listOf("-pix_fmt", "yuv420p")
        // The source is a 320×240 test pattern at 10 frames per second, cut to the requested
        // number of seconds.
        run(listOf("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "testsrc=size=320x240:rate=10", "-t", "$seconds") + codec + made.path)
        // With default=nw=1, ffprobe prints "key=value" lines. Only lines containing "=" are kept
        // and split at the first "=", so "width=320" becomes width to "320".
        val probe = run(listOf("ffprobe", "-v", "error", "-select_streams", "v:0", "-show_entries", "stream=width,height:format=duration",
            "-of", "default=nw=1", made.path)).lines().filter { "=" in it }.associate { it.substringBefore("=") to it.substringAfter("=") }
        val resolver = RuntimeEnvironment.getApplication().contentResolver
        val uri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, made.name)
            put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4")
            // ffprobe reports seconds while the column takes milliseconds, so 3.0 s becomes 3000,
            // which is below the picker's 5000 limit.
            put(MediaStore.Video.VideoColumns.DURATION, (probe.getValue("duration").toDouble() * 1000).toLong())
        })!!
        // The store's DATA path is where the app will read the file, so the made clip is copied
        // there.
        val path: String = resolver.query(uri, arrayOf(MediaStore.MediaColumns.DATA), null, null, null)!!.use { it.moveToFirst(); it.getString(0) }
        made.copyTo(File(path))
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, probe["width"])
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, probe["height"])
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "0")
        val frames = Files.createTempDirectory("frames").toFile()
        // Frames are extracted at the clip's own 10 fps into numbered PNGs, so a 6-second clip
        // gives about 60 frames.
        run(listOf("ffmpeg", "-v", "error", "-i", made.path, "-vf", "fps=10", "${frames.path}/f%04d.png"))
        // Sorting by name keeps frame order, since f0001 comes before f0002. Index i is registered
        // at i × 100,000 µs: frame 3 sits at 300 ms.
        frames.listFiles()!!.sorted().forEachIndexed { i, f ->
            val bitmap = BitmapFactory.decodeFile(f.path)
            ShadowMediaMetadataRetriever.addFrame(path, i * 100_000L, bitmap)
            // The first frame is also registered at −1 and 1 µs, so lookups at those times find a
            // picture.
            if (i == 0) listOf(-1L, 1L).forEach { ShadowMediaMetadataRetriever.addFrame(path, it, bitmap) }
        }
        return uri
    }

    private fun run(command: List<String>): String {
        // stderr is merged into stdout, and the output is read fully before waitFor, so a full
        // pipe cannot stall the process; a nonzero exit fails with the output as its message.
        val process = ProcessBuilder(command).redirectErrorStream(true).start()
        val out = process.inputStream.bufferedReader().readText()
        assertEquals(out, 0, process.waitFor())
        return out
    }

    /** Taps the album's upload choice in the main screen's upload options; returns the options page and the picker it opened. */
    private fun openPicker(): Pair<UploadOptionsActivity, MatisseActivity> {
        val options = openUploadOptions(Robolectric.buildActivity(MainActivity::class.java).setup().visible().get())
        options.findViewById<View>(R.id.video_upload_container)!!.performClick()
        var started: org.robolectric.shadows.ShadowActivity.IntentForResult? = null
        // The lambda assigns started on each check and retries until the options page has started
        // an activity for a result.
        assertTrue(idleUntil { started = shadowOf(options).nextStartedActivityForResult; started != null })
        assertEquals(10000, started!!.requestCode)
        return options to Robolectric.buildActivity(MatisseActivity::class.java, started!!.intent).setup().visible().get()
    }

    @Suppress("UNCHECKED_CAST")
    private fun tapItem(picker: MatisseActivity, pick: (Item) -> Boolean) {
        val list = picker.findViewById<RecyclerView>(R.id.recyclerview)!!
        val position = (list.adapter as BaseQuickAdapter<Item, *>).data.indexOfFirst(pick)
        list.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
    }

    /** The picked video handed back to the options page opens the cover chooser, which starts the upload; the page closes. */
    private fun chooseCover(options: UploadOptionsActivity, picker: MatisseActivity): ChooseCoverActivity {
        picker.findViewById<View>(R.id.button_apply)!!.performClick()
        // Apply must finish the picker with RESULT_OK; its result intent carries the selection.
        assertEquals(Activity.RESULT_OK, shadowOf(picker).resultCode)
        // The result is delivered to the options page under the picker's own intent, which is the
        // request the page made.
        shadowOf(options).receiveResult(picker.intent, Activity.RESULT_OK, shadowOf(picker).resultIntent)
        val next = shadowOf(options).nextStartedActivity
        assertEquals(ChooseCoverActivity::class.java.name, next.component!!.className)
        assertTrue(options.isFinishing)
        return Robolectric.buildActivity(ChooseCoverActivity::class.java, next).setup().visible().get()
    }

    private fun fetch(url: String) = URL(url).openStream().use { it.readBytes() }

    @Test
    fun uploadFromTheAlbumSendsTheFileTheChosenCoverAndTheTitle() {
        // A 3-second clip is added so that there is an item under the 5-second minimum to tap
        // first.
        addVideo(3)
        val video = addVideo(6, big = true)
        val (main, picker) = openPicker()
        // Tapping the short clip only shows the toast and selects nothing, so the later tap picks
        // the 6-second clip alone.
        tapItem(picker) { it.duration < 5000 }
        assertEquals("请选择大于5s的视频", ShadowToast.getTextOfLatestToast())
        tapItem(picker) { it.uri == video }
        val chooser = chooseCover(main, picker)

        // The file goes up in 1 MiB parts while ten frames of the video become covers; the first is chosen.
        val upload = VideoUploadManager.getAllUploads().single()
        // The part count is fixed as soon as the upload is created, so it is checked before
        // waiting for the upload to succeed.
        assertEquals(7, upload.partCount)
        assertTrue(idleUntil { upload.videoUploadStatus == VideoUploadManager.UPLOAD_STATUS_SUCCESS })
        val covers = chooser.findViewById<RecyclerView>(R.id.cover_recycler_view)!!
        // Only covers with a non-empty image path count, so the wait ends once all ten frames have
        // been written.
        assertTrue(idleUntil { (covers.adapter as CoverAdapter).data.count { it.imagePath.isNotEmpty() } == 10 })
        assertTrue((covers.adapter as CoverAdapter).data[0].isSelected)
        chooser.findViewById<View>(R.id.button_apply)!!.performClick()
        val editIntent = shadowOf(chooser).nextStartedActivity
        // The chosen cover's file is read now, so it can be compared with what the server stores
        // once the video is published.
        val cover = File(upload.videoCoverPath).readBytes()

        val edit = Robolectric.buildActivity(VideoEditActivity::class.java, editIntent).setup().visible().get()
        edit.findViewById<TextView>(R.id.video_edit_title_input)!!.text = "我的上传"
        edit.findViewById<View>(R.id.video_edit_publish_button)!!.performClick()
        // The cover goes up, then the video is sent (the page says so a second later).
        assertTrue(idleUntil { sent.isNotEmpty() } || idleUntil { sent.isNotEmpty() })
        val published = sent.single()
        assertEquals("我的上传", published.title)
        // Both the video and its cover are fetched from the addresses the published bean carries
        // and compared byte for byte with the local files.
        assertArrayEquals(File(upload.videoPath).readBytes(), fetch(published.videoPath!!))
        assertArrayEquals(cover, fetch(published.coverImg!!.coverImgPath!!))
        // The video is among my works.
        val works = JsonParser.parseString(String(fetch(server!!.url() + "/longvideoapi/user/minePage/videoAndFavorite?targetUid=1001&sortType=2&token=token-1001")))
        assertTrue(works.toString().contains("我的上传"))
    }

    @Test
    fun aFailedUploadIsRetriedAndAnUploadIsCancelledByLeavingTheCoverChooser() {
        val video = addVideo(6)
        val (main, picker) = openPicker()
        tapItem(picker) { it.uri == video }
        // The backend is gone when the upload asks for its token: the upload fails and its bar offers a retry.
        val port = URL(server!!.url()).port
        server!!.stop()
        val chooser = chooseCover(main, picker)
        val upload = VideoUploadManager.getAllUploads().single()
        val bar = chooser.findViewById<View>(R.id.choose_cover_upload_bar)!!
        // The failure shows in the chooser's upload bar, so the chooser has to be open while the
        // upload fails.
        assertTrue(idleUntil { bar.findViewById<View>(R.id.grid_upload_fail_container)!!.visibility == View.VISIBLE })
        assertEquals(VideoUploadManager.UPLOAD_STATUS_FAIL, upload.videoUploadStatus)
        // Restarting on the same port lets the retry reach the new server without the app changing
        // its address.
        TestBackend.start(port)
        server = TestBackend.server
        bar.findViewById<View>(R.id.grid_upload_fail_retry)!!.performClick()
        assertTrue(idleUntil { upload.videoUploadStatus == VideoUploadManager.UPLOAD_STATUS_SUCCESS })
        // The stored object is fetched under /oss/ followed by the upload's object key and must
        // equal the local file.
        assertArrayEquals(File(upload.videoPath).readBytes(), fetch(server!!.url() + "/oss/" + upload.videoUploadObjectKey))

        // Leaving the chooser cancels the upload: it is dropped and never published.
        chooser.findViewById<View>(R.id.button_close)!!.performClick()
        assertTrue(chooser.isFinishing)
        // Leaving the chooser removes the upload from the manager entirely, not only from the
        // screen.
        assertTrue(VideoUploadManager.getAllUploads().isEmpty())
    }

    @Test
    fun anUploadTheOssHostRefusesAtItsStartShowsItFailed() {
        val video = addVideo(6)
        val (options, picker) = openPicker()
        tapItem(picker) { it.uri == video }
        // Nothing answers at the OSS proxy: the multipart upload can't be started, and the bar offers a retry.
        System.setProperty("http.proxyPort", java.net.ServerSocket(0).use { it.localPort }.toString())
        val bar = chooseCover(options, picker).findViewById<View>(R.id.choose_cover_upload_bar)!!
        assertTrue(idleUntil { bar.findViewById<View>(R.id.grid_upload_fail_container)!!.visibility == View.VISIBLE })
        assertEquals(VideoUploadManager.UPLOAD_STATUS_FAIL, VideoUploadManager.getAllUploads().single().videoUploadStatus)
    }

    @Test
    fun theCoverOfOneOfMyVideosIsChangedToAFrameOfIt() {
        // detail reads video 5's data object with user 1001's token, both before the edit and
        // after it.
        fun detail() = JsonParser.parseString(String(fetch(server!!.url() + "/longvideoapi/video/getVideoDetail?videoId=5&token=token-1001")))
            .asJsonObject["data"]
        val mine = com.google.gson.Gson().fromJson(detail(), VideoBean::class.java)
        // Passing the bean as editVideoBean opens the edit page for an existing video, not for a
        // new upload.
        val edit = Robolectric.buildActivity(VideoEditActivity::class.java,
            android.content.Intent(RuntimeEnvironment.getApplication(), VideoEditActivity::class.java).putExtra("editVideoBean", mine))
            .setup().visible().get()
        edit.findViewById<View>(R.id.video_edit_change_cover)!!.performClick()
        val chooser = Robolectric.buildActivity(ChooseCoverActivity::class.java, shadowOf(edit).nextStartedActivity).setup().visible().get()
        // The current cover comes first, chosen; the backend's frames of the video follow.
        val covers = chooser.findViewById<RecyclerView>(R.id.cover_recycler_view)!!
        val adapter = covers.adapter as CoverAdapter
        // The wait ends once item 1 has an image path, meaning the first frame from the backend
        // has arrived.
        assertTrue(idleUntil { adapter.data.getOrNull(1)?.imagePath?.isNotEmpty() == true })
        assertEquals(mine.coverImg!!.coverImgPath, adapter.data[0].imagePath)
        val frame = adapter.data[1].imagePath
        covers.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        chooser.findViewById<View>(R.id.button_apply)!!.performClick()
        assertTrue(chooser.isFinishing)

        edit.findViewById<View>(R.id.video_edit_publish_button)!!.performClick()
        // For an existing video, publishing saves the change and closes the edit page.
        assertTrue(idleUntil { edit.isFinishing })
        // The server now reports the chosen frame's path as the video's cover.
        assertEquals(frame, detail().asJsonObject["coverImg"].asJsonObject["coverImgPath"].asString)
    }

    @Test
    fun aPublishedVideoIsSharedToWeChatAndToMomentsAndTheSharesAreReported() {
        fun detail() = JsonParser.parseString(String(fetch(server!!.url() + "/longvideoapi/video/getVideoDetail?videoId=5&token=token-1001")))
            .asJsonObject["data"].asJsonObject
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().visible().get()
        main.findViewById<View>(R.id.tab_mine)!!.performClick()
        val app = RuntimeEnvironment.getApplication()
        // Each pass pairs a share button with the event class the app should keep pending for it.
        for ((button, event) in listOf(R.id.ll_wechat to VideoShareWechatEvent::class.java, R.id.ll_wechat_friend to VideoShareMomentsEvent::class.java)) {
            // Publishing tells the Mine tab, which offers to share the new video.
            EventBus.getDefault().post(PushSucceedData(com.google.gson.Gson().fromJson(detail(), VideoBean::class.java)))
            assertTrue(idleUntil { main.findViewById<View>(button) != null })
            main.findViewById<View>(button)!!.performClick()
            // WeChat gets the request and answers the app.
            var answer: android.content.Intent? = null
            // The request to WeChat is started from the application context, so it is read from
            // the application shadow.
            assertTrue(idleUntil { answer = shadowOf(app).nextStartedActivity; answer != null })
            assertEquals("com.cytelix.piaoquanvideoplus.wxapi.WXEntryActivity", answer!!.component!!.className)
            // The pending event records both the kind of share and the video id, so the share can
            // be reported once WeChat answers.
            assertEquals(event, pendingShareSuccessEvent!!.javaClass)
            assertEquals(5, pendingShareSuccessEvent!!.videoId)
            // Tapping a share button removes the offer, which is why the next pass posts again.
            assertTrue(main.findViewById<View>(button) == null)
        }
        // The two reported shares, one from each pass, bring the video's count to 2 on the server.
        assertTrue(idleUntil { detail()["shareCount"].asInt == 2 })
        // Mine's count reloads once the shares are reported.
        assertTrue(idleUntil { main.findViewById<TextView>(R.id.tab_share_text)!!.text.toString() == "分享 2" })
    }
}

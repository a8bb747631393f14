/*
 * Drives the video editor's drafts end to end under Robolectric against TestBackend, which is
 * started once for the class. Before each test user 1001 is logged in with storage permissions.
 * After each test the opened activities and the draft service are torn down, sticky events and the
 * media selection are cleared, and every server draft of that user is deleted, so each test starts
 * with an empty draft box. writeDraft builds a draft through the upload options page and the
 * editor, and starts DraftHandleService from the intent the editor asked for. savedDraftId polls
 * both the server and the local cache until the draft is there. close sends a status check to the
 * service and waits for the answer.
 */
package com.cytelix.piaoquanvideoplus

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cytelix.piaoquanvideoplus.common.DraftUploadStatusEvent
import com.cytelix.piaoquanvideoplus.database.AppDatabaseHelper
import com.cytelix.piaoquanvideoplus.database.dao.UserDao
import com.cytelix.piaoquanvideoplus.database.model.UserModel
import com.cytelix.piaoquanvideoplus.util.SPUtils
import com.cytelix.piaoquanvideoplus.util.currentUser
import com.cytelix.piaoquanvideoplus.videocreate.activity.MyDraftListActivity
import com.cytelix.piaoquanvideoplus.videocreate.activity.VideoCreateActivity
import com.cytelix.piaoquanvideoplus.videocreate.db.OssMaterialModel
import com.cytelix.piaoquanvideoplus.videocreate.draft.DraftBean
import com.cytelix.piaoquanvideoplus.videocreate.draft.DraftDataDao
import com.cytelix.piaoquanvideoplus.videocreate.draft.ExDraftData
import com.cytelix.piaoquanvideoplus.videocreate.draft.core.imp.sendDraftToService
import com.cytelix.piaoquanvideoplus.videocreate.service.DispatchDraftHandleMessage
import com.cytelix.piaoquanvideoplus.videocreate.media.MediaSelectionSpec
import com.cytelix.piaoquanvideoplus.videocreate.service.DraftHandleService
import com.cytelix.piaoquanvideoplus.videocreate.view.VideoCreatePartView
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/** On a phone-sized screen, so that the editor's input rows are laid out; voices' lengths read from their files. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h800dp")
class DraftTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun startServer() = TestBackend.start()

        @AfterClass
        @JvmStatic
        fun stopServer() = TestBackend.stop()
    }

    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Every controller opened through open is recorded here so tearDown can close it; close
     * removes the ones it destroys itself.
     */
    private val opened = mutableListOf<ActivityController<out Activity>>()
    /**
     * Null until startDraftService has built the service once in a test.
     */
    private var service: ServiceController<DraftHandleService>? = null

    @Before
    fun login() {
        val user = UserModel().apply { uid = 1001; accessToken = "token-1001"; nickName = "阿明" }
        UserDao.updateCurrentUser(user)
        currentUser = user
        shadowOf(app).grantPermissions("android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE")
        SPUtils.getInstance(Constants.SPTAG).put(Constants.UI_TIPS, true)
    }

    @After
    fun tearDown() {
        // Controllers are closed newest first, and runCatching keeps one failing controller from
        // stopping the rest of the cleanup.
        opened.reversed().forEach { runCatching { it.pause().stop().destroy() } }
        service?.destroy()
        EventBus.getDefault().removeAllStickyEvents()
        MediaSelectionSpec.release()
        // Up to 100 drafts are listed and all their ids go to deleteMulti as one comma-separated
        // string; nothing is sent when the list is empty.
        post("producevideo/draftbox/listUserDraftbox", "pageSize" to "100").getAsJsonArray("data").map { it.asJsonObject["draftboxId"].asString }
            .takeIf { it.isNotEmpty() }?.let { post("producevideo/draftbox/deleteMulti", "draftboxIds" to it.joinToString(",")) }
        currentUser = null
    }

    private fun <T : Activity> open(clazz: Class<T>, intent: Intent): T =
        Robolectric.buildActivity(clazz, intent).also { opened.add(it) }.setup().visible().get()

    /** The backend's answer (envelope) to a form request of user 1001. */
    private fun post(path: String, vararg form: Pair<String, String>): JsonObject {
        // The path is appended to the backend.url property plus "/longvideoapi/", the same base
        // the app is pointed at.
        val c = URL(System.getProperty("backend.url") + "/longvideoapi/" + path).openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        // The token of user 1001 is always appended last and only values are URL-encoded, e.g.
        // ("title" to "a b") gives the body "title=a+b&token=token-1001".
        c.outputStream.use { out ->
            out.write((form.toList() + ("token" to "token-1001")).joinToString("&") { it.first + "=" + URLEncoder.encode(it.second, "UTF-8") }.toByteArray())
        }
        // The whole envelope is returned parsed, so callers pick "data" themselves.
        return c.inputStream.use { JsonParser.parseString(it.readBytes().toString(Charsets.UTF_8)).asJsonObject }
    }

    private fun serverDrafts() = post("producevideo/draftbox/listUserDraftbox", "pageSize" to "100").getAsJsonArray("data").map { it.asJsonObject }

    /**
     * The draft's data comes back as a JSON string inside the envelope, which callers search as
     * text or parse again.
     */
    private fun sdata(draftId: String) = post("producevideo/draftbox/getSdata", "draftboxId" to draftId)["data"].asString

    /** The upload tab's options page over the main screen. */
    private fun uploadOptions(): Activity = openUploadOptions(open(MainActivity::class.java, Intent(app, MainActivity::class.java)))

    /** The activity the last one started, of that class. */
    private fun <T : Activity> next(from: Activity, clazz: Class<T>): T {
        // nextStartedActivity consumes the recorded start, so each started activity can be taken
        // only once.
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(clazz.name, intent.component!!.className)
        return open(clazz, intent)
    }

    /** The draft service the editor's part list asked for, as the system starts it. */
    private fun startDraftService() {
        // A second call in the same test reuses the running service instead of taking another
        // started-service intent.
        if (service != null) return
        val intent = shadowOf(app).nextStartedService
        assertEquals(DraftHandleService::class.java.name, intent.component!!.className)
        // Only create() is called, so the service runs its onCreate and receives no start command.
        service = Robolectric.buildService(DraftHandleService::class.java, intent).create()
    }

    private fun parts(editor: VideoCreateActivity) = editor.findViewById<VideoCreatePartView>(R.id.video_create_part_view)!!.getAllParts()

    /** A new work from the upload options: the first part's text typed in the editor, an album image added to it. */
    private fun writeDraft(text: String): VideoCreateActivity {
        // The album image has to exist before the editor's album list loads.
        addAlbumImage()
        val main = uploadOptions()
        main.findViewById<View>(R.id.video_create_container)!!.performClick()
        val editor = next(main, VideoCreateActivity::class.java)
        // The editor's part list asks for the draft service as soon as it opens, so the service is
        // built here before any editing.
        startDraftService()
        val input = editor.findViewById<RecyclerView>(R.id.create_input_recycler_view)!!
        assertTrue(idleUntil { input.findViewHolderForAdapterPosition(0) != null })
        // Tapping the first input row opens the text editor, and back returns to the part list
        // with the typed text.
        input.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        assertTrue(idleUntil { editor.findViewById<EditText>(R.id.video_create_text_edit) != null })
        editor.findViewById<EditText>(R.id.video_create_text_edit)!!.setText(text)
        editor.onBackPressed()
        editor.findViewById<View>(R.id.video_create_add_media)!!.performClick()
        val album = editor.findViewById<RecyclerView>(R.id.video_create_album_recycler_view)!!
        assertTrue(idleUntil { album.findViewHolderForAdapterPosition(0) != null })
        // The image is chosen through its count box, and the wait ends once the first part holds
        // exactly one media item.
        album.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.video_create_media_count_container)!!.performClick()
        assertTrue(idleUntil { parts(editor)[0].mediaItemEntities.size == 1 })
        editor.onBackPressed()
        return editor
    }

    /** Closes the editor and waits until its draft's saves are done (the check before publishing). */
    private fun close(editor: VideoCreateActivity) {
        // The id is read before the editor is destroyed.
        val id = editor.getDraftId()
        // The controller is taken out of opened, so tearDown does not destroy the editor a second
        // time.
        opened.first { it.get() === editor }.let { opened.remove(it); it.pause().stop().destroy() }
        // Received on the main thread as VideoMuxerActivity does: there "preparing" (1) comes before the result.
        val status = object {
            var value = 0

            @Subscribe(threadMode = ThreadMode.MAIN)
            fun on(event: DraftUploadStatusEvent) {
                value = event.status
            }
        }
        EventBus.getDefault().register(status)
        sendDraftToService(DispatchDraftHandleMessage(DraftHandleService.HandleType.CHECK_DRAFT_UPLOAD_STATUS, null, ExDraftData(draftId = id)))
        // The wait ends only when the latest status is 3, so earlier statuses sent before it do
        // not end it.
        assertTrue(idleUntil { status.value == 3 })
        EventBus.getDefault().unregister(status)
    }

    /** Waits (up to a minute) for the draft of that text to be on the server with its image and in the local cache; its id. */
    private fun savedDraftId(text: String): String {
        // id is recomputed on every poll, so it holds the first server draft whose data contains
        // both the text and an "image" key.
        var id = ""
        val end = System.currentTimeMillis() + 60_000
        // Each pass runs one idleUntil of up to ten seconds; the loop stops once id is non-empty
        // or the minute is over.
        while (System.currentTimeMillis() < end && id.isEmpty()) {
            idleUntil {
                id = serverDrafts().map { it["draftboxId"].asString }.firstOrNull { sdata(it).let { s -> s.contains(text) && s.contains("\"image\"") } } ?: ""
                // Being on the server is not enough: the local cache entry under the same id must
                // contain the text too.
                id.isNotEmpty() && DraftDataDao.DraftLocalCacheImp.queryDraftByMessageId(id)?.json?.contains(text) == true
            }
        }
        assertTrue("draft of $text saved", id.isNotEmpty())
        return id
    }

    @Test
    fun editingSavesTheDraftOnTheServerAndOnTheDeviceWithoutAPress() {
        writeDraft("春天的草稿")
        val id = savedDraftId("春天的草稿")
        // The draft data holds sections, and the first section's text and first vision-track
        // material are checked.
        val data = JsonParser.parseString(sdata(id)).asJsonObject
        val section = data.getAsJsonArray("sections")[0].asJsonObject
        assertEquals("春天的草稿", section["sectionText"].asString)
        val image = section.getAsJsonObject("sectionTimeline").getAsJsonObject("visionTrack").getAsJsonArray("visionTrackMaterials")[0].asJsonObject
        // The image's material URL must start with the test server's address rather than name a
        // file on the device.
        assertTrue(image["materialUrl"].asString.startsWith(System.getProperty("backend.url")))
        // The server's list entry for the draft must also carry a cover URL.
        assertTrue(serverDrafts().single { it["draftboxId"].asString == id }["coverUrl"].asString.isNotEmpty())
    }

    @Test
    fun aDraftOpensAgainFromMyDraftsFromTheDeviceAndAfterTheLocalCopyIsClearedFromTheServer() {
        val written = writeDraft("夏天的草稿")
        // A speaker chosen for the part's voice, slower and higher than usual.
        val part = parts(written)[0]
        // The voice settings are written straight into the part before useSpeakerVoice runs, and
        // the test waits for the part's voice to be completed.
        part.voiceName = "Aixia"
        part.voiceConfig.speedRatePercent = 30
        part.voiceConfig.pitchRatePercent = 70
        part.voiceSpeakerGender = 2
        written.useSpeakerVoice(part, part.originalText)
        assertTrue(idleUntil { part.sentenceVoiceCompleted })
        // The quotes make the search match the speaker's name as a JSON string value, both on the
        // server and in the local cache.
        val id = savedDraftId("\"Aixia\"")
        close(written)

        // The draft list holds only this draft, so its first row opens it, and the editor counts
        // as loaded once its first part has the original text.
        fun openFromMyDrafts(): VideoCreateActivity {
            val main = uploadOptions()
            main.findViewById<View>(R.id.my_create_right)!!.performClick()
            val drafts = next(main, MyDraftListActivity::class.java)
            val list = drafts.findViewById<RecyclerView>(R.id.draft_recycler_view)!!
            assertTrue(idleUntil { list.findViewHolderForAdapterPosition(0) != null })
            list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
            val editor = next(drafts, VideoCreateActivity::class.java)
            assertTrue(idleUntil { parts(editor).firstOrNull()?.originalText == "夏天的草稿" })
            return editor
        }

        fun assertSameDraft(editor: VideoCreateActivity) {
            val back = parts(editor).single()
            // All five voice fields are compared in one list, so a mismatch shows every value at
            // once.
            assertEquals(listOf(1, "Aixia", 30, 70, 2), back.run { listOf(voiceSource, voiceName, voiceConfig.speedRatePercent, voiceConfig.pitchRatePercent, voiceSpeakerGender) })
            val image = back.mediaItemEntities.single()
            // The image must be a file with content on disk, not just a path.
            assertTrue(image.isImage && File(image.path).length() > 0)
        }

        // From the device's copy.
        close(openFromMyDrafts().also { assertSameDraft(it) })

        // The device forgets the draft and its materials: it comes from the server, the image downloaded again.
        AppDatabaseHelper.getHelper().getDao(DraftBean::class.java).deleteBuilder().delete()
        // With the draft and material tables emptied, reopening can only rebuild the draft from
        // the server.
        AppDatabaseHelper.getHelper().getDao(OssMaterialModel::class.java).deleteBuilder().delete()
        val editor = openFromMyDrafts()
        assertSameDraft(editor)
        // A path under ossDownload shows the image was fetched again rather than found locally.
        assertTrue(parts(editor).single().mediaItemEntities.single().path.contains("ossDownload"))
        // The server still holds exactly one draft with the first id, so reopening did not save a
        // second copy.
        assertEquals(id, serverDrafts().single()["draftboxId"].asString)
    }

    @Test
    fun myDraftsListsAndDeletesDrafts() {
        // Two drafts are saved directly through the API with empty data, so no editor or service
        // is needed.
        listOf("第一稿", "第二稿").forEach { post("producevideo/draftbox/save/v2", "title" to it, "sdata" to "{}") }
        val main = uploadOptions()
        assertTrue(idleUntil { main.findViewById<TextView>(R.id.tv_my_create)!!.text.toString() == "我的制作 (2)" })
        main.findViewById<View>(R.id.my_create_right)!!.performClick()
        val drafts = next(main, MyDraftListActivity::class.java)
        val list = drafts.findViewById<RecyclerView>(R.id.draft_recycler_view)!!
        // Only rows with a bound view holder give a title, and mapNotNull skips the rest.
        fun titles() = (0 until (list.adapter?.itemCount ?: 0)).mapNotNull { i ->
            list.findViewHolderForAdapterPosition(i)?.itemView?.findViewById<TextView>(R.id.tv_draft_title)?.text?.toString()
        }
        // The titles are compared as a set because the test does not fix their order.
        assertTrue(idleUntil { titles().toSet() == setOf("第二稿", "第一稿") })

        // Manage: the first one chosen and deleted, here and on the server.
        val kept = titles()[1]
        // In manage mode tapping a row selects it, and the delete button removes what is selected.
        drafts.findViewById<View>(R.id.draft_manage_text)!!.performClick()
        assertTrue(idleUntil { list.findViewHolderForAdapterPosition(0) != null })
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        drafts.findViewById<View>(R.id.draft_delete_button)!!.performClick()
        // The remaining row must be the one that was second, both in the list and in the server's
        // list.
        assertTrue(idleUntil { titles() == listOf(kept) })
        assertEquals(listOf(kept), serverDrafts().map { it["title"].asString })
    }
}

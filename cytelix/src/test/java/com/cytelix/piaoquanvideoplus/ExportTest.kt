package com.cytelix.piaoquanvideoplus

import android.content.ContentValues
import android.content.Intent
import android.graphics.Bitmap
import android.provider.MediaStore
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.cytelix.piaoquanvideoplus.activity.upload.ChooseCoverActivity
import com.cytelix.piaoquanvideoplus.album.matisse.internal.entity.Item
import com.cytelix.piaoquanvideoplus.common.upload.VideoUploadManager
import com.cytelix.piaoquanvideoplus.util.SPUtils
import com.cytelix.piaoquanvideoplus.util.currentUser
import com.cytelix.piaoquanvideoplus.videocreate.activity.VideoChooseMusicActivity
import com.cytelix.piaoquanvideoplus.videocreate.activity.VideoCreateActivity
import com.cytelix.piaoquanvideoplus.videocreate.activity.VideoMuxerActivity
import com.cytelix.piaoquanvideoplus.videocreate.adapter.TextSpeechListAdapter
import com.cytelix.piaoquanvideoplus.videocreate.bean.MediaItemEntity
import com.cytelix.piaoquanvideoplus.videocreate.media.MediaSelectionSpec
import com.cytelix.piaoquanvideoplus.videocreate.service.DraftHandleService
import com.cytelix.piaoquanvideoplus.videocreate.util.CreateUtil
import com.cytelix.piaoquanvideoplus.videocreate.view.VideoCreatePartView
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
import org.robolectric.shadows.ShadowMediaPlayer
import java.io.File

/** A draft is composed into one video (frames, then the ffmpeg sound steps) and goes on to be published. */
@RunWith(RobolectricTestRunner::class)
class ExportTest {
    private lateinit var server: stubs.server.BackendServer

    @Before
    fun setUp() {
        TestBackend.start()
        server = TestBackend.server!!
        loginWithAlbum()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.RECORD_AUDIO")
        SPUtils.getInstance(Constants.SPTAG).put(Constants.UI_TIPS, true)
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
    }

    /** The screens the test opened; the host closes them after it, so that they take no later test's draft events. */
    private val started = mutableListOf<ActivityController<*>>()

    private fun <T : ActivityController<*>> T.kept(): T = apply { started.add(this) }

    @After
    fun tearDown() {
        started.asReversed().forEach { it.pause().stop().destroy() }
        MediaSelectionSpec.release()
        VideoUploadManager.clearAllUpload()
        currentUser = null
        server.stop()
    }

    private fun run(vararg command: String): String {
        val p = ProcessBuilder(*command).redirectErrorStream(true).start()
        return p.inputStream.bufferedReader().readText().trim().also { assertEquals(it, 0, p.waitFor()) }
    }

    /** A photo (a PNG, also under a .gif name) and a three-second clip with its own sound, in the device's album. */
    private fun fillAlbum(photo: String = "photo.png") {
        val resolver = RuntimeEnvironment.getApplication().contentResolver
        for ((name, mime) in listOf(photo to "image/" + photo.substringAfterLast('.'), "clip.mp4" to "video/mp4")) {
            val uri = resolver.insert(MediaStore.Files.getContentUri("external"), ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, name)
                put(MediaStore.MediaColumns.MIME_TYPE, mime)
                put(MediaStore.MediaColumns.WIDTH, 160)
                put(MediaStore.MediaColumns.HEIGHT, 120)
                put(MediaStore.Video.VideoColumns.DURATION, if (name == "clip.mp4") 3000 else 0)
            })!!
            val path: String = resolver.query(uri, arrayOf(MediaStore.MediaColumns.DATA), null, null, null)!!.use { it.moveToFirst(); it.getString(0) }
            File(path).parentFile!!.mkdirs()
            if (name == photo) File(path).outputStream().use { Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
            else run("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "testsrc=size=160x120:rate=25", "-f", "lavfi", "-i", "sine=f=300",
                "-t", "3", "-pix_fmt", "yuv420p", "-c:a", "aac", "-f", "mp4", path)
        }
    }

    private fun parts(editor: VideoCreateActivity) = editor.findViewById<VideoCreatePartView>(R.id.video_create_part_view)!!.getAllParts()

    /** The album's photo or clip goes into the current part. */
    private fun addMedia(editor: VideoCreateActivity, video: Boolean) {
        editor.findViewById<View>(R.id.video_create_add_media)!!.performClick()
        val album = editor.findViewById<RecyclerView>(R.id.video_create_album_recycler_view)!!
        assertTrue(idleUntil { (album.adapter?.itemCount ?: 0) == 2 })
        val position = (album.adapter as BaseQuickAdapter<*, *>).data.indexOfFirst { (it as MediaItemEntity).isVideo == video }
        assertTrue(idleUntil { album.findViewHolderForAdapterPosition(position) != null })
        album.findViewHolderForAdapterPosition(position)!!.itemView.findViewById<View>(R.id.video_create_media_count_container)!!.performClick()
        assertTrue(idleUntil { editor.currentPart.mediaItemEntities.any { it.isVideo == video } })
        editor.onBackPressed()
    }

    /** The current part's subtitle, written and voiced from the voice panel (as in VoiceMusicTest). */
    private fun voiceSubtitle(editor: VideoCreateActivity, text: String) {
        editor.findViewById<View>(R.id.video_create_add_voice)!!.performClick()
        val input = editor.findViewById<RecyclerView>(R.id.create_input_recycler_view)!!
        assertTrue(idleUntil { input.findViewHolderForAdapterPosition(0) != null })
        input.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        assertTrue(idleUntil { editor.findViewById<EditText>(R.id.video_create_text_edit) != null })
        editor.findViewById<EditText>(R.id.video_create_text_edit)!!.setText(text)
        editor.findViewById<View>(R.id.video_create_add_voice)!!.performClick()
        assertTrue(idleUntil { editor.currentPart.lastSentenceText == text && editor.currentPart.sentenceVoiceCompleted })
        // A speaker, previewed, is used: the part is voiced by it.
        val speakers = editor.findViewById<RecyclerView>(R.id.voice_all_recycler_view)!!
        assertTrue(idleUntil { speakers.findViewHolderForAdapterPosition(0) != null })
        speakers.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        assertTrue(idleUntil { (speakers.adapter as TextSpeechListAdapter).data[0].playing })
        editor.findViewById<View>(R.id.voice_bottom_voice_use)!!.performClick()
        assertTrue(idleUntil { editor.currentPart.voiceSource == 1 && editor.currentPart.sentenceVoiceCompleted })
        editor.onBackPressed()
    }

    /** The first piece of the music chooser's first category, used as background music (downloaded from the server). */
    private fun chooseMusic(editor: VideoCreateActivity) {
        editor.findViewById<View>(R.id.video_create_add_music)!!.performClick()
        val request: Intent = shadowOf(editor).nextStartedActivity
        val chooser = Robolectric.buildActivity(VideoChooseMusicActivity::class.java, request).setup().visible().kept().get()
        // The categories come from the server, then the first one's page and its pieces.
        val pager = chooser.findViewById<View>(R.id.video_choose_music_list_viewPager)!!
        assertTrue(idleUntil { pager.findViewById<RecyclerView>(R.id.music_list_recycler_view)
            ?.let { (it.adapter as BaseQuickAdapter<*, *>).data.isNotEmpty() && it.findViewHolderForAdapterPosition(0) != null } == true })
        val list = pager.findViewById<RecyclerView>(R.id.music_list_recycler_view)!!
        list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.music_use_button)!!.performClick()
        shadowOf(editor).receiveResult(request, shadowOf(chooser).resultCode, shadowOf(chooser).resultIntent)
        assertTrue(idleUntil { File(editor.mBgMusicBean!!.path).isFile })
    }

    /** The editor, from the main screen's upload tab, over an album whose picture is [photo]. */
    private fun openEditor(photo: String = "photo.png"): VideoCreateActivity {
        fillAlbum(photo)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().visible().kept().get()
        val options = openUploadOptions(main)
        options.findViewById<View>(R.id.video_create_container)!!.performClick()
        val editor = Robolectric.buildActivity(VideoCreateActivity::class.java, shadowOf(options).nextStartedActivity).setup().visible().kept().get()
        // The host starts the draft service the editor asks for.
        val app = RuntimeEnvironment.getApplication()
        val serviceIntent = generateSequence { shadowOf(app).nextStartedService }.first { it.component?.className == DraftHandleService::class.java.name }
        Robolectric.buildService(DraftHandleService::class.java, serviceIntent).create().startCommand(0, 1)
        return editor
    }

    /** The editor, from the main screen's upload tab, with a draft of two parts (the photo with its subtitle voiced, then the
     *  clip) and background music, sent to compose. */
    private fun composeDraft(): VideoMuxerActivity {
        val editor = openEditor()

        // Part one: the photo, its subtitle voiced.
        addMedia(editor, video = false)
        voiceSubtitle(editor, "春天来了。")
        // Part two: the clip.
        val list = editor.findViewById<VideoCreatePartView>(R.id.video_create_part_view)!!.findViewById<RecyclerView>(R.id.part_recycler_view)!!
        assertTrue(idleUntil { list.findViewHolderForAdapterPosition(0) != null })
        list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.part_add_part)!!.performClick()
        addMedia(editor, video = true)
        assertEquals(2, parts(editor).size)
        chooseMusic(editor)
        editor.findViewById<View>(R.id.button_next)!!.performClick()
        val next: Intent = shadowOf(editor).nextStartedActivity
        assertEquals(VideoMuxerActivity::class.java.name, next.component!!.className)
        return Robolectric.buildActivity(VideoMuxerActivity::class.java, next).setup().visible().kept().get()
    }

    private fun within(seconds: Int, done: () -> Boolean) = (1..seconds / 10).any { idleUntil(done) }

    /** The mean level (dB) of the file's sound from [from] s, for [length] s. */
    private fun level(path: String, from: Double, length: Double) = Regex("mean_volume: (-?[0-9.]+) dB").find(
        run("ffmpeg", "-ss", "$from", "-t", "$length", "-i", path, "-vn", "-af", "volumedetect", "-f", "null", "-"))!!.groupValues[1].toDouble()

    private fun probe(path: String, stream: String) =
        run("ffprobe", "-v", "error", "-select_streams", stream, "-show_entries", "stream=duration", "-of", "default=nw=1:nk=1", path).toDouble()

    @Test
    fun aDraftOfTwoPartsIsComposedIntoAVideoWithSoundAndGoesToThePublishScreen() {
        val muxer = composeDraft()
        val parts = VideoMuxerActivity.sCreateParts.toList()
        var next: Intent? = null
        assertTrue(within(120) { next = shadowOf(muxer).nextStartedActivity; next != null })
        assertEquals(ChooseCoverActivity::class.java.name, next!!.component!!.className)
        assertTrue(muxer.isFinishing)
        assertTrue(next!!.getStringExtra("projectId")!!.startsWith("p-"))

        // The video has a sound track as long as its picture, which lasts as long as the parts.
        val path = next!!.getParcelableExtra<Item>("selectedMediaItem")!!.uri.path!!
        assertTrue(path, path.endsWith("_Silent_AudioMerge_BgMusic.mp4"))
        val seconds = CreateUtil.calculatePartsDuration(parts, false) / 1000.0
        assertEquals(seconds, probe(path, "v:0"), 0.2)
        assertEquals(probe(path, "v:0"), probe(path, "a:0"), 0.2)
        // The music sounds through the clip's part; the voice over it in the photo's part, which lasts as long as the voice.
        val voice = CreateUtil.calculatePartDuration(parts[0]) / 1000.0
        val music = level(path, voice + 0.2, seconds - voice - 0.4)
        val voiced = level(path, 0.0, voice)
        assertTrue("$music dB", music > -40)
        assertTrue("$voiced dB over $music dB", voiced > music + 3)

        // The publish screen opens with it (the device reads the picture's size from the file): its upload takes that file.
        Robolectric.buildActivity(ChooseCoverActivity::class.java, next).setup().visible().kept().get()
        assertEquals(path, VideoUploadManager.getAllUploads().single().videoPath)
    }

    @Test
    fun aPartWithAGifThatHasNoFramesIsStillComposed() {
        val editor = openEditor(photo = "photo.gif")
        addMedia(editor, video = false)
        assertTrue(parts(editor)[0].mediaItemEntities.single().isGif)
        editor.findViewById<View>(R.id.button_next)!!.performClick()
        val muxer = Robolectric.buildActivity(VideoMuxerActivity::class.java, shadowOf(editor).nextStartedActivity).setup().visible().kept().get()

        // The GIF's decoder finds no frame and says so: its slot is drawn to its end and the video goes on to be published.
        var next: Intent? = null
        assertTrue(within(120) { next = shadowOf(muxer).nextStartedActivity; next != null })
        assertEquals(ChooseCoverActivity::class.java.name, next!!.component!!.className)
    }
}

package com.cytelix.piaoquanvideoplus

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.SeekBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cytelix.piaoquanvideoplus.database.dao.UserDao
import com.cytelix.piaoquanvideoplus.database.model.UserModel
import com.cytelix.piaoquanvideoplus.bean.VideoChooseMusicCategoryNameBean
import com.cytelix.piaoquanvideoplus.util.SPUtils
import com.cytelix.piaoquanvideoplus.util.currentUser
import com.cytelix.piaoquanvideoplus.videocreate.activity.MusicSearchActivity
import com.cytelix.piaoquanvideoplus.videocreate.activity.VideoChooseMusicActivity
import com.cytelix.piaoquanvideoplus.videocreate.activity.VideoCreateActivity
import com.cytelix.piaoquanvideoplus.videocreate.adapter.TextSpeechListAdapter
import com.cytelix.piaoquanvideoplus.videocreate.fragment.VideoChooseMusicListFragment
import com.cytelix.piaoquanvideoplus.videocreate.view.VoicePlayerView
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import java.io.File

/** Subtitles voiced by speech synthesis, the speaker's choice, background music. */
@RunWith(RobolectricTestRunner::class)
class VoiceMusicTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun startServer() = TestBackend.start()

        @AfterClass
        @JvmStatic
        fun stopServer() = TestBackend.stop()

        fun ffprobe(path: String, entry: String): String {
            val p = ProcessBuilder("ffprobe", "-v", "error", "-show_entries", entry, "-of", "default=nw=1:nk=1", path).start()
            return p.inputStream.bufferedReader().readText().trim().also { p.waitFor() }
        }
    }

    @Before
    fun login() {
        val user = UserModel().apply { uid = 1001; accessToken = "token-1001"; nickName = "阿明" }
        UserDao.updateCurrentUser(user)
        currentUser = user
        shadowOf(RuntimeEnvironment.getApplication())
            .grantPermissions("android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.RECORD_AUDIO")
        SPUtils.getInstance(Constants.SPTAG).put(Constants.UI_TIPS, true)
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
    }

    @After
    fun logout() {
        currentUser = null
    }

    /** From the main screen's upload tab, "compose" opens the editor. */
    private fun openEditor(): VideoCreateActivity {
        val options = openUploadOptions(Robolectric.buildActivity(MainActivity::class.java).setup().visible().get())
        options.findViewById<View>(R.id.video_create_container)!!.performClick()
        return Robolectric.buildActivity(VideoCreateActivity::class.java, shadowOf(options).nextStartedActivity).setup().visible().get()
    }

    /** Opens the voice panel, writes the current part's subtitle, and the panel's button splits and voices it. */
    private fun writeSubtitle(editor: VideoCreateActivity, text: String) {
        editor.findViewById<View>(R.id.video_create_add_voice)!!.performClick()
        val input = editor.findViewById<RecyclerView>(R.id.create_input_recycler_view)!!
        assertTrue("${input.width}x${input.height}", idleUntil { input.findViewHolderForAdapterPosition(0) != null })
        input.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        assertTrue(idleUntil { editor.findViewById<EditText>(R.id.video_create_text_edit) != null })
        editor.findViewById<EditText>(R.id.video_create_text_edit)!!.setText(text)
        editor.findViewById<View>(R.id.video_create_add_voice)!!.performClick()
    }

    private fun voiced(editor: VideoCreateActivity, text: String) = idleUntil {
        editor.currentPart.lastSentenceText == text && editor.currentPart.sentenceVoiceCompleted
    }

    @Test
    fun aSubtitleIsSplitIntoSentencesEachVoicedAsAnMp3WithItsLength() {
        val editor = openEditor()
        writeSubtitle(editor, "春天来了。花都开了！")
        assertTrue(voiced(editor, "春天来了。花都开了！"))
        val sentences = editor.currentPart.sentenceTexts
        assertEquals(listOf("春天来了。", "花都开了！"), sentences.map { it.text })
        sentences.forEach {
            assertEquals("mp3", ffprobe(it.voicePath, "format=format_name"))
            val ms = (ffprobe(it.voicePath, "format=duration").toDouble() * 1000).toInt()
            assertEquals(ms, it.voiceDuration)
            assertTrue(it.voiceDuration > 500)
        }
        assertEquals(View.VISIBLE, editor.findViewById<VoicePlayerView>(R.id.voice_player_view)!!.visibility)

        // An emptied subtitle is one empty sentence, voiced as the half-second pause that follows every sentence; the player hides.
        editor.findViewById<EditText>(R.id.video_create_text_edit)!!.setText("")
        editor.findViewById<View>(R.id.video_create_add_voice)!!.performClick()
        assertTrue(voiced(editor, ""))
        assertEquals(listOf(""), editor.currentPart.sentenceTexts.map { it.text })
        assertEquals(View.GONE, editor.findViewById<VoicePlayerView>(R.id.voice_player_view)!!.visibility)
    }

    @Test
    fun aChosenSpeakerWithItsSpeedAndPitchIsPreviewedAndVoicesThePartAgain() {
        val editor = openEditor()
        writeSubtitle(editor, "你好，欢迎来看。")
        assertTrue(voiced(editor, "你好，欢迎来看。"))
        val before = editor.currentPart.sentenceTexts.map { it.voicePath }

        val all = editor.findViewById<RecyclerView>(R.id.voice_all_recycler_view)!!
        assertTrue(idleUntil { all.adapter!!.itemCount == 3 })
        // The speed and pitch, then the speaker: it is previewed (synthesised, then played).
        editor.findViewById<SeekBar>(R.id.speed_seek_bar)!!.progress = 70
        editor.findViewById<SeekBar>(R.id.pitch_seek_bar)!!.progress = 40
        assertEquals("40", editor.findViewById<TextView>(R.id.speed_value_text)!!.text.toString())
        idleUntil { all.findViewHolderForAdapterPosition(2) != null }
        all.findViewHolderForAdapterPosition(2)!!.itemView.performClick()
        val speaker = (all.adapter as TextSpeechListAdapter).data[2]
        assertTrue(speaker.selected)
        assertTrue(idleUntil { speaker.playing })
        assertEquals("小刚", editor.findViewById<TextView>(R.id.voice_bottom_voice_name_text)!!.text.toString())

        // Favoured with its speed and pitch: the server keeps it as "小刚-1", and the next editor lists it from there.
        editor.findViewById<View>(R.id.voice_bottom_favorite_icon)!!.performClick()
        val favourites = { e: VideoCreateActivity -> (e.findViewById<RecyclerView>(R.id.voice_favorite_recycler_view)!!.adapter as TextSpeechListAdapter).data }
        assertTrue(idleUntil { favourites(editor).map { it.favoriteName } == listOf("小刚-1") })

        // Applied to the part: its voice is made again with this speaker.
        editor.findViewById<View>(R.id.voice_bottom_voice_use)!!.performClick()
        assertTrue(idleUntil { editor.currentPart.voiceName == "Xiaogang" && editor.currentPart.sentenceVoiceCompleted })
        assertEquals(1, editor.currentPart.voiceSource)
        assertEquals(70, editor.currentPart.voiceConfig.speedRatePercent)
        assertEquals(40, editor.currentPart.voiceConfig.pitchRatePercent)
        val after = editor.currentPart.sentenceTexts.map { it.voicePath }
        assertNotEquals(before, after)
        after.forEach { assertEquals("mp3", ffprobe(it, "format=format_name")) }
        val next = openEditor()
        assertTrue(idleUntil { favourites(next).map { Triple(it.favoriteName, it.voiceData.voice, it.voiceConfig.speedRatePercent) } == listOf(Triple("小刚-1", "Xiaogang", 70)) })
    }

    /** A favourite whose removal the server refuses (here: logged out) stays listed and the failure is told; once accepted it goes. */
    @Test
    fun aFavouriteWhoseRemovalTheServerRefusesStaysListed() {
        // User 1002, so that the favourite list of the other tests' user 1001 stays as they expect.
        val user = UserModel().apply { uid = 1002; accessToken = "token-1002"; nickName = "小红" }
        UserDao.updateCurrentUser(user)
        currentUser = user
        val editor = openEditor()
        writeSubtitle(editor, "你好。")
        assertTrue(voiced(editor, "你好。"))
        val all = editor.findViewById<RecyclerView>(R.id.voice_all_recycler_view)!!
        assertTrue(idleUntil { all.adapter!!.itemCount == 3 && all.findViewHolderForAdapterPosition(2) != null })
        all.findViewHolderForAdapterPosition(2)!!.itemView.performClick()
        editor.findViewById<View>(R.id.voice_bottom_favorite_icon)!!.performClick()
        val favourites = editor.findViewById<RecyclerView>(R.id.voice_favorite_recycler_view)!!
        val names = { (favourites.adapter as TextSpeechListAdapter).data.map { it.favoriteName } }
        assertTrue(idleUntil { names() == listOf("小刚-1") && favourites.findViewHolderForAdapterPosition(0) != null })
        val heart = { favourites.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.voice_favorite_image)!! }

        currentUser = null
        heart().performClick()
        assertTrue(idleUntil { ShadowToast.getTextOfLatestToast() == "取消收藏失败，请重试" })
        assertEquals(listOf("小刚-1"), names())

        currentUser = user
        heart().performClick()
        assertTrue(idleUntil { names().isEmpty() })
        assertEquals("取消收藏成功", ShadowToast.getTextOfLatestToast())
    }

    /** The editor's "music" button opens the chooser; it is run to its answer, which goes back to the editor. */
    private fun chooseMusic(editor: VideoCreateActivity, choose: (VideoChooseMusicActivity) -> Activity?) {
        editor.findViewById<View>(R.id.video_create_add_music)!!.performClick()
        val request = shadowOf(editor).nextStartedActivityForResult
        assertEquals(VideoChooseMusicActivity::class.java.name, request.intent.component!!.className)
        val chooser = Robolectric.buildActivity(VideoChooseMusicActivity::class.java, request.intent).setup().visible().get()
        val last = choose(chooser)
        assertTrue(chooser.isFinishing)
        last?.let { assertTrue(it.isFinishing) }
        shadowOf(editor).receiveResult(request.intent, shadowOf(chooser).resultCode, shadowOf(chooser).resultIntent)
    }

    private fun row(list: RecyclerView, name: String): View {
        assertTrue(idleUntil { (0 until (list.adapter?.itemCount ?: 0)).any { list.findViewHolderForAdapterPosition(it) != null && findByText(list.findViewHolderForAdapterPosition(it)!!.itemView, name).isNotEmpty() } })
        return (0 until list.adapter!!.itemCount).mapNotNull { list.findViewHolderForAdapterPosition(it)?.itemView }
            .first { findByText(it, name).isNotEmpty() }
    }

    private fun search(chooser: VideoChooseMusicActivity, keyword: String): MusicSearchActivity {
        chooser.findViewById<View>(R.id.search_layout)!!.performClick()
        val intent: Intent = shadowOf(chooser).nextStartedActivity
        val search = Robolectric.buildActivity(MusicSearchActivity::class.java, intent).setup().visible().get()
        search.findViewById<EditText>(R.id.music_search_input)!!.apply { setText(keyword); onEditorAction(EditorInfo.IME_ACTION_SEARCH) }
        return search
    }

    @Test
    fun backgroundMusicIsChosenFromACategoryAndBySearchAndRemoved() {
        val editor = openEditor()
        // From the first category: tapping plays it, "use" hands it to the editor.
        chooseMusic(editor) { chooser ->
            val categories = chooser.findViewById<RecyclerView>(R.id.music_category_recycler_view)!!
            assertTrue(idleUntil { categories.adapter!!.itemCount == 3 })
            val list = chooser.findViewById<View>(R.id.video_choose_music_list_viewPager)!!.findViewById<RecyclerView>(R.id.music_list_recycler_view)!!
            row(list, "步行").performClick()
            assertTrue(idleUntil { chooser.audioPlayer.isPlaying })
            row(list, "步行").findViewById<View>(R.id.music_use_button)!!.performClick()
            null
        }
        assertEquals("m2", editor.mBgMusicBean!!.mediaId)
        assertTrue(idleUntil { File(editor.mBgMusicBean!!.path).isFile })

        // By search: another piece replaces it.
        chooseMusic(editor) { chooser ->
            val search = search(chooser, "夜曲")
            val list = search.findViewById<RecyclerView>(R.id.music_list_recycler_view)!!
            row(list, "夜曲").performClick()
            row(list, "夜曲").findViewById<View>(R.id.music_use_button)!!.performClick()
            search
        }
        assertEquals("m3", editor.mBgMusicBean!!.mediaId)

        // The music in use reads "stop using" in the chooser, which removes it from the editor.
        editor.findViewById<View>(R.id.video_create_add_music)!!.performClick()
        val request = shadowOf(editor).nextStartedActivityForResult
        val chooser = Robolectric.buildActivity(VideoChooseMusicActivity::class.java, request.intent).setup().visible().get()
        val list = search(chooser, "夜曲").findViewById<RecyclerView>(R.id.music_list_recycler_view)!!
        val use = row(list, "夜曲").findViewById<TextView>(R.id.music_use_button)!!
        assertEquals("取消使用", use.text.toString())
        use.performClick()
        assertNull(editor.mBgMusicBean)
    }

    @Test
    fun unfavouringTheLastFavouriteShowsTheEmptyFavouritesPage() {
        val editor = openEditor()
        editor.findViewById<View>(R.id.video_create_add_music)!!.performClick()
        val chooser = Robolectric.buildActivity(VideoChooseMusicActivity::class.java, shadowOf(editor).nextStartedActivityForResult.intent).setup().visible().get()
        val categories = chooser.findViewById<RecyclerView>(R.id.music_category_recycler_view)!!
        assertTrue(idleUntil { categories.adapter!!.itemCount == 3 })
        val list = chooser.findViewById<View>(R.id.video_choose_music_list_viewPager)!!.findViewById<RecyclerView>(R.id.music_list_recycler_view)!!
        row(list, "步行").findViewById<View>(R.id.music_favorite_image)!!.performClick()
        // The favourites page holds it; unfavoured there, the page is empty again.
        row(categories, Constants.favoriteName).performClick()
        val page = chooser.supportFragmentManager.fragments.filterIsInstance<VideoChooseMusicListFragment>()
            .first { it.arguments?.getParcelable<VideoChooseMusicCategoryNameBean>(VideoChooseMusicListFragment.ARG_CATEGORY)?.id == Constants.favoriteId }.requireView()
        val favourites = page.findViewById<RecyclerView>(R.id.music_list_recycler_view)!!
        row(favourites, "步行").findViewById<View>(R.id.music_favorite_image)!!.performClick()
        assertTrue(idleUntil { favourites.adapter!!.itemCount == 0 })
        assertEquals(View.VISIBLE, page.findViewById<View>(R.id.music_list_empty_layout)!!.visibility)
    }
}

/*
 * Drives the video editor through Robolectric on a 360×800dp screen, from the main screen's upload
 * tab to the composer. Each test first logs in user 1001 and grants storage permissions, and
 * afterwards releases MediaSelectionSpec and clears the user. openEditor builds a fresh
 * VideoCreateActivity from the intent the options page starts, and parts and partChild read the
 * editor's part list and the views of one part's row. The tests cover the refusal to go on without
 * content, adding, filling and deleting parts, the first-use tips flag, where the edit mode's bars
 * lie around the player, and the options page closing.
 */
package com.cytelix.piaoquanvideoplus

import android.content.Intent
import android.graphics.Rect
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cytelix.piaoquanvideoplus.database.dao.UserDao
import com.cytelix.piaoquanvideoplus.database.model.UserModel
import com.cytelix.piaoquanvideoplus.util.SPUtils
import com.cytelix.piaoquanvideoplus.util.currentUser
import com.cytelix.piaoquanvideoplus.videocreate.activity.VideoCreateActivity
import com.cytelix.piaoquanvideoplus.videocreate.adapter.CreateTextAdapter
import com.cytelix.piaoquanvideoplus.videocreate.activity.VideoMuxerActivity
import com.cytelix.piaoquanvideoplus.videocreate.media.MediaSelectionSpec
import com.cytelix.piaoquanvideoplus.videocreate.view.VideoCreatePartView
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** On a phone-sized screen (the editor's preview page is taller than Robolectric's default screen). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h800dp")
class VideoCreateTest {
    /**
     * One server serves every test of the class: it is started before the first test and stopped
     * after the last.
     */
    companion object {
        @BeforeClass
        @JvmStatic
        fun startServer() = TestBackend.start()

        @AfterClass
        @JvmStatic
        fun stopServer() = TestBackend.stop()
    }

    @Before
    fun login() {
        // The same user is written to UserDao and to the global currentUser, so both agree before
        // any activity is built.
        val user = UserModel().apply { uid = 1001; accessToken = "token-1001"; nickName = "阿明" }
        UserDao.updateCurrentUser(user)
        currentUser = user
        // Storage permissions are granted on the application's shadow, so permission checks for
        // the album pass.
        shadowOf(RuntimeEnvironment.getApplication())
            .grantPermissions("android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE")
    }

    @After
    fun logout() {
        // Runs after every test, pass or fail, releasing MediaSelectionSpec and clearing the
        // logged-in user.
        MediaSelectionSpec.release()
        currentUser = null
    }

    /** From the main screen's upload tab, the options page's choice [choiceId] opens the editor. */
    private fun openEditor(choiceId: Int): VideoCreateActivity {
        // Every call builds a new main screen, and openUploadOptions brings up the options page
        // from it.
        val options = openUploadOptions(Robolectric.buildActivity(MainActivity::class.java).setup().visible().get())
        options.findViewById<View>(choiceId)!!.performClick()
        // Under Robolectric the click only records the started intent. The editor is built from
        // that exact intent below, so it gets whatever extras the options page set.
        val intent: Intent = shadowOf(options).nextStartedActivity
        // Fails at once if the choice started some other screen.
        assertEquals(VideoCreateActivity::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(VideoCreateActivity::class.java, intent).setup().visible().get()
    }

    /**
     * Reads the list afresh from the part view on each call, so a count taken after a click sees
     * the change.
     */
    private fun parts(editor: VideoCreateActivity) = editor.findViewById<VideoCreatePartView>(R.id.video_create_part_view)!!.getAllParts()

    private fun partChild(editor: VideoCreateActivity, position: Int, id: Int): View {
        val list = editor.findViewById<VideoCreatePartView>(R.id.video_create_part_view)!!.findViewById<RecyclerView>(R.id.part_recycler_view)!!
        // A row's holder exists only once the RecyclerView has laid it out. This wait's result is
        // not asserted, so a row that never appears fails on the !! below.
        idleUntil { list.findViewHolderForAdapterPosition(position) != null }
        return list.findViewHolderForAdapterPosition(position)!!.itemView.findViewById<View>(id)!!
    }

    /**
     * Looks from the window's decor view down, not only inside the content view.
     */
    private fun decorText(editor: VideoCreateActivity, text: String) = findByText(editor.window.decorView, text)

    @Test
    fun composeWritesPartsWithTextAndMediaAndRefusesToGoOnWithoutContent() {
        addAlbumImage()
        // A UI_TIPS value of true marks the first-use tips as seen: the second test sets it false
        // and expects it true after the tips. The editor therefore opens here with no tips in the
        // way.
        SPUtils.getInstance(Constants.SPTAG).put(Constants.UI_TIPS, true)
        val editor = openEditor(R.id.video_create_container)

        // Nothing written yet: the editor refuses to compose.
        editor.findViewById<View>(R.id.button_next)!!.performClick()
        // With no text or media, next shows the message "请您先编辑内容～" instead of starting a screen.
        // The message's "确认" button is then tapped to close it.
        assertTrue(idleUntil { decorText(editor, "请您先编辑内容～").isNotEmpty() })
        decorText(editor, "确认").first().performClick()

        // The first part's subtitle text.
        val input = editor.findViewById<RecyclerView>(R.id.create_input_recycler_view)!!
        assertTrue(idleUntil { input.findViewHolderForAdapterPosition(0) != null })
        // Tapping the first input row opens the text field. The text is read back from part 0 with
        // no wait, so it must reach the part as it is set.
        input.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        assertTrue(idleUntil { editor.findViewById<EditText>(R.id.video_create_text_edit) != null })
        editor.findViewById<EditText>(R.id.video_create_text_edit)!!.setText("春天的第一段")
        assertEquals("春天的第一段", parts(editor)[0].originalText)

        // A second part after the first one, selected at once; an album image goes into it, and out again.
        val add = partChild(editor, 0, R.id.part_add_part)
        // isShown also needs every parent to be visible, so the add button must really be on
        // screen, not only set VISIBLE.
        assertTrue(add.isShown)
        add.performClick()
        // The new part comes after part 0 and becomes the selected one, which is where the album
        // image below goes.
        assertEquals(2, parts(editor).size)
        assertTrue(parts(editor)[1].selected)
        editor.findViewById<View>(R.id.video_create_add_media)!!.performClick()
        val album = editor.findViewById<RecyclerView>(R.id.video_create_album_recycler_view)!!
        assertTrue(idleUntil { album.findViewHolderForAdapterPosition(0) != null })
        // The count badge, not the whole row, adds the image to the selected part. The wait allows
        // for the part being updated later.
        album.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.video_create_media_count_container)!!.performClick()
        assertTrue(idleUntil { parts(editor)[1].mediaItemEntities.size == 1 })
        val strip = editor.findViewById<RecyclerView>(R.id.select_media_recycler_view)!!
        assertTrue(idleUntil { strip.findViewHolderForAdapterPosition(0) != null })
        // The delete icon in the selected-media strip takes the image out again, which leaves part
        // 1 empty.
        strip.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.voice_delete_icon)!!.performClick()
        assertTrue(idleUntil { parts(editor)[1].mediaItemEntities.isEmpty() })

        // The empty second part is deleted from its settings; the first, with its text, stays.
        editor.onBackPressed()
        // After back is pressed, tapping part 1's content opens its settings, and their delete
        // removes that part.
        partChild(editor, 1, R.id.part_content_container).performClick()
        assertTrue(idleUntil { editor.findViewById<View>(R.id.part_setting_delete) != null })
        editor.findViewById<View>(R.id.part_setting_delete)!!.performClick()
        // Only part 0's text is left, so the delete took the empty selected part and not the
        // first.
        assertEquals(listOf("春天的第一段"), parts(editor).map { it.originalText })

        // With content the editor goes on to compose.
        editor.findViewById<View>(R.id.button_next)!!.performClick()
        // Now that part 0 has text, next starts VideoMuxerActivity.
        assertEquals(VideoMuxerActivity::class.java.name, shadowOf(editor).nextStartedActivity.component!!.className)
    }

    @Test
    fun imageTextOpensTheTextEditorAfterTheFirstUseTipsAndTheElectronicAlbumOpensTheAlbum() {
        addAlbumImage()
        // A UI_TIPS value of false means the tips are not yet seen, so the editor opens with them.
        SPUtils.getInstance(Constants.SPTAG).put(Constants.UI_TIPS, false)
        val editor = openEditor(R.id.image_txt_2video)
        // The first-use tips come first, one tap each; then the text editor opens by itself.
        val tips = (editor.window.decorView as android.view.ViewGroup).let { d -> (0 until d.childCount).map { d.getChildAt(it) } }
            .single { it is com.cytelix.piaoquanvideoplus.videocreate.view.VideoCreateTipsView }
        // single requires exactly one VideoCreateTipsView among the decor view's direct children.
        // The taps begin only once that view is visible.
        assertTrue(idleUntil { tips.visibility == View.VISIBLE })
        // Seven taps get past the tips, after which the editor has stored UI_TIPS as true.
        repeat(7) { tips.performClick() }
        assertTrue(SPUtils.getInstance(Constants.SPTAG).getBoolean(Constants.UI_TIPS, false))
        val input = editor.findViewById<RecyclerView>(R.id.create_input_recycler_view)!!
        // The text editor counts as open once the input list holds exactly one entry and that
        // entry is an InputEntity.
        assertTrue(idleUntil { (input.adapter as CreateTextAdapter).data.singleOrNull() is CreateTextAdapter.InputEntity })
        assertEquals("预览", editor.findViewById<TextView>(R.id.button_next)!!.text.toString())
        // Both read in the edit mode's top bar: "预览" does not cover "段落".
        val paragraphs = editor.findViewById<View>(R.id.part_bar_view)!!
        assertTrue(idleUntil { paragraphs.isShown && paragraphs.height > 0 })
        // getGlobalVisibleRect returns false when no part of the view is on screen. Each of these
        // asserts therefore also proves the view is visible before the rectangles are compared.
        val next = Rect().also { assertTrue(editor.findViewById<View>(R.id.button_next)!!.getGlobalVisibleRect(it)) }
        val bar = Rect().also { assertTrue(paragraphs.getGlobalVisibleRect(it)) }
        // Rect.intersects is false for rectangles that only share an edge, so bars that merely
        // touch still pass. On failure the message prints both rectangles.
        assertFalse("$next $bar", Rect.intersects(next, bar))
        // Nothing of the edit mode lies over the player.
        val player = Rect().also { assertTrue(editor.findViewById<View>(R.id.media_preview_player)!!.getGlobalVisibleRect(it)) }
        // Any of these five views overlapping the player's visible rectangle fails the test.
        for (id in listOf(R.id.video_create_part_view, R.id.part_bar_view, R.id.video_create_button_bar, R.id.select_media_recycler_view, R.id.video_create_input_view)) {
            val view = Rect().also { editor.findViewById<View>(id)!!.getGlobalVisibleRect(it) }
            assertFalse("$player $view", Rect.intersects(player, view))
        }
        // Back to the paragraphs and in again: 素材 stays in reach and opens the media panel.
        paragraphs.performClick()
        // In preview the part strip lies below the voice row (40dp, shown with a voice), clear of its play button.
        assertTrue(idleUntil { editor.findViewById<View>(R.id.video_create_part_view)!!.top >= editor.findViewById<View>(R.id.media_preview_player)!!.bottom + editor.findViewById<View>(R.id.voice_player_view)!!.layoutParams.height })
        val media = editor.findViewById<View>(R.id.video_create_add_media)!!
        // The media button must still be on screen after leaving the edit mode and coming back.
        // Tapping it shows the media panel at once, with no wait.
        assertTrue(media.isShown)
        media.performClick()
        assertTrue(editor.findViewById<View>(R.id.video_create_media_view)!!.isShown)

        // The electronic album opens the editor on the album's images (the tips are seen by now).
        val album = openEditor(R.id.ll_e_albums)
        // The media panel is VISIBLE as soon as this editor is set up, before any tap.
        assertEquals(View.VISIBLE, album.findViewById<View>(R.id.video_create_media_view)!!.visibility)
        val list = album.findViewById<RecyclerView>(R.id.video_create_album_recycler_view)!!
        // The list counts as filled once its adapter has any item. A missing adapter counts as
        // zero.
        assertTrue(idleUntil { (list.adapter?.itemCount ?: 0) > 0 })
    }

    @Test
    fun theSeeThroughOptionsPageClosesWithItsWindow() {
        // The options page is built on its own here, not reached from the main screen.
        val page = Robolectric.buildActivity(com.cytelix.piaoquanvideoplus.activity.UploadOptionsActivity::class.java).setup().visible().get()
        assertTrue(idleUntil { page.findViewById<View>(R.id.close_window_button) != null })
        page.findViewById<View>(R.id.close_window_button)!!.performClick()
        // isFinishing becomes true once finish() has been called, so the click must close the
        // page.
        assertTrue(page.isFinishing)
    }
}

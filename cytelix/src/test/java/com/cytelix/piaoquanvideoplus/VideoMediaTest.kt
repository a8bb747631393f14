/*
 * Drives the editor's media panel under Robolectric. Files written into the media store's album,
 * and results of an online search, are added to the current part, and MediaEditActivity is checked
 * for one item at a time. addToAlbum inserts a media store row, reads back the DATA path it was
 * given and writes the file there, so the album lists real content. openMediaPanel, searchOnline
 * and openOnline build on each other, each carrying the same editor forward, while touch sends a
 * short synthetic drag to a view. Before each test user 1001 is logged in, storage permissions are
 * granted and the tips are marked seen; afterwards MediaSelectionSpec is released and the user
 * cleared.
 */
package com.cytelix.piaoquanvideoplus

import android.content.ContentValues
import android.graphics.Bitmap
import android.os.SystemClock
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.SeekBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cytelix.piaoquanvideoplus.database.dao.UserDao
import com.cytelix.piaoquanvideoplus.database.model.UserModel
import com.cytelix.piaoquanvideoplus.util.SPUtils
import com.cytelix.piaoquanvideoplus.util.currentUser
import com.cytelix.piaoquanvideoplus.videocreate.activity.MediaEditActivity
import com.cytelix.piaoquanvideoplus.videocreate.activity.VideoCreateActivity
import com.cytelix.piaoquanvideoplus.videocreate.bean.AlbumMediaItem
import com.cytelix.piaoquanvideoplus.videocreate.bean.MaterialMediaItem
import com.cytelix.piaoquanvideoplus.videocreate.media.MediaSelectionSpec
import com.cytelix.piaoquanvideoplus.videocreate.view.VideoCreatePartView
import com.cytelix.piaoquanvideoplus.videocreate.view.rangeslider.RangeSlider
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertArrayEquals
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
import java.io.File
import java.net.URL

/** The editor's media choice: the album and the online materials go into the part; one item's trim and volume. */
@RunWith(RobolectricTestRunner::class)
class VideoMediaTest {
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
        val user = UserModel().apply { uid = 1001; accessToken = "token-1001"; nickName = "阿明" }
        UserDao.updateCurrentUser(user)
        currentUser = user
        shadowOf(RuntimeEnvironment.getApplication())
            .grantPermissions("android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE")
        // A UI_TIPS value of true marks the first-use tips as seen, so no tips come up in these
        // tests.
        SPUtils.getInstance(Constants.SPTAG).put(Constants.UI_TIPS, true)
    }

    @After
    fun logout() {
        // Runs after every test, even one that fails.
        MediaSelectionSpec.release()
        currentUser = null
    }

    /** A file of the device's album (written where the media store keeps it); its path. */
    private fun addToAlbum(name: String, mime: String, duration: Long, write: (File) -> Unit): String {
        val resolver = RuntimeEnvironment.getApplication().contentResolver
        // The mime type picks the table: a type starting with "image" goes to the images table,
        // and any other type goes to videos.
        val table = if (mime.startsWith("image")) MediaStore.Images.Media.EXTERNAL_CONTENT_URI else MediaStore.Video.Media.EXTERNAL_CONTENT_URI
        val uri = resolver.insert(table, ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, name)
            put(MediaStore.MediaColumns.MIME_TYPE, mime)
            put(MediaStore.MediaColumns.WIDTH, 64)
            put(MediaStore.MediaColumns.HEIGHT, 48)
            // DURATION is written for images too. addImage passes 0, and addVideo passes 10 000
            // ms, the clip length that the trim test divides into quarters.
            put(MediaStore.Video.VideoColumns.DURATION, duration)
        })!!
        // The media store picks the file's location, and its DATA column is read back as the path.
        // The first row is read without a check, and use closes the cursor.
        val path: String = resolver.query(uri, arrayOf(MediaStore.MediaColumns.DATA), null, null, null)!!.use { it.moveToFirst(); it.getString(0) }
        // The parent folders may not exist yet, so they are created before write fills the file.
        write(File(path).apply { parentFile!!.mkdirs() })
        return path
    }

    /**
     * A blank 64×48 PNG, the same size written to the row's WIDTH and HEIGHT.
     */
    private fun addImage() = addToAlbum("photo.png", "image/png", 0) { file ->
        file.outputStream().use { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /**
     * The clip's bytes are fetched from the URL held in the backend.url system property, so that
     * property must point at a server that serves /media/video/clip.mp4.
     */
    private fun addVideo() = addToAlbum("clip.mp4", "video/mp4", 10_000) { it.writeBytes(URL(System.getProperty("backend.url") + "/media/video/clip.mp4").readBytes()) }

    /** The editor as the main screen's upload tab opens it (compose), with its media panel open. */
    private fun openMediaPanel(): VideoCreateActivity {
        // Every call builds a new main screen and a new editor, and the editor gets the exact
        // intent the options page started.
        val options = openUploadOptions(Robolectric.buildActivity(MainActivity::class.java).setup().visible().get())
        options.findViewById<View>(R.id.video_create_container)!!.performClick()
        val editor = Robolectric.buildActivity(VideoCreateActivity::class.java, shadowOf(options).nextStartedActivity).setup().visible().get()
        // Tapping the media button opens the media panel, and nothing is waited on before the
        // editor is returned.
        editor.findViewById<View>(R.id.video_create_add_media)!!.performClick()
        return editor
    }

    /**
     * The part currently selected in the part view. The !! fails the test if no part is current.
     */
    private fun part(editor: VideoCreateActivity) = editor.findViewById<VideoCreatePartView>(R.id.video_create_part_view)!!.getCurrentPart()!!

    /**
     * Taps the count badge of the row at position once that row is laid out. It is the badge, not
     * the row itself, that adds the item to the current part.
     */
    private fun tapBadge(list: RecyclerView, position: Int) {
        assertTrue(idleUntil { list.findViewHolderForAdapterPosition(position) != null })
        list.findViewHolderForAdapterPosition(position)!!.itemView.findViewById<View>(R.id.video_create_media_count_container)!!.performClick()
    }

    private fun touch(view: View, vararg xs: Float) {
        // Every event shares one down time and sits at half the view's height, each 50 ms after
        // the one before. For xs (a, b, c), the press comes at time, the move at time + 50 and the
        // release at time + 100.
        val time = SystemClock.uptimeMillis()
        xs.forEachIndexed { i, x ->
            val action = if (i == 0) MotionEvent.ACTION_DOWN else if (i == xs.lastIndex) MotionEvent.ACTION_UP else MotionEvent.ACTION_MOVE
            view.dispatchTouchEvent(MotionEvent.obtain(time, time + i * 50, action, x, view.height / 2f, 0))
        }
    }

    @Test
    fun albumImageAndAnOnlineSearchResultAreDownloadedIntoThePart() {
        val photo = addImage()
        val editor = openMediaPanel()
        tapBadge(editor.findViewById(R.id.video_create_album_recycler_view)!!, 0)
        assertTrue(idleUntil { part(editor).mediaItemEntities.size == 1 })
        // Row 0's badge adds the album image, and the part then holds one item whose path is the
        // file addImage wrote.
        assertEquals(photo, part(editor).mediaItemEntities[0].path)

        // Online: the keyword's images and videos come from the server; an image is chosen and downloaded.
        val found = searchOnline(editor)
        // Every result is cast to MaterialMediaItem. The set check needs at least one video and at
        // least one non-video among the results.
        val items = (found.adapter as com.chad.library.adapter.base.BaseQuickAdapter<*, *>).data.map { it as MaterialMediaItem }
        assertEquals(setOf(true, false), items.map { it.isVideo }.toSet())
        // The first image among the results is chosen. Its download fills the item's path later,
        // so the wait checks that the path is non-empty as well as the count.
        val image = items.indexOfFirst { it.isImage }
        tapBadge(found, image)
        assertTrue(idleUntil { part(editor).mediaItemEntities.size == 2 && part(editor).mediaItemEntities[1].path.isNotEmpty() })
        val chosen = part(editor).mediaItemEntities[1] as MaterialMediaItem
        // The downloaded file must match the bytes served at the item's imageUrl exactly.
        assertArrayEquals(URL(items[image].imageUrl).readBytes(), File(chosen.path).readBytes())
        // Items keep the order in which they were added: the album image first, the online one
        // second.
        assertEquals(listOf(AlbumMediaItem::class.java, MaterialMediaItem::class.java), part(editor).mediaItemEntities.map { it.javaClass })
    }

    /**
     * Searched from the decor view's root view rather than from the editor's content view.
     */
    private fun findEdit(editor: VideoCreateActivity): EditText? =
        editor.window.decorView.rootView.findViewById(R.id.media_edit_search)

    /** The online list of the media panel after a search for 猫咪 (a 15 s video and its cover). */
    private fun searchOnline(editor: VideoCreateActivity): RecyclerView {
        editor.findViewById<View>(R.id.media_tab_net)!!.performClick()
        editor.findViewById<View>(R.id.video_create_search_container)!!.performClick()
        // The search field is awaited because it is only looked for after the net tab and then the
        // search container have been tapped.
        assertTrue(idleUntil { findEdit(editor) != null })
        findEdit(editor)!!.setText("猫咪")
        // The search is started the way the keyboard's search key would start it, through
        // onEditorAction with IME_ACTION_SEARCH.
        findEdit(editor)!!.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        val found = editor.findViewById<RecyclerView>(R.id.video_create_net_material_recycler_view)!!
        // The list counts as loaded once its data holds both videos and non-videos. An adapter of
        // another type gives null, which keeps the wait going.
        assertTrue(idleUntil { (found.adapter as? com.chad.library.adapter.base.BaseQuickAdapter<*, *>)?.data?.map { (it as MaterialMediaItem).isVideo }?.toSet()?.size == 2 })
        return found
    }

    /** The online item of the kind tapped: the editing screen it opens. */
    private fun openOnline(video: Boolean): MediaEditActivity {
        val editor = openMediaPanel()
        val found = searchOnline(editor)
        // The first result of the requested kind. If there is none the index is -1, and the wait
        // below can never be met.
        val at = (found.adapter as com.chad.library.adapter.base.BaseQuickAdapter<*, *>).data.indexOfFirst { (it as MaterialMediaItem).isVideo == video }
        assertTrue(idleUntil { found.findViewHolderForAdapterPosition(at) != null })
        // Tapping the whole row, unlike its badge, starts MediaEditActivity, which is then built
        // from that intent.
        found.findViewHolderForAdapterPosition(at)!!.itemView.performClick()
        val next = shadowOf(editor).nextStartedActivity
        assertEquals(MediaEditActivity::class.java.name, next.component!!.className)
        return Robolectric.buildActivity(MediaEditActivity::class.java, next).setup().visible().get()
    }

    @Test
    fun anOnlineVideoOpenedForEditingShowsItsFramesOnceDownloaded() {
        val edit = openOnline(video = true)
        val frames = edit.findViewById<RecyclerView>(R.id.video_frame_recycler_view)!!
        // The frame list fills only once the video is downloaded, and five frames are expected for
        // this clip.
        assertTrue(idleUntil { frames.adapter!!.itemCount == 5 })
        // The 15 s result's duration shows as "00:15".
        assertEquals("00:15", edit.findViewById<TextView>(R.id.video_duration_text)!!.text.toString())
    }

    @Test
    fun anOnlinePictureOpenedForEditingLosesTheSpinnerOnceDownloaded() {
        val edit = openOnline(video = false)
        val spinner = edit.findViewById<View>(R.id.download_loading_view)!!
        // The operation controls turn VISIBLE once the picture is downloaded.
        assertTrue(idleUntil { edit.findViewById<View>(R.id.edit_operation_container)!!.visibility == View.VISIBLE })
        assertTrue(spinner.visibility != View.VISIBLE && spinner.animation == null) // a turning view is drawn even when gone
    }

    @Test
    fun editingOneVideoKeepsItsTrimAndVolumeOnThatItem() {
        // An image and a video are added and the badges of rows 0 and 1 tapped. Which row holds
        // which is not assumed, so the video is found by isVideo.
        addImage()
        addVideo()
        val editor = openMediaPanel()
        val album = editor.findViewById<RecyclerView>(R.id.video_create_album_recycler_view)!!
        tapBadge(album, 0)
        tapBadge(album, 1)
        assertTrue(idleUntil { part(editor).mediaItemEntities.size == 2 })
        val videoAt = part(editor).mediaItemEntities.indexOfFirst { it.isVideo }
        // The item is kept as an object reference. The trim and volume checks below read this
        // reference, so the editing screen must change this very item.
        val video = part(editor).mediaItemEntities[videoAt]

        val strip = editor.findViewById<RecyclerView>(R.id.select_media_recycler_view)!!
        assertTrue(idleUntil { strip.findViewHolderForAdapterPosition(videoAt) != null })
        // Tapping a selected item's row in the strip opens MediaEditActivity for that item.
        strip.findViewHolderForAdapterPosition(videoAt)!!.itemView.performClick()
        val next = shadowOf(editor).nextStartedActivity
        assertEquals(MediaEditActivity::class.java.name, next.component!!.className)
        val edit = Robolectric.buildActivity(MediaEditActivity::class.java, next).setup().visible().get()
        val slider = edit.findViewById<RangeSlider>(R.id.range_slider)!!
        // Dragging waits until the slider is visible and laid out, because its width sets the drag
        // points.
        assertTrue(idleUntil { slider.visibility == View.VISIBLE && slider.width > 0 })

        // The left pin dragged to a quarter, the right one to three quarters of the 10 s clip.
        val pin = 12 * edit.resources.displayMetrics.density
        val span = slider.width - 2 * pin
        // For example, a 360 px slider at density 1 gives pin 12 and span 336. The left pin is
        // pressed at 12 and released at 96, a quarter of the span, so the start is 10 000 ms × 1/4
        // = 2500 ms.
        touch(slider, pin, pin + span / 4)
        // In the same example the right pin moves from 348 to 12 + 252 = 264, three quarters of
        // the span, which gives an end of 7500 ms.
        touch(slider, slider.width - pin, pin + span * 3 / 4)
        assertEquals(2500L, video.startTime)
        assertEquals(7500L, video.endTime)

        val volume = edit.findViewById<SeekBar>(R.id.video_volume_seek_bar)!!
        // The bar is pressed at its middle and released at 30% of its track between the paddings,
        // about 30 out of 100. The range 25..35 leaves room on either side.
        touch(volume, volume.width / 2f, volume.paddingLeft + (volume.width - volume.paddingLeft - volume.paddingRight) * 0.3f)
        assertTrue(video.volume in 25..35)
        // The image's volume stays at 100, so the change reached the video alone.
        assertEquals(100, part(editor).mediaItemEntities.first { it.isImage }.volume)
    }
}

package com.cytelix.piaoquanvideoplus

import android.content.ContentValues
import android.graphics.Bitmap
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.os.HandlerThread
import android.provider.MediaStore
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.cytelix.piaoquanvideoplus.util.SPUtils
import com.cytelix.piaoquanvideoplus.util.currentUser
import com.cytelix.piaoquanvideoplus.videocreate.activity.VideoCreateActivity
import com.cytelix.piaoquanvideoplus.videocreate.adapter.PreviewAllPartAdapter
import com.cytelix.piaoquanvideoplus.videocreate.bean.MediaItemEntity
import com.cytelix.piaoquanvideoplus.videocreate.media.MediaPreViewPlayer
import com.cytelix.piaoquanvideoplus.videocreate.media.MediaSelectionSpec
import com.cytelix.piaoquanvideoplus.videocreate.opengl.drawer.BitmapDrawer
import com.cytelix.piaoquanvideoplus.videocreate.view.PreViewAllWindow
import com.cytelix.piaoquanvideoplus.videocreate.view.VideoCreatePartView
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
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource
import java.io.File

/** Preview of one part and of all parts: the timeline runs through every item (the video through its decoder) and ends. */
@RunWith(RobolectricTestRunner::class)
class VideoPreviewTest {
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
        loginWithAlbum()
        SPUtils.getInstance(Constants.SPTAG).put(Constants.UI_TIPS, true)
    }

    @After
    fun release() {
        MediaSelectionSpec.release()
        currentUser = null
    }

    /** An album file of 64×48 (a video of one second); its path. */
    private fun albumFile(name: String, mime: String, bytes: ByteArray): String {
        val values = ContentValues()
        listOf(MediaStore.MediaColumns.WIDTH to 64, MediaStore.MediaColumns.HEIGHT to 48, MediaStore.Video.VideoColumns.DURATION to 1000)
            .forEach { values.put(it.first, it.second) }
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name)
        values.put(MediaStore.MediaColumns.MIME_TYPE, mime)
        val resolver = RuntimeEnvironment.getApplication().contentResolver
        val cursor = resolver.query(resolver.insert(MediaStore.Files.getContentUri("external"), values)!!, arrayOf(MediaStore.MediaColumns.DATA), null, null, null)!!
        val file = cursor.use { it.moveToFirst(); File(it.getString(0)) }
        file.parentFile!!.mkdirs()
        file.writeBytes(bytes)
        return file.path
    }

    private fun tapAlbumItem(editor: VideoCreateActivity, path: String) {
        editor.findViewById<View>(R.id.video_create_add_media)!!.performClick()
        val album = editor.findViewById<RecyclerView>(R.id.video_create_album_recycler_view)!!
        assertTrue(idleUntil { (album.adapter?.itemCount ?: 0) == 2 })
        val position = (album.adapter as BaseQuickAdapter<*, *>).data.indexOfFirst { (it as MediaItemEntity).path == path }
        assertTrue(idleUntil { album.findViewHolderForAdapterPosition(position) != null })
        album.findViewHolderForAdapterPosition(position)!!.itemView.findViewById<View>(R.id.video_create_media_count_container)!!.performClick()
    }

    /**
     * Waits until the player plays and then until it has stopped; what it showed on the way: its pictures' drawers in
     * order, then "video" if it started a video's decoders (their first frame replaces the picture once decoded).
     */
    private fun playThrough(player: MediaPreViewPlayer): List<Any> {
        val seen = mutableListOf<Any>()
        var video = false
        fun look() {
            player.mFrameDrawer?.javaClass?.let { if (seen.lastOrNull() != it) seen.add(it) }
            video = video || player.mPreviewVideoCodecPlayer != null
        }
        assertTrue(idleUntil { look(); !player.isStop() })
        assertTrue(idleUntil { look(); player.isStop() })
        return seen.take(1) + if (video) listOf("video") else listOf()
    }

    @Test
    fun previewPlaysEveryItemOfThePartThenEveryPartToTheirEnd() {
        val png = java.io.ByteArrayOutputStream().also { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val image = albumFile("photo.png", "image/png", png.toByteArray())
        val video = albumFile("clip.mp4", "video/mp4", ByteArray(256))
        // What the device's media framework reads of the clip: its size, and one sample of its video track.
        listOf(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH to "64", MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT to "48",
            MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION to "0", MediaMetadataRetriever.METADATA_KEY_DURATION to "1000").forEach { ShadowMediaMetadataRetriever.addMetadata(video, it.first, it.second) }
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(video),
            MediaFormat.createVideoFormat("video/avc", 64, 48).apply { setLong(MediaFormat.KEY_DURATION, 1_000_000L) }, ByteArray(256))

        val options = openUploadOptions(Robolectric.buildActivity(MainActivity::class.java).setup().visible().get())
        options.findViewById<View>(R.id.video_create_container)!!.performClick()
        val editor = Robolectric.buildActivity(VideoCreateActivity::class.java, shadowOf(options).nextStartedActivity).setup().visible().get()
        val partView = editor.findViewById<VideoCreatePartView>(R.id.video_create_part_view)!!

        // The first part shows the image; a second one the image, then the video.
        tapAlbumItem(editor, image)
        assertTrue(idleUntil { partView.getAllParts()[0].mediaItemEntities.size == 1 })
        val parts = partView.findViewById<RecyclerView>(R.id.part_recycler_view)!!
        assertTrue(idleUntil { parts.findViewHolderForAdapterPosition(0) != null })
        parts.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.part_add_part)!!.performClick()
        tapAlbumItem(editor, image)
        tapAlbumItem(editor, video)
        assertTrue(idleUntil { partView.getAllParts()[1].mediaItemEntities.size == 2 })

        // Back in preview, the second part plays its 3 s: the image, then the video through its decoders; then it stops.
        val player = editor.findViewById<MediaPreViewPlayer>(R.id.media_preview_player)!!
        editor.onBackPressed()
        assertEquals(listOf(BitmapDrawer::class.java, "video"), playThrough(player))
        val progress = player.findViewById<TextView>(R.id.preview_player_progress_text)!!
        assertEquals("00:03 /00:03", progress.text.toString())
        assertEquals(View.VISIBLE, player.findViewById<View>(R.id.preview_player_play_icon)!!.visibility)

        // Preview of all parts: both parts, one after the other, 5 s in all; the part list follows.
        editor.findViewById<View>(R.id.button_preview_all)!!.performClick()
        val window = PreViewAllWindow.preViewAllWindow!!
        val allPlayer = window.findViewById<MediaPreViewPlayer>(R.id.media_all_preview_player)!!
        assertEquals(listOf(BitmapDrawer::class.java, "video"), playThrough(allPlayer))
        assertEquals("00:05 /00:05", allPlayer.findViewById<TextView>(R.id.preview_player_progress_text)!!.text.toString())
        val list = window.findViewById<RecyclerView>(R.id.media_all_preview_part_list)!!
        assertEquals(1, (list.adapter as PreviewAllPartAdapter).selectedPosition)
    }

    @Test
    fun aPreviewReleasedWhilePausedEndsItsRenderThread() {
        val png = java.io.ByteArrayOutputStream().also { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val image = albumFile("photo.png", "image/png", png.toByteArray())
        albumFile("clip.mp4", "video/mp4", ByteArray(256))
        val options = openUploadOptions(Robolectric.buildActivity(MainActivity::class.java).setup().visible().get())
        options.findViewById<View>(R.id.video_create_container)!!.performClick()
        val editor = Robolectric.buildActivity(VideoCreateActivity::class.java, shadowOf(options).nextStartedActivity).setup().visible().get()
        tapAlbumItem(editor, image)
        assertTrue(idleUntil { editor.findViewById<VideoCreatePartView>(R.id.video_create_part_view)!!.getAllParts()[0].mediaItemEntities.size == 1 })
        val player = editor.findViewById<MediaPreViewPlayer>(R.id.media_preview_player)!!
        editor.onBackPressed()
        assertTrue(idleUntil { !player.isStop() })

        // Paused, the render thread waits for the play button; released, it ends.
        player.findViewById<View>(R.id.root_play_view)!!.performClick()
        val renderThread = MediaPreViewPlayer::class.java.getDeclaredField("mRequestRendererHandlerThread")
            .apply { isAccessible = true }.get(player) as HandlerThread
        assertTrue(idleUntil { renderThread.state == Thread.State.WAITING && renderThread.stackTrace.any { it.className == MediaPreViewPlayer::class.java.name && it.methodName == "handleMessage" } })
        player.release()
        assertTrue(idleUntil { !renderThread.isAlive })
    }
}

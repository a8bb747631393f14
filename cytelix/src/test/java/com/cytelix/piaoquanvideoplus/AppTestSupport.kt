package com.cytelix.piaoquanvideoplus

import android.content.Intent
import android.os.Looper
import android.view.View
import com.cytelix.piaoquanvideoplus.activity.UploadOptionsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Lets the main looper run (RxAndroid's main thread here) until done() holds, for at most ten seconds. */
fun idleUntil(done: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + 10_000
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        if (done()) return true
        Thread.sleep(20)
    }
    return done()
}

/** The see-through upload options page that the main screen's upload tab opens, its window shown. */
fun openUploadOptions(main: MainActivity): UploadOptionsActivity {
    main.findViewById<View>(R.id.tab_upload)!!.performClick()
    var started: Intent? = null
    assertTrue(idleUntil { started = shadowOf(main).nextStartedActivity; started != null })
    assertEquals(UploadOptionsActivity::class.java.name, started!!.component!!.className)
    val page = Robolectric.buildActivity(UploadOptionsActivity::class.java, started).setup().visible().get()
    assertTrue(idleUntil { page.findViewById<View>(R.id.my_create_right) != null })
    return page
}

/** The views under root whose text is text. */
fun findByText(root: android.view.View, text: String): List<android.widget.TextView> {
    val found = mutableListOf<android.widget.TextView>()
    fun walk(v: android.view.View) {
        if (v is android.widget.TextView && v.text?.toString() == text) found.add(v)
        if (v is android.view.ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
    }
    walk(root)
    return found
}

/** Starts the backend stand-in for a test class and points the app at it. */
object TestBackend {
    var server: stubs.server.BackendServer? = null
        private set

    fun start(port: Int = 0) {
        server = stubs.server.BackendServer.start(port)
        System.setProperty("backend.url", server!!.url())
        // the OSS host of the server's upload tokens is reached through its OSS proxy
        System.setProperty("http.proxyHost", "127.0.0.1")
        System.setProperty("http.proxyPort", server!!.ossProxyPort().toString())
    }

    fun stop() {
        server?.stop()
    }
}

/** User 1001 logged in as the app keeps a login, with the storage permissions the album asks for. */
fun loginWithAlbum() {
    val user = com.cytelix.piaoquanvideoplus.database.model.UserModel().apply { uid = 1001; accessToken = "token-1001"; nickName = "阿明" }
    com.cytelix.piaoquanvideoplus.database.dao.UserDao.updateCurrentUser(user)
    com.cytelix.piaoquanvideoplus.util.currentUser = user
    shadowOf(org.robolectric.RuntimeEnvironment.getApplication())
        .grantPermissions("android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE")
}

/** A 64x48 PNG in the device's album. */
fun addAlbumImage() {
    val resolver = org.robolectric.RuntimeEnvironment.getApplication().contentResolver
    val uri = resolver.insert(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, android.content.ContentValues().apply {
        put(android.provider.MediaStore.MediaColumns.DISPLAY_NAME, "photo.png")
        put(android.provider.MediaStore.MediaColumns.MIME_TYPE, "image/png")
        put(android.provider.MediaStore.MediaColumns.WIDTH, 64)
        put(android.provider.MediaStore.MediaColumns.HEIGHT, 48)
    })!!
    val path: String = resolver.query(uri, arrayOf(android.provider.MediaStore.MediaColumns.DATA), null, null, null)!!.use { it.moveToFirst(); it.getString(0) }
    java.io.File(path).apply { parentFile!!.mkdirs() }.outputStream().use {
        android.graphics.Bitmap.createBitmap(64, 48, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it)
    }
}

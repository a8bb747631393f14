package com.cytelix.piaoquanvideoplus.album.matisse.internal.model

import android.database.Cursor
import android.os.Handler
import android.os.Looper
import androidx.fragment.app.FragmentActivity
import com.cytelix.piaoquanvideoplus.album.matisse.internal.entity.Album
import com.cytelix.piaoquanvideoplus.album.matisse.internal.loader.AlbumMediaLoader

/** Loads one album's images and videos for a screen and hands the cursor to the callbacks (on the main thread). */
class AlbumMediaCollection {
    private var activity: FragmentActivity? = null
    private var callbacks: AlbumMediaCallbacks? = null

    fun onCreate(activity: FragmentActivity, callbacks: AlbumMediaCallbacks) {
        this.activity = activity
        this.callbacks = callbacks
    }

    /** The editor's load: images and videos of the album. */
    fun loadFromVideoCreate(album: Album) {
        val activity = activity ?: return
        val callbacks = callbacks ?: return
        Handler(Looper.getMainLooper()).post {
            if (this.callbacks === callbacks && !activity.isDestroyed) AlbumMediaLoader.load(activity, album).use { callbacks.onAlbumMediaLoad(it) }
        }
    }

    fun onDestroy() {
        callbacks?.onAlbumMediaReset()
        callbacks = null
        activity = null
    }

    interface AlbumMediaCallbacks {
        fun onAlbumMediaLoad(cursor: Cursor)
        fun onAlbumMediaReset()
    }
}

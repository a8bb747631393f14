package com.cytelix.piaoquanvideoplus.album.matisse.internal.model

import android.database.Cursor
import android.os.Handler
import android.os.Looper
import androidx.fragment.app.FragmentActivity
import com.cytelix.piaoquanvideoplus.album.matisse.internal.loader.AlbumLoader

/** Loads the album list for a screen and hands its cursor to the callbacks (on the main thread); keeps the chosen album. */
class AlbumCollection {
    private var activity: FragmentActivity? = null
    private var callbacks: AlbumCallbacks? = null
    private var withVideoAlbum = false
    private var cursor: Cursor? = null
    var currentSelection = 0
        private set

    fun onCreate(activity: FragmentActivity, callbacks: AlbumCallbacks, withVideoAlbum: Boolean) {
        this.activity = activity
        this.callbacks = callbacks
        this.withVideoAlbum = withVideoAlbum
    }

    fun loadAlbums() {
        val activity = activity ?: return
        Handler(Looper.getMainLooper()).post {
            if (callbacks != null && !activity.isDestroyed) {
                // the last list stays open for the callbacks until the next one (or the end)
                cursor?.close()
                cursor = AlbumLoader.load(activity, withVideoAlbum)
                callbacks?.onAlbumLoad(cursor)
            }
        }
    }

    fun setStateCurrentSelection(currentSelection: Int) {
        this.currentSelection = currentSelection
    }

    fun onDestroy() {
        cursor?.close()
        cursor = null
        callbacks?.onAlbumReset()
        callbacks = null
        activity = null
    }

    interface AlbumCallbacks {
        fun onAlbumLoad(cursor: Cursor?)
        fun onAlbumReset()
    }
}

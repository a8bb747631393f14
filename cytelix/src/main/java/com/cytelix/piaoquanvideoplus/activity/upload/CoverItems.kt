package com.cytelix.piaoquanvideoplus.activity.upload

import android.graphics.Bitmap
import com.cytelix.piaoquanvideoplus.util.FileUtils
import com.shuyu.gsyvideoplayer.listener.GSYVideoShotListener
import kotlin.concurrent.thread

/**
 * One cover of the chooser. An empty path is a cover still being made. action: 1 screenshot,
 * 2 frame of the video, 3 from the album, 4 the video's current cover.
 */
class CoverItem(var imagePath: String, var isSelected: Boolean = false, val action: Int = 2)

/** The picked video as shown: rotation, displayed width and height, and the covers' height/width rate. */
class AlbumVideoMediaInfo(val rotateDegree: Int, val width: Int, val height: Int, val rate: Float)

/** Takes a screenshot's result: a captured frame is saved off the main thread, a ready cover is added as is. */
class ScreenShotResultHandler(private val activity: ChooseCoverActivity) : (Bitmap?, CoverItem?) -> Unit {
    override fun invoke(bitmap: Bitmap?, coverItem: CoverItem?) {
        if (bitmap != null) {
            thread { ScreenShotSaveAction(activity, bitmap).invoke() }
        } else if (coverItem != null) {
            activity.addCoverItemFromScreenShot(coverItem)
        }
    }
}

/** Hands the player's captured frame on to the result. */
class ScreenShotListener(private val result: (Bitmap?, CoverItem?) -> Unit) : GSYVideoShotListener {
    override fun getBitmap(bitmap: Bitmap?) {
        result.invoke(bitmap, null)
    }
}

/** A saved screenshot becomes a new cover of the chooser, on the main thread. */
internal class ScreenShotSaveListener(private val action: ScreenShotSaveAction) : FileUtils.SaveListener {
    override fun onSave(path: String?) {
        if (path.isNullOrBlank()) return
        action.activity.runOnUiThread {
            action.activity.addCoverItemFromScreenShot(CoverItem(path, isSelected = false, action = 1))
        }
    }
}

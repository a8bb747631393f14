package com.cytelix.piaoquanvideoplus.activity.upload

import android.graphics.Bitmap
import com.cytelix.piaoquanvideoplus.util.FileUtils
import com.cytelix.piaoquanvideoplus.util.Utils
import java.io.File

/**
 * Runs as a no-argument function. It rotates the captured bitmap by the video's rotateDegree unless
 * that is 0 or 180, then saves it as a GUID-named .jpg in the activity's cover directory.
 * ScreenShotSaveListener receives the result.
 */
internal class ScreenShotSaveAction(
    val activity: ChooseCoverActivity, private val
    screenShotBitmap: Bitmap
) : () -> Unit {
    override fun invoke() {
        val rotatedBitmap = if (activity.mAlbumVideoMediaInfo.rotateDegree != 0
            && activity.mAlbumVideoMediaInfo.rotateDegree != 180) {
            // 做一次旋转
            FileUtils.rotateBitmap(screenShotBitmap, activity.mAlbumVideoMediaInfo.rotateDegree)
        } else {
            screenShotBitmap
        }
        FileUtils.saveBitmap(
            rotatedBitmap,
            File(activity.mCoverImageDirPath, Utils.getGUID() + ".jpg"),
            ScreenShotSaveListener(this@ScreenShotSaveAction)
        )
    }
}

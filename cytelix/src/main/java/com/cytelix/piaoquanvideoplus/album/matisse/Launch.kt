/*
 * Entry points for the album picker: a storage-permission check, a login-gated upload check that
 * hands off to UploadAvailableCheckAction, a single-video picker and a permission-gated
 * single-image picker with crop ratios. Plain-function wrappers give Java callers static forms. A
 * failure notification helper is also here.
 */
package com.cytelix.piaoquanvideoplus.album.matisse

import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.os.SystemClock
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

import com.cytelix.piaoquanvideoplus.R
import com.cytelix.piaoquanvideoplus.album.VideoFilter
import com.cytelix.piaoquanvideoplus.util.doAfterLogin
import com.cytelix.piaoquanvideoplus.util.isLogin
import com.cytelix.piaoquanvideoplus.util.Utils
import com.tbruyelle.rxpermissions2.RxPermissions

import io.reactivex.Observer
import io.reactivex.disposables.Disposable

/**
 * True only when both write and read storage permissions are granted; either one missing gives
 * false.
 */
fun hasStoragePermission(context: Context): Boolean {
    return ContextCompat.checkSelfPermission(context, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED &&
            ContextCompat.checkSelfPermission(context, "android.permission.READ_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED
}


/**
 * Login state is read before doAfterLogin runs, so the action can tell whether the user was
 * already logged in; it uses this to pick a 0 or 500 ms delay before the callback.
 */
fun Activity.uploadAvailableCheck(callback: () -> Unit) {
    val isLogin = isLogin()
    doAfterLogin(this, "登录后即可发布", UploadAvailableCheckAction(this, callback, isLogin))
}

/**
 * 打开相册，选择一个视频用于上传
 */
fun Activity.launchAlbumForVideoUpload() {
    // Picks exactly one video with VideoFilter applied, so clips under 5000 in duration are
    // refused; the result comes back under request code 10000, which the caller must match.
    Matisse.from(this)
            .choose(MimeType.ofVideo())
            .countable(false)
            .maxSelectable(1)
            .restrictOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
            .addFilter(VideoFilter())
            .thumbnailScale(0.85f)
            .showSingleMediaType(true)
            .theme(R.style.Matisse_Piaoquan)
            .forResult(10000)
}


/**
 * 申请存储权限后打开图片选择框，按给定比例裁切
 */
fun FragmentActivity.launchAlbumForImage(requestCode: Int, xAspectRatio: Int, yAspectRatio: Int) {
    // Permissions are requested on every call; RxPermissions emits a single Boolean that is true
    // only when all requested permissions are granted.
    RxPermissions(this)
            .request("android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE")
            .subscribe(object : Observer<Boolean> {
                override fun onSubscribe(d: Disposable) {}
                override fun onNext(t: Boolean) {
                    if (t) {
                        // The crop ratios are passed through unchanged, and the pick is returned
                        // under the caller's requestCode.
                        Matisse.from(this@launchAlbumForImage)
                                .choose(MimeType.ofImage())
                                .countable(false)
                                .maxSelectable(1)
                                .restrictOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
                                .thumbnailScale(0.85f)
                                .showSingleMediaType(true)
                                .theme(R.style.Matisse_Piaoquan)
                                .cropXAspectRatio(xAspectRatio)
                                .cropYAspectRatio(yAspectRatio)
                                .forResult(requestCode)

                    } else {
                        Toast.makeText(this@launchAlbumForImage, R.string.permission_request_denied, Toast.LENGTH_LONG).show()
                    }
                }

                override fun onError(e: Throwable) {
                }

                override fun onComplete() {}
            })
}

/** The plain-function forms some callers use. */
@JvmName("launchAlbumForImageOf")
fun launchAlbumForImage(activity: FragmentActivity, requestCode: Int, xAspectRatio: Int, yAspectRatio: Int) =
    activity.launchAlbumForImage(requestCode, xAspectRatio, yAspectRatio)

/**
 * JvmName is needed because each extension and its wrapper compile to the same static signature,
 * with the receiver as the first parameter; renaming the wrapper avoids that clash.
 */
@JvmName("uploadAvailableCheckOf")
fun uploadAvailableCheck(activity: Activity, callback: () -> Unit) = activity.uploadAvailableCheck(callback)

@JvmName("launchAlbumForVideoUploadOf")
fun launchAlbumForVideoUpload(activity: Activity) = activity.launchAlbumForVideoUpload()

/**
 * Request code for image picks, kept apart from the 10000 used for video upload.
 */
const val REQUEST_CODE_FOR_IMAGE = 20001

/**
 * 视频投稿失败时弹出通知
 */
fun alertNotification(context: Context) {
    // Whole seconds of uptime are used as the id; for example, 3,725,400 ms gives 3725, so two
    // calls within the same second produce the same id.
    val notifyId = (SystemClock.uptimeMillis() / 1000).toInt()
    Utils.showNotification(context, "视频上传失败！", "快来查看失败原因吧，小贱人", null, notifyId)
}

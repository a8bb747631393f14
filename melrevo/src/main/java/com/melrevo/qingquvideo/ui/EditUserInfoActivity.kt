/*
 * Lets a signed-in user change their nickname and avatar, open the two protocol pages, or delete
 * their account. Changing the avatar runs as a chain: the album picker returns an image, uCrop
 * crops it to a square file in the cache directory, a temporary OSS token is fetched, the file is
 * put to the bucket, and the resulting URL is kept in newAvatarUrl. Saving sends the nickname and
 * either that URL or the stored avatar URL to the server. After the server accepts it, the same
 * values are written into the current user model, the local database and an EventBus event.
 * Whether saving is allowed is worked out again from the nickname text and newAvatarUrl after
 * every edit and every successful upload.
 */
package com.melrevo.qingquvideo.ui

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.support.v4.content.ContextCompat
import android.text.Editable
import android.text.InputFilter
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.style.UnderlineSpan
import android.util.Log
import android.widget.Toast

import com.alibaba.sdk.android.oss.ClientException
import com.alibaba.sdk.android.oss.ServiceException
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback
import com.alibaba.sdk.android.oss.model.PutObjectRequest
import com.alibaba.sdk.android.oss.model.PutObjectResult
import com.shuyu.gsyvideoplayer.utils.Debuger
import com.melrevo.base.util.KeyBoardUtils
import com.melrevo.qingquvideo.R
import com.melrevo.qingquvideo.api.RequestService
import com.melrevo.qingquvideo.base.BaseActivity
import com.melrevo.qingquvideo.bean.OssToken
import com.melrevo.qingquvideo.common.openAlbum
import com.melrevo.qingquvideo.common.getCurrentUser
import com.melrevo.qingquvideo.common.logout
import com.melrevo.qingquvideo.common.clearLogout
import com.melrevo.qingquvideo.database.dao.UserDao
import com.melrevo.qingquvideo.database.model.UserModel
import com.melrevo.qingquvideo.event.user.UserInfoUpdateEvent
import com.melrevo.qingquvideo.http.BaseResponseSubscriber
import com.melrevo.qingquvideo.softwareProtocolAddr
import com.melrevo.qingquvideo.userProtocolAddr
import com.melrevo.qingquvideo.util.TextWatcherAdapter
import com.melrevo.qingquvideo.util.upload.getOssClient
import com.melrevo.qingquvideo.view.WaitDialog
import com.melrevo.qingquvideo.view.popwindow.MineSettingMoreWindow
import com.yalantis.ucrop.UCrop
import com.zhihu.matisse.Matisse
import com.zhihu.matisse.MimeType

import imageloader.libin.com.images.loader.ImageLoader

import java.io.File

import kotlinx.android.synthetic.main.activity_edit_user_info.*

import org.greenrobot.eventbus.EventBus

class EditUserInfoActivity : BaseActivity() {
    /**
     * Holds the signed-in user read in onCreate. save() changes this same object after a
     * successful update and then persists it.
     */
    private var currentUserModel: UserModel? = null
    /**
     * Stays empty until an OSS upload succeeds. A non-empty value by itself lets saving go ahead
     * even when the nickname is unchanged. While it is empty, save() falls back to the stored
     * avatar URL.
     */
    var newAvatarUrl = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        currentUserModel = getCurrentUser()
        // With no signed-in user the screen closes at once, so the rest of the setup only runs
        // when a user is present.
        if (getCurrentUser() == null) {
            Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show()
            finish()
            return
        }
        // The keyboard is hidden before finishing so it does not stay open over the previous
        // screen.
        edit_navigation_bar.setBackClickListener {
            KeyBoardUtils.closeKeybord(edit_nickname_input, this)
            finish()
        }
        edit_navigation_bar.setRightTextClickListener {
            save()
        }
        loadAvatar(currentUserModel?.avatarUrl)

        edit_user_avatar.setOnClickListener {
            enterAlbum()
        }
        // Fills the field with the current nickname and puts the cursor at its end. The counter is
        // set here because the text watcher is only added further down.
        edit_nickname_input.text = SpannableStringBuilder(currentUserModel?.nickName ?: "")
        edit_nickname_input.setSelection(edit_nickname_input.text.length)
        setNicknameLengthText()
        // Limits typed input to 20 characters, the same limit the counter shows.
        edit_nickname_input.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(20))
        // Each edit refreshes both the character counter and the colour of the save text.
        edit_nickname_input.addTextChangedListener(object : TextWatcherAdapter() {
            override fun afterTextChanged(s: Editable) {
                super.afterTextChanged(s)
                setNicknameLengthText()
                setSaveText()
            }
        })
        // Sets the starting colour, which is grey at this point because the prefilled nickname
        // still matches the stored one.
        setSaveText()
        val swText = SpannableString(getString(R.string.software_protocol))
        // The span runs from 0 to the string's length, so the whole protocol label is underlined.
        swText.setSpan(UnderlineSpan(), 0, getString(R.string.software_protocol).length, 0)
        protocol_text.text = swText
        protocol_text.setOnClickListener {
            CommonWebViewActivity.launchActivity(this,"", softwareProtocolAddr)
        }
        val userProtocolText = SpannableString(getString(R.string.user_protocol))
        userProtocolText.setSpan(UnderlineSpan(), 0, getString(R.string.user_protocol).length, 0)
        user_protocol_text.text = userProtocolText
        user_protocol_text.setOnClickListener {
            CommonWebViewActivity.launchActivity(this,"", userProtocolAddr)
        }
        // Deleting the account needs two confirmations: the popup window's action opens an alert
        // dialog, and only that dialog's positive button calls clearLogout.
        logout_text.setOnClickListener {
            val window = MineSettingMoreWindow(this) {
                AlertDialog.Builder(this)
                    .setTitle("永久注销账号？")
                    .setMessage("注销账号将删除该账号下的所有数据信息，包括但不限于发布的视频、播放记录、关注信息等。该操作一旦确认不能撤回，请谨慎操作。")
                    .setCancelable(true)
                    .setNegativeButton("取消") { dialog, which ->

                    }
                    .setPositiveButton("确定") { dialog, which ->
                        dialog.dismiss()
                        val dialog = WaitDialog(this)
                        // The callback's flag decides what happens. On true the user is told,
                        // logged out locally and the screen closes. On false only the wait dialog
                        // is dismissed and the screen stays open.
                        clearLogout {
                            dialog.dismiss()
                            if(it){
                                Toast.makeText(this, "账号已注销", Toast.LENGTH_SHORT).show()
                                logout()
                                finish()
                            }
                        }
                    }
                    .create().show()
            }
            window.show()
        }
    }

    /**
     * Green means save() would go ahead and grey means it would return early. The text stays
     * clickable either way, and save() checks again itself.
     */
    fun setSaveText() {
        if (isSaveEnable()) {
            edit_navigation_bar.rightTextView.setTextColor(ContextCompat.getColor(this, R.color.green))
        } else {
            edit_navigation_bar.rightTextView.setTextColor(ContextCompat.getColor(this, R.color.c_999999))
        }
    }

    /**
     * An empty nickname always blocks saving. Otherwise saving needs either an uploaded avatar or
     * a nickname that differs from the stored one. For example, stored "abc", typed "abc" and no
     * upload gives false, while typed "abcd" gives true.
     */
    private fun isSaveEnable(): Boolean {
        if (edit_nickname_input.text.toString().isEmpty()) return false
        return newAvatarUrl.length > 0 || edit_nickname_input.text.toString() != (currentUserModel?.nickName ?: "")
    }

    private fun save() {
        if (!isSaveEnable()) return
        // If no avatar was uploaded, the current URL is sent again so the server always receives
        // both fields.
        val avatarUrl = if (newAvatarUrl.isEmpty()) {
            currentUserModel?.avatarUrl ?: ""
        } else {
            newAvatarUrl
        }
        // The subscription is registered with mRxManager, the same way as the token request in
        // startUpload.
        mRxManager.add(RequestService.getInstance().updateUserInfo(
            edit_nickname_input.text.toString(), avatarUrl
        ).subscribe(object : BaseResponseSubscriber<String>() {
            override fun responseOnNext(t: String?) {
                // Local state changes only after the server accepts the update. It is then
                // persisted and posted as an event so other screens that hold user info can
                // refresh.
                currentUserModel?.avatarUrl = avatarUrl
                currentUserModel?.nickName = edit_nickname_input.text.toString()
                UserDao.updateCurrentUser(currentUserModel)
                EventBus.getDefault().post(UserInfoUpdateEvent())
                Toast.makeText(this@EditUserInfoActivity, "保存成功！", Toast.LENGTH_SHORT).show()
                finish()
            }

            override fun responseOnError(errMsg: String?) {
                super.responseOnError(errMsg)
                // Concatenating with an empty string turns a null message into the text "null"
                // before it is shown.
                Toast.makeText(this@EditUserInfoActivity, errMsg + "", Toast.LENGTH_SHORT).show()
            }
        }))
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_edit_user_info
    }

    /**
     * Draws the image at path as a circle in the avatar view, showing the placeholder until it
     * loads. It is used both for the stored URL and for a freshly uploaded one.
     */
    fun loadAvatar(path: String?) {
        ImageLoader.with(this@EditUserInfoActivity)
            .asCircle()
            .placeHolder(R.mipmap.pic_personage)
            .url(path)
            .into(edit_user_avatar)
    }

    private fun setNicknameLengthText() {
        edit_nickname_length_text.text = "${edit_nickname_input.text.length}/20"
    }

    /**
     * 进入相册添加图片
     */
    private fun enterAlbum() {
        // Restricts the picker to JPEG, PNG, BMP and WEBP images.
        openAlbum(this, MimeType.of(MimeType.JPEG,MimeType.PNG,MimeType.BMP,MimeType.WEBP), false, true)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results are sorted by resultCode first. RESULT_OK covers both the picker return and the
        // crop return, UCrop.RESULT_ERROR only prints the crop error, and any other code is
        // ignored.
        when (resultCode) {
            RESULT_OK -> {
                when (requestCode) {
                    // 相册选择返回
                    23 -> {
                        val selectList = Matisse.obtainMediaResult(data)
                        // Only the first selected item is cropped, and an empty selection does
                        // nothing.
                        if(selectList.isNotEmpty()){
                            selectList.let {
                                val uri = it[0].uri
                                startCrop(uri)
                            }
                        }
                    }
                    UCrop.REQUEST_CROP -> {
                        data?.let {
                            // The cropped file's path goes to startUpload. A null URI gives a null
                            // path, which startUpload reports with a failure toast.
                            val resultUri = UCrop.getOutput(it)
                            Debuger.printfError("crop $resultUri")
                            startUpload(resultUri?.path)
                        }
                    }
                    else -> {
                    }
                }
            }
            UCrop.RESULT_ERROR -> data?.let {
                val cropError = UCrop.getError(it)
                cropError?.printStackTrace()
            }
            else -> {
            }
        }
    }

    private fun startCrop(originalPath: Uri) {
        val options = UCrop.Options()

        // Each crop writes to a new file named after the current time in milliseconds, so repeated
        // picks do not overwrite earlier output.
        val destination = File(getDiskCacheDir(this), "${System.currentTimeMillis()}.png")
        options.setToolbarColor(ContextCompat.getColor(this, R.color.bar_grey))
        options.setStatusBarColor(ContextCompat.getColor(this, R.color.bar_grey))
        options.setToolbarWidgetColor(ContextCompat.getColor(this, android.R.color.white))
        options.setCircleDimmedLayer(false)
        options.setShowCropFrame(true)
        options.setShowCropGrid(true)
        options.setHideBottomControls(true)
        // Fixes the ratio at 1:1 and caps the result at 1000 by 1000 pixels. start() comes back
        // through onActivityResult with UCrop.REQUEST_CROP.
        UCrop.of(originalPath, Uri.fromFile(destination))
            .withAspectRatio(1f, 1f)
            .withMaxResultSize(1000, 1000)
            .withOptions(options)
            .start(this)
    }

    /**
     * 上传到oss
     */
    private fun startUpload(path: String?) {
        if (path.isNullOrEmpty()) {
            Toast.makeText(this@EditUserInfoActivity, "操作失败，请重试～", Toast.LENGTH_SHORT).show()
        } else {
            // The loading dialog is shown only once a path exists. It is turned off by the token
            // error handler or by either upload callback.
            showLoadingDialog(true)
            mRxManager.add(
                RequestService.getInstance().getOssTempToken()
                    .subscribe(object : BaseResponseSubscriber<OssToken>() {
                        override fun responseOnNext(t: OssToken) {
                            // The non-null assertion depends on the isNullOrEmpty check above,
                            // since path is a captured read-only parameter.
                            realUpload(t, path!!)
                        }

                        override fun responseOnError(errMsg: String?) {
                            super.responseOnError(errMsg)
                            showLoadingDialog(false)
                        }
                    })
            )
        }
    }

    private fun realUpload(ossToken: OssToken, uploadFilePath: String) {
        // Bucket, object key and upload domain all come from the token, so the final avatar URL is
        // uploadDomain followed by objectKey.
        val put = PutObjectRequest(ossToken.bucketName, ossToken.objectKey, uploadFilePath)
        val ossClient = getOssClient(this, ossToken)
        ossClient.asyncPutObject(put, object : OSSCompletedCallback<PutObjectRequest, PutObjectResult> {
            override fun onSuccess(request: PutObjectRequest, result: PutObjectResult) {
                Debuger.printfError(ossToken.uploadDomain + ossToken.objectKey)
                showLoadingDialog(false)
                // Field and view updates run inside runOnUiThread. newAvatarUrl is set before
                // setSaveText, so the save text turns green even when the nickname is unchanged.
                this@EditUserInfoActivity.runOnUiThread {
                    newAvatarUrl = ossToken.uploadDomain + ossToken.objectKey
                    loadAvatar(newAvatarUrl)
                    Toast.makeText(this@EditUserInfoActivity, "上传头像成功", Toast.LENGTH_SHORT).show()
                    setSaveText()
                }
            }

            override fun onFailure(
                request: PutObjectRequest,
                clientExcepion: ClientException?,
                serviceException: ServiceException?
            ) {
                // A failed upload leaves newAvatarUrl as it was, so an earlier successful upload
                // is still the one that save() would send.
                showLoadingDialog(false)
                this@EditUserInfoActivity.runOnUiThread {
                    Toast.makeText(this@EditUserInfoActivity, "上传失败", Toast.LENGTH_SHORT).show()
                }
                clientExcepion?.printStackTrace()
                // Server-side errors log their error code, request id, host id and raw message as
                // separate entries.
                serviceException?.let {
                    Log.e("ErrorCode", serviceException.errorCode)
                    Log.e("RequestId", serviceException.requestId)
                    Log.e("HostId", serviceException.hostId)
                    Log.e("RawMessage", serviceException.rawMessage)
                }
            }
        })
    }

    /**
     * 获取缓存目录路径
     */
    fun getDiskCacheDir(context: Context): String {
        // Uses the external cache when external storage is mounted or not removable, and otherwise
        // the internal cache. For example, mounted storage gives externalCacheDir even on a device
        // where it is removable.
        val cachePath: String = if (Environment.MEDIA_MOUNTED == Environment.getExternalStorageState() || !Environment.isExternalStorageRemovable()) {
            context.externalCacheDir!!.path
        } else {
            context.cacheDir.path
        }
        return cachePath
    }

    override fun onDestroy() {
        super.onDestroy()
        // Closing the keyboard again on destroy also covers exits that do not go through the back
        // button.
        KeyBoardUtils.closeKeybord(edit_nickname_input, this)
    }
}

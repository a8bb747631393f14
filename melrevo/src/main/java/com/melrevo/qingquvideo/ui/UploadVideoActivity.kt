/*
 * Runs the screen for either publishing a new video or editing an existing one; mIsEditMode, read
 * from the launch intent, picks which. In publish mode the video picker opens at once. The chosen
 * file is measured, then uploaded to OSS with a temporary token, and the publish button is enabled
 * only after that upload succeeds. In edit mode nothing is uploaded: server details fill in the
 * visibility, cover and group, and the button sends only metadata. Both modes share fields for the
 * selected video, the cover (a local picture and/or a remote path), the visibility and the group,
 * and they report results through EventBus events.
 */
package com.melrevo.qingquvideo.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.MediaMetadataRetriever
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.util.Log
import android.view.View
import android.widget.Toast

import com.alibaba.sdk.android.oss.ClientException
import com.alibaba.sdk.android.oss.ServiceException
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback
import com.alibaba.sdk.android.oss.internal.OSSAsyncTask
import com.alibaba.sdk.android.oss.model.PutObjectRequest
import com.alibaba.sdk.android.oss.model.PutObjectResult
import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.shuyu.gsyvideoplayer.utils.CommonUtil
import com.shuyu.gsyvideoplayer.utils.Debuger
import com.melrevo.base.util.Utils
import com.melrevo.base.view.CommonTipsDialog
import com.melrevo.base.view.SimpleTipsDialog
import com.melrevo.qingquvideo.R
import com.melrevo.qingquvideo.api.RequestService
import com.melrevo.qingquvideo.api.UserService
import com.melrevo.qingquvideo.base.BaseActivity
import com.melrevo.qingquvideo.bean.GroupBean
import com.melrevo.qingquvideo.bean.OssToken
import com.melrevo.qingquvideo.bean.VideoBean
import com.melrevo.qingquvideo.bean.VideoFramesBean
import com.melrevo.qingquvideo.bean.VideoSimpleDetail
import com.melrevo.qingquvideo.common.getCurrentUser
import com.melrevo.qingquvideo.common.openAlbum
import com.melrevo.qingquvideo.event.VideoSendEvent
import com.melrevo.qingquvideo.event.VideoUpdateEvent
import com.melrevo.qingquvideo.event.user.CreateNewVideoGroupEvent
import com.melrevo.qingquvideo.http.BaseResponseSubscriber
import com.melrevo.qingquvideo.util.TextWatcherAdapter
import com.melrevo.qingquvideo.util.upload.UploadFileType
import com.melrevo.qingquvideo.util.upload.getOssClient
import com.melrevo.qingquvideo.view.GroupView
import com.melrevo.qingquvideo.view.popwindow.ChooseVideoCoverWindow
import com.melrevo.qingquvideo.view.popwindow.InputBottomWindow
import com.melrevo.qingquvideo.view.popwindow.VideoGroupChoosePopWindow
import com.melrevo.qingquvideo.view.popwindow.VideoVisibilityChoosePopWindow
import com.melrevo.qingquvideo.view.popwindow.VideoVisibilityStatus
import com.zhihu.matisse.Matisse
import com.zhihu.matisse.MimeType
import com.zhihu.matisse.internal.entity.Item

import kotlinx.android.synthetic.main.activity_upload_video.*

import org.greenrobot.eventbus.EventBus

/**
 * Same limit as the title's length filter and the counter text, which spell out 30 directly.
 */
const val MAX_VIDEO_TITLE_LENGTH = 30

class UploadVideoActivity : BaseActivity(), View.OnClickListener {
    override fun getLayoutId() = R.layout.activity_upload_video
    /**
     * Only launchActivityForEdit sets the "editVideo" extra, so a plain launchActivity always
     * starts in publish mode.
     */
    private var mIsEditMode: Boolean = false
    /**
     * Present only in edit mode; its id, realWidth and realHeight feed the detail request, cover
     * sizing and the update call.
     */
    var mEditableVideoBean: VideoBean? = null

    //选择的视频
    var mSelectedVideoMedia: Item? = null
    //选择的封面图片
    var mSelectedCoverMedia: Item? = null
    //封面背景图
    var mSelectedVideoCoverPath: String? = null

    /**
     * Starts as OPEN and is replaced from the server detail in edit mode or by the visibility
     * popup; its status value is what gets sent.
     */
    var visibilityStatus = VideoVisibilityStatus.OPEN
    /**
     * Stays null until the first tap on the group row loads it; it is then reused, and newly
     * created groups are appended to it.
     */
    var mVideoGroupData : MutableList<GroupBean>? = null
    //选择的当前视频合集
    var mCurrentVideoGroupBean: GroupBean? = null
    //原当前视频合集
    var mOriginVideoGroup: GroupBean? = null


    //OSSAsyncTask 用于取消上传图片任务
    var mCoverUploadOSSAsyncTask: OSSAsyncTask<PutObjectResult>? = null

    /**
     * Both upload tasks are kept so onDestroy can cancel them and the failure callbacks can check
     * isCanceled to skip the error toast.
     */
    var mVideoUploadOSSAsyncTask: OSSAsyncTask<PutObjectResult>? = null

    //视频是否已经上传完毕
    var mVideoUploadCompleted = false
    var mVideoUploadDomain: String? = null
    /**
     * The object key from the video token, later sent as the video path in both the frame request
     * and sendVideo.
     */
    var mVideoUploadObjectKey: String? = null
    /**
     * Computed only when an edit succeeds, by comparing group ids before and after.
     */
    var mChangedNewVideoGroup = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        //获取传递的视频合集参数
        mCurrentVideoGroupBean = intent.getParcelableExtra<GroupView.GroupDataWrapper>("groupDataWrapper")?.covert2VideoGroupBean()

        mIsEditMode = intent.getBooleanExtra("editVideo",false)
        mEditableVideoBean =  intent.getParcelableExtra("videoBean")

        // The picker's result comes back through onActivityResult, which measures and uploads the
        // video; cancelling it closes this screen.
        if(!mIsEditMode) {
            openAlbum(this, MimeType.ofVideo(), true)
        } else {
            navigation.setTitle("编辑视频")
        }

        navigation.setBackClickListener {
            onBackPressed()
        }
        upload_video_title_input.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(30))
        upload_video_title_input.addTextChangedListener(object :TextWatcherAdapter(){
            override fun afterTextChanged(s: Editable?) {
                super.afterTextChanged(s)
                showInputLengthText()
            }
        })
        video_upload_pc_text.setOnClickListener(this)
        upload_video_visibility_container.setOnClickListener(this)
        upload_video_group_container.setOnClickListener(this)
        // Called before the edit-mode detail arrives, so the label shows the launch group, or the
        // fallback name when there is none.
        setCurrentSelectedVideoGroup(mCurrentVideoGroupBean)
        upload_video_container.setOnClickListener(this)
        upload_video_retry.setOnClickListener(this)
        upload_video_button.setOnClickListener(this)

        upload_video_button.text = if(mIsEditMode) "完成编辑" else "发布视频"
        // In publish mode the button stays disabled until the video upload's onSuccess enables it.
        upload_video_button.isEnabled = mIsEditMode
        video_upload_pc_text.visibility = if(mIsEditMode) View.GONE else View.VISIBLE
        //编辑模式下默认视频上传完毕
        mVideoUploadCompleted = mIsEditMode

        upload_progress_view.visibility = if(mIsEditMode) View.GONE else View.VISIBLE
        upload_video_choose_cover_text.visibility = if(mIsEditMode) View.VISIBLE else View.GONE

        // Edit mode only: the container is sized from the stored dimensions and the title is
        // filled in right away. Visibility, cover path and group come from the detail request.
        mEditableVideoBean?.apply {
            //初始化封面容器尺寸
            setMediaSizeDisplay(realWidth,realHeight)
            title?.let {
                val editable = Editable.Factory.getInstance().newEditable(title)
                upload_video_title_input.text = editable
                // Places the cursor after the pre-filled title.
                upload_video_title_input?.setSelection(it.length)
            }

            showInputLengthText()

            showLoadingDialog(true)
            mRxManager.add(RequestService.getInstance().getVideoSimpleDetail(id,getCurrentUser()?.uid).subscribe(object :BaseResponseSubscriber<VideoSimpleDetail>(loadingDialog = true) {
                override fun responseOnNext(t: VideoSimpleDetail) {
                    visibilityStatus = VideoVisibilityStatus.getVideoVisibilityStatus(t.status)
                    displayVideoVisibilityStatus()

                    mSelectedVideoCoverPath = t.coverImg.coverImgPath
                    displayVideoCover()

                    // A group rebuilt from the detail's collection name and id. mOriginVideoGroup
                    // keeps it so the update can later tell whether the group changed, by id.
                    mCurrentVideoGroupBean = GroupBean(t.videoCollectionName,t.videoCollectionId)
                    mOriginVideoGroup = mCurrentVideoGroupBean

                    setCurrentSelectedVideoGroup(mCurrentVideoGroupBean)
                }

                override fun requestComplete() {
                    super.requestComplete()
                    showLoadingDialog(false)
                }
            }))

        }
    }

    /**
     * A null group is allowed and means no specific collection; the label then falls back to the
     * default name.
     */
    fun setCurrentSelectedVideoGroup(videoGroupBean: GroupBean?) {
        mCurrentVideoGroupBean = videoGroupBean
        upload_video_group_name_text.text = mCurrentVideoGroupBean?.collectionName ?: "全部视频"
    }

    /**
     * Needs mVideoGroupData to be loaded. The first callback picks an existing group; the second
     * opens a text input for creating a new one.
     */
    private fun showVideoGroupWindow() {
        mVideoGroupData?.apply {
            VideoGroupChoosePopWindow(this@UploadVideoActivity,this,mCurrentVideoGroupBean,{ videoGroupBean ->
              setCurrentSelectedVideoGroup(videoGroupBean)
            },{
               InputBottomWindow(this@UploadVideoActivity,""){ inputText ->
                    upload_video_group_name_text.text = inputText
                    showLoadingDialog(true)
                    mRxManager.add(UserService.getInstance().saveOrUpdateVideoCollection(inputText).subscribe(object : BaseResponseSubscriber<Int>(){
                        override fun responseOnNext(t: Int) {
                            showLoadingDialog(false)
                            // The server returns the new collection's id. The new group is
                            // appended to the cached list so the next popup includes it, then
                            // selected and announced to other screens.
                            val groupBean  = GroupBean(inputText,t,0,"")
                            this@apply.add(groupBean)
                            setCurrentSelectedVideoGroup(groupBean)
                            EventBus.getDefault().post(CreateNewVideoGroupEvent(groupBean))
                        }
                        override fun responseOnError(message: String?) {
                            super.responseOnError(message)
                            Toast.makeText(this@UploadVideoActivity,message.toString(),Toast.LENGTH_SHORT).show()
                            setCurrentSelectedVideoGroup(mCurrentVideoGroupBean)
                            showLoadingDialog(false)
                        }
                    }))
                }.show()
            }).show()
        }

        // Reached when the group list could not be loaded; the apply block above then showed
        // nothing.
        if(mVideoGroupData == null)
            Toast.makeText(this,"无法获取用户视频集",Toast.LENGTH_SHORT).show()
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Request 23 is handled as the video-picker result. Only the first selected item is used,
        // and an OK result with an empty selection does nothing.
        if(requestCode == 23) {

            when(resultCode) {
                Activity.RESULT_OK ->
                {
                    val selected = Matisse.obtainMediaResult(data)
                    if (selected.isNotEmpty()) {
                        Debuger.printfError(javaClass.simpleName,Gson().toJson(selected[0]))
                        chooseVideoDone(selected[0])
                    }
                }

                Activity.RESULT_CANCELED -> {
                    // Cancelling the video picker closes the whole screen rather than leaving it
                    // with no video.
                    this@UploadVideoActivity.finish()
                }
            }

        } else if(requestCode == 20 && resultCode == Activity.RESULT_OK) {

            val selected = Matisse.obtainMediaResult(data)
            if(selected.isNotEmpty()) {
                mSelectedCoverMedia = selected[0]
                uploadVideoCover()
            }
        }
    }

    /**
     * Fetches a temporary OSS token for the given file type and hands it to tokenCallBack. On
     * error, failureCallback runs (it does nothing by default). The loading dialog is hidden in
     * requestComplete either way.
     */
    private fun prepareUpload(@UploadFileType uploadFileType : Int, tokenCallBack : (OssToken) -> Unit, failureCallback : () -> Unit = {} ) {
        showLoadingDialog(true)
        mRxManager.add(RequestService.getInstance().getOssTempToken(1,uploadFileType).subscribe(object :BaseResponseSubscriber<OssToken>(loadingDialog = true) {
            override fun responseOnNext(t: OssToken) {
                tokenCallBack(t)
            }

            override fun requestComplete() {
                super.requestComplete()
                showLoadingDialog(false)
            }

            override fun responseOnError(message: String?) {
                super.responseOnError(message)
                failureCallback()
            }
        }))
    }

    /**
     * Uses file type 1. On success, the remote cover path becomes uploadDomain + objectKey.
     * Because mSelectedCoverMedia is still set, displayVideoCover then shows the local picture
     * rather than downloading it again.
     */
    private fun uploadVideoCover() {
        prepareUpload(1,{ ossToken ->

            val put = PutObjectRequest(ossToken.bucketName,ossToken.objectKey,mSelectedCoverMedia?.path ?: mSelectedCoverMedia?.getPath(this))

            mCoverUploadOSSAsyncTask =  getOssClient(this@UploadVideoActivity,ossToken).asyncPutObject(put,object : OSSCompletedCallback<PutObjectRequest,PutObjectResult> {
                override fun onSuccess(request: PutObjectRequest?, esul: PutObjectResult?)  {
                   mSelectedVideoCoverPath = ossToken.uploadDomain + ossToken.objectKey
                    runOnUiThread {
                        displayVideoCover()
                    }
                }

                override fun onFailure(request: PutObjectRequest?, e: ClientException?, e1: ServiceException?) {
                    runOnUiThread {
                        // A task cancelled in onDestroy also ends in onFailure; the isCanceled
                        // check keeps that case silent.
                        if(mCoverUploadOSSAsyncTask != null && !mCoverUploadOSSAsyncTask!!.isCanceled) {
                            Toast.makeText(this@UploadVideoActivity,"视频封面上传失败",Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            })
        })
    }


    /**
     * Uses file type 2. Progress, success and failure all update views through runOnUiThread. A
     * failure at either step, getting the token or uploading, shows the retry button.
     */
    private fun uploadVideo(videoMedia: Item) {
        //请求OSS临时token
        prepareUpload(2,{ ossToken ->
            val put = PutObjectRequest(ossToken.bucketName,ossToken.objectKey, videoMedia.path ?: videoMedia.getPath(this))
            put.progressCallback = object : OSSProgressCallback<PutObjectRequest> {
                override fun onProgress(request: PutObjectRequest?, currentSize: Long, totalSize: Long) {
                    runOnUiThread {
                        upload_progress_view.visibility = View.VISIBLE
                        // Percent is computed in Long before narrowing, e.g. 50,000,000 of
                        // 200,000,000 bytes gives 5,000,000,000 / 200,000,000 = 25.
                        upload_progress_view.setCurrentProgress(((currentSize * 100) / totalSize).toInt())
                    }
                }

            }
            mVideoUploadOSSAsyncTask =  getOssClient(this@UploadVideoActivity,ossToken).asyncPutObject(put, object : OSSCompletedCallback<PutObjectRequest, PutObjectResult> {
                override fun onSuccess(request: PutObjectRequest, result: PutObjectResult) {
                    Debuger.printfError("serverpath = " + ossToken.uploadDomain + ossToken.objectKey)

                    // Stored for the later frame request and publish call, which send the object
                    // key.
                    mVideoUploadDomain = ossToken.uploadDomain
                    mVideoUploadObjectKey = ossToken.objectKey

                    runOnUiThread {
                        // This flag gates the cover chooser, and enabling the button allows
                        // publishing; both depend on the upload having finished.
                        mVideoUploadCompleted = true
                        Toast.makeText(this@UploadVideoActivity,"上传成功",Toast.LENGTH_SHORT).show()
                        upload_progress_view.visibility = View.GONE
                        upload_video_choose_cover_text.visibility = View.VISIBLE
                        upload_video_button.isEnabled = true
                    }
                }

                override fun onFailure(request: PutObjectRequest, clientExcepion: ClientException?, serviceException: ServiceException?) {
                    showLoadingDialog(false)
                    runOnUiThread {
                       if(mVideoUploadOSSAsyncTask != null && !mVideoUploadOSSAsyncTask!!.isCanceled) {
                            Toast.makeText(this@UploadVideoActivity,"上传失败",Toast.LENGTH_SHORT).show()
                        }
                        upload_progress_view.visibility = View.GONE
                        // Retry calls chooseVideoDone again, which re-reads the metadata and
                        // restarts the upload from the token request.
                        upload_video_retry.visibility = View.VISIBLE
                    }
                    // Logs the client error stack and the OSS service error fields for diagnosis.
                    clientExcepion?.printStackTrace()
                    serviceException?.apply {
                        Log.e("ErrorCode", errorCode)
                        Log.e("RequestId", requestId)
                        Log.e("HostId", hostId)
                        Log.e("RawMessage", rawMessage)
                    }
                }

            })

        },{
            upload_video_retry.visibility =View.VISIBLE
        })
    }

    /**
     * Runs after the video picker and again on retry. It reads the rotation and raw size from the
     * file metadata, stores them on the item, sizes the preview, shows the first-frame cover and
     * starts the upload.
     */
    private fun chooseVideoDone(videoMedia: Item) {
        val mediaMetadataRetriever = MediaMetadataRetriever()
        mediaMetadataRetriever.setDataSource(videoMedia.path ?: videoMedia.getPath(this))
        val rotation = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION).toInt()
        val videoWidth = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH).toInt()
        val videoHeight = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT).toInt()
        mediaMetadataRetriever.release()
        videoMedia.width = videoWidth
        videoMedia.height = videoHeight
        videoMedia.orientation = rotation
        // Stores display dimensions: a 1920x1080 file with rotation 90 is kept as width 1080,
        // height 1920, so portrait detection below works.
        if(rotation == 90 || rotation == 270 ) {
            val temp = videoMedia.width
            videoMedia.width = videoMedia.height
            videoMedia.height = temp
        }
        mSelectedVideoMedia = videoMedia

        setMediaSizeDisplay(videoMedia.width,videoMedia.height)
        displayVideoCover()
        uploadVideo(videoMedia)
    }


    /**
     *设置封面大小 ,屏幕宽度的45%
     */
    private fun setMediaSizeDisplay(videoWidth: Int,videoHeight : Int) {
        // The longer side is fixed at 45% of screen width and the shorter side is scaled to keep
        // the ratio. For example, a 1080 px screen gives 486, and a 1080x1920 video gets a 273x486
        // container. A square video falls into the landscape branch and stays 486x486.
        val screenWidth = (CommonUtil.getScreenWidth(this) * 0.45).toInt()
        val ratioWidth = screenWidth.toFloat()
        var containerWidth = ratioWidth.toInt()
        var containerHeight = ratioWidth.toInt()

        //video portrait
        if(videoHeight > videoWidth) {
            containerWidth = ((ratioWidth / videoHeight) * videoWidth).toInt()
        } else {
            //video landscape
            containerHeight = ((ratioWidth / videoWidth) * videoHeight).toInt()
        }
        val layoutParams = upload_video_container.layoutParams
        layoutParams.width = containerWidth
        layoutParams.height = containerHeight
        upload_video_container.layoutParams = layoutParams
    }

     /**
      * Priority order: a local cover picture, whose remote path exists once uploaded; then any
      * remote cover path; otherwise the selected video's own content uri.
      */
     fun displayVideoCover() {
        if(mSelectedCoverMedia != null && mSelectedVideoCoverPath != null) {
            Glide.with(this).load(mSelectedCoverMedia?.contentUri).asBitmap().placeholder(R.mipmap.pic_default_p_b).centerCrop().into(upload_video_cover)
        } else if (mSelectedVideoCoverPath != null) {
            Glide.with(this).load(mSelectedVideoCoverPath).into(upload_video_cover)
        } else {
            Glide.with(this).load(mSelectedVideoMedia?.contentUri).asBitmap().placeholder(R.mipmap.pic_default_p_b).centerCrop().into(upload_video_cover)
        }
    }

     fun displayVideoVisibilityStatus() {
        upload_video_visibility_text.text = visibilityStatus.desc
    }

    /**
     * Always asks for confirmation; cancel does nothing. Confirming in publish mode closes this
     * screen and opens a fresh one with the same group extra, which opens the video picker again.
     */
    override fun onBackPressed() {
        CommonTipsDialog(this).apply {
            setTitle(if(mIsEditMode) "放弃编辑？" else "放弃上传？")
            setContent(if(mIsEditMode) "修改将不会保存" else "你所上传的视频将不会保存")
            setConfirm("确定") {
                finish()
                if(!mIsEditMode) launchActivity(this@UploadVideoActivity, intent.getParcelableExtra<GroupView.GroupDataWrapper>("groupDataWrapper"))
            }
            setCancel("取消") { }
            show()
        }
    }

    companion object {
        /**
         * @param groupDataWrapper 当前视频放置的合集
         */
        fun launchActivity(context: Context,groupDataWrapper: GroupView.GroupDataWrapper?) {
            val intent = Intent(context,UploadVideoActivity::class.java)
            intent.putExtra("groupDataWrapper", groupDataWrapper)
            context.startActivity(intent)
        }

        /**
         * The video bean is passed as a parcelable extra, and "editVideo" switches onCreate into
         * edit mode.
         */
        fun launchActivityForEdit(context: Context,videoBean: VideoBean) {
            val intent = Intent(context,UploadVideoActivity::class.java).apply {
                putExtra("videoBean",videoBean)
                putExtra("editVideo",true)
            }
            context.startActivity(intent)
        }
    }

    /**
     * Cancelling also stops pending OSS callbacks from toasting over a closed screen, since
     * onFailure checks isCanceled.
     */
    override fun onDestroy() {
        super.onDestroy()
        mCoverUploadOSSAsyncTask?.cancel()
        mVideoUploadOSSAsyncTask?.cancel()
    }

    private fun  showInputLengthText() {
        // The counter is rebuilt from the current text after each edit, e.g. "12/30".
        upload_video_title_edit_length_text.text = (upload_video_title_input.text.length.toString() + "/30")
    }

    override fun onClick(v: View) {
        when(v.id) {
            R.id.upload_video_visibility_container -> {
               VideoVisibilityChoosePopWindow(this@UploadVideoActivity,visibilityStatus){
                    visibilityStatus = it
                    displayVideoVisibilityStatus()
                }.show()
            }

            R.id.upload_video_group_container -> {
                // Loads the current user's collections once; a missing user falls back to uid 0.
                // The popup opens only after a successful load.
                if(mVideoGroupData == null) {
                    showLoadingDialog(true)

                    mRxManager.add(UserService.getInstance().loadUserVideoCollections(getCurrentUser()?.uid ?: 0).subscribe(object : BaseResponseSubscriber<List<GroupBean>>(){
                        override fun responseOnNext(t: List<GroupBean>?) {
                            mVideoGroupData = t?.toMutableList()
                            showLoadingDialog(false)
                            showVideoGroupWindow()
                        }
                        override fun responseOnError(message: String?) {
                            super.responseOnError(message)
                            showLoadingDialog(false)
                            Toast.makeText(this@UploadVideoActivity,message.toString(),Toast.LENGTH_SHORT).show()
                        }
                    }))
                } else showVideoGroupWindow()
            }

            R.id.upload_video_container -> {
                // Ignored until the upload finishes; in edit mode it is always allowed.
                if(mVideoUploadCompleted) {
                    // In publish mode videoId is null; in edit mode videoPath and videoDuration
                    // are null. Duration is converted from milliseconds to whole seconds.
                    val videoId = mEditableVideoBean?.id
                    val videoPath = mVideoUploadObjectKey
                    val videoDuration = mSelectedVideoMedia?.let {
                        (it.duration / 1000).toInt()
                    }

                    showLoadingDialog(true)
                    mRxManager.add(UserService.getInstance().getCoverImagePaths(videoId,videoPath,videoDuration).subscribe(object :BaseResponseSubscriber<VideoFramesBean>(loadingDialog = true) {
                        override fun responseOnNext(t: VideoFramesBean) {
                           /*     封面和瞬间帧url列表可能重叠，此处进行调整：
                                1、尚未选择封面时，默认使用第一张瞬间帧。
                                2、选择了本地图片时，将其地址放置到列表第一位。
                                3、当前封面包含某张瞬间帧时，改用该瞬间帧的地址，否则将其放置到列表第一位。
                             */
                             if(mSelectedCoverMedia == null && mSelectedVideoCoverPath == null) {
                                // Applies only when the frame list is non-empty; otherwise the
                                // cover stays unset.
                                if(t.videoCoverImages.isNotEmpty()) mSelectedVideoCoverPath = t.videoCoverImages[0]
                            } else if(mSelectedCoverMedia != null) {
                                 // The local picture's uploaded path is put first so the chooser
                                 // lists it. If that upload has not set a path, the list stays
                                 // unchanged.
                                 mSelectedVideoCoverPath?.apply {
                                     t.videoCoverImages.add(0,this)
                                 }
                            } else {
                                // A remote path counts as a frame when it contains a list entry,
                                // e.g. "domain/frames/3.jpg" contains "frames/3.jpg". It is then
                                // replaced by that entry so the current cover equals an item in
                                // the list.
                                val intersectedPath = mSelectedVideoCoverPath?.takeIf { path ->
                                    t.videoCoverImages.any { image ->
                                        path.contains(image)
                                    }
                                }
                                if(intersectedPath != null) {
                                     mSelectedVideoCoverPath = t.videoCoverImages.firstOrNull {
                                        mSelectedVideoCoverPath?.contains(it) ?: false
                                    }
                                } else {
                                    mSelectedVideoCoverPath?.apply {
                                        t.videoCoverImages.add(0,this)
                                    }
                                }
                            }
                            // Uses the picked video's size in publish mode, the stored real size
                            // in edit mode, and 0 when neither is known.
                            ChooseVideoCoverWindow(this@UploadVideoActivity,
                                mSelectedVideoCoverPath,
                                t.videoCoverImages,
                                mSelectedVideoMedia?.width ?: mEditableVideoBean?.realWidth ?: 0,
                                mSelectedVideoMedia?.height ?: mEditableVideoBean?.realHeight ?: 0
                            ,{

                                // Cover pictures come back to onActivityResult under request 20
                                // and are then uploaded with uploadVideoCover.
                                openAlbum(this@UploadVideoActivity,MimeType.of(MimeType.JPEG,MimeType.PNG,MimeType.BMP,MimeType.WEBP),false,true,20)

                            },{coverPath ->
                                mSelectedCoverMedia = null
                                // Clearing mSelectedCoverMedia first makes displayVideoCover load
                                // this remote path instead of an older local picture.
                                mSelectedVideoCoverPath = coverPath
                                displayVideoCover()
                            }).show()
                        }

                        override fun requestComplete() {
                            super.requestComplete()
                            showLoadingDialog(false)
                        }
                    }))
                }
            }

            R.id.upload_video_button -> {

                // Sends id, cover path, stored size, title, status and group id. On success it
                // posts VideoUpdateEvent and closes; nothing is sent if no video bean was passed.
                if(mIsEditMode) {
                    mEditableVideoBean?.apply {
                        showLoadingDialog(true)
                        mRxManager.add(RequestService.getInstance().updateVideo(id,mSelectedVideoCoverPath,realWidth,realHeight,upload_video_title_input.text.toString(),visibilityStatus.status,mCurrentVideoGroupBean?.id).subscribe(object : BaseResponseSubscriber<String>(loadingDialog = true) {
                            override fun responseOnNext(t: String) {
                                Toast.makeText(this@UploadVideoActivity,"更新成功",Toast.LENGTH_SHORT).show()
                                // Compared by id, so moving into or out of "no group" (null id)
                                // also counts as a change.
                                mChangedNewVideoGroup = mOriginVideoGroup?.id != mCurrentVideoGroupBean?.id
                                EventBus.getDefault().post(VideoUpdateEvent(id,upload_video_title_input.text.toString(),mSelectedVideoCoverPath,mCurrentVideoGroupBean?.id,mChangedNewVideoGroup))
                                this@UploadVideoActivity.finish()
                            }
                            override fun requestComplete() {
                                super.requestComplete()
                                showLoadingDialog(false)
                            }
                        }))
                    }
                } else {
                    // Nothing happens if no video was picked.
                    mSelectedVideoMedia?.apply {
                        val videoPath = this.path ?: this.getPath(this@UploadVideoActivity)
                        // The text after the last dot, e.g. "clip.mp4" gives "mp4"; with no dot,
                        // lastIndexOf gives -1 and the whole path is used.
                        val suffix = videoPath.substring(videoPath.lastIndexOf(".") + 1,videoPath.length)
                        // For 90 or 270, chooseVideoDone already swapped the sizes, so this swaps
                        // them back: the stored 1080x1920 is sent as 1920x1080 along with the
                        // orientation.
                        val width = if(this.orientation == 90 || this.orientation == 270) this.height else this.width
                        val height= if(this.orientation == 90 || this.orientation == 270) this.width else this.height
                        // Disabled so it cannot be pressed twice during the request;
                        // requestComplete re-enables it after success or failure.
                        upload_video_button.isEnabled = false

                        showLoadingDialog(true)
                        mRxManager.add(
                                UserService.getInstance().sendVideo((this.duration / 1000).toInt(),width,height,width,height,suffix,visibilityStatus.status,mVideoUploadObjectKey,upload_video_title_input.text.toString(),orientation,mSelectedVideoCoverPath,mCurrentVideoGroupBean?.id).subscribe(object : BaseResponseSubscriber<VideoBean>(loadingDialog = true) {

                                    override fun responseOnNext(videoBean: VideoBean) {
                                        Toast.makeText(this@UploadVideoActivity, "视频发布成功！", Toast.LENGTH_SHORT).show()
                                        // 0 stands for no group in the event.
                                        EventBus.getDefault().post(VideoSendEvent(videoBean,mCurrentVideoGroupBean?.id ?: 0))
                                        this@UploadVideoActivity.finish()
                                    }

                                    override fun requestComplete() {
                                        super.requestComplete()
                                        upload_video_button.isEnabled = true
                                        showLoadingDialog(false)
                                    }
                                }))
                    }
                }
            }

            // Shows a notice and copies the PC upload address to the clipboard.
            R.id.video_upload_pc_text -> {
                SimpleTipsDialog(this@UploadVideoActivity).apply {
                    setContent("https://video-upload.example 网址已复制，可在PC登录并上传视频")
                    setConfirm("知道了",object :SimpleTipsDialog.OnDialogConfirm {
                        override fun confirm() {
                            dismiss()
                        }
                    })
                    Utils.copyText(this@UploadVideoActivity,"https://video-upload.example")
                }.show()
            }

            R.id.upload_video_retry -> {
                // Restarts the whole chooseVideoDone flow for the same video; nothing happens if
                // none is selected.
                upload_video_retry.visibility = View.GONE
                mSelectedVideoMedia?.let {
                    chooseVideoDone(it)
                }
            }
        }
    }
}

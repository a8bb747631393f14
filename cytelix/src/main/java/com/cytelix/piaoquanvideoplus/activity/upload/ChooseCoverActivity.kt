/*
 * Lets the user pick a cover for a video: either a local album Item about to be uploaded, or an
 * existing VideoBean being edited. The intent extras pick the mode, and later steps check which
 * one is set. Upload mode starts the upload and extracts ten frames on a background thread into a
 * per-upload folder, while edit mode fills the same ten placeholder grid cells from image paths
 * returned by the server. A player screenshot or an album image is inserted at the top of the grid
 * and selected, and goNext passes the single selected item onward.
 */
package com.cytelix.piaoquanvideoplus.activity.upload

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.media.MediaMetadataRetriever
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.recyclerview.widget.GridLayoutManager
import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.cytelix.piaoquanvideoplus.R
import com.cytelix.piaoquanvideoplus.adapter.CoverAdapter
import com.cytelix.piaoquanvideoplus.album.matisse.Matisse
import com.cytelix.piaoquanvideoplus.album.matisse.internal.entity.Item
import com.cytelix.piaoquanvideoplus.album.matisse.internal.ui.widget.MediaGridInset
import com.cytelix.piaoquanvideoplus.album.matisse.internal.utils.PathUtils
import com.cytelix.piaoquanvideoplus.album.matisse.launchAlbumForImage
import com.cytelix.piaoquanvideoplus.api.RequestService
import com.cytelix.piaoquanvideoplus.base.BaseActivity
import com.cytelix.piaoquanvideoplus.bean.VideoBean
import com.cytelix.piaoquanvideoplus.bean.VideoFramesBean
import com.cytelix.piaoquanvideoplus.common.BizTypeAndObjectType
import com.cytelix.piaoquanvideoplus.common.VideoEditCoverChooseEvent
import com.cytelix.piaoquanvideoplus.common.VideoUploadCancelEvent
import com.cytelix.piaoquanvideoplus.common.bizTypeAndObjectTypeReport
import com.cytelix.piaoquanvideoplus.common.upload.VideoUploadManager
import com.cytelix.piaoquanvideoplus.http.BaseResponseSubscriber
import com.cytelix.piaoquanvideoplus.util.FileUtils
import com.cytelix.piaoquanvideoplus.util.ToastUtil
import com.cytelix.piaoquanvideoplus.util.Utils
import com.cytelix.piaoquanvideoplus.videocreate.bean.ReProduceParams
import com.cytelix.piaoquanvideoplus.videocreate.bean.VideoPublishParams
import com.shuyu.gsyvideoplayer.builder.GSYVideoOptionBuilder
import com.shuyu.gsyvideoplayer.utils.CommonUtil
import java.io.File
import kotlin.concurrent.thread
import kotlinx.android.synthetic.main.activity_choose_cover.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

/**
 * Launch only through the companion functions, so that one of the two extras is present:
 * mAlbumVideoMediaInfo is assigned only by prepareMediaInfo or prepareEditVideoInfo, and onCreate
 * reads it when it builds the adapter.
 */
class ChooseCoverActivity : BaseActivity() {
    val tag = "ChooseCoverActivity"

    /**
     * Non-null only in upload mode; isUploadChooseCover, goNext, screenShot, prepareVideo and
     * getVideoUrl all branch on it.
     */
    private var mSelectedMedia: Item? = null
    /**
     * Created in onCreate for upload mode only; in edit mode it stays uninitialized, which is why
     * the cancel-event handler checks isInitialized.
     */
    private lateinit var mVideoUploadVideoInfo: VideoUploadManager.VideoUploadInfo
    private lateinit var mCoverAdapter: CoverAdapter
    /**
     * Display-oriented rotation, width, height and aspect rate of the video; read by the album
     * launch, by goNext and by ScreenShotSaveAction, which rotates screenshots by its
     * rotateDegree.
     */
    lateinit var mAlbumVideoMediaInfo: AlbumVideoMediaInfo

    /**
     * Copied into the upload info and forwarded to VideoEditActivity.
     */
    private var mFromCreate = false

    /**
     * Folder where extracted frames and screenshots are saved: the autoFrameImage subfolder of the
     * upload task folder in upload mode, or the edit cover folder otherwise.
     */
    var mCoverImageDirPath = ""


    /**
     * Non-null in edit mode; its existing cover, if it has one, becomes the initially selected
     * grid item.
     */
    private var mEditVideoBean: VideoBean? = null

    /**
     * 是否是上传页面选择封面
     */
    fun isUploadChooseCover(): Boolean {
        return mSelectedMedia != null
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_choose_cover
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registered before any state is set, so a VideoUploadCancelEvent can be delivered while
        // mVideoUploadVideoInfo is still unset; unregistered in onDestroy.
        EventBus.getDefault().register(this)
        mSelectedMedia = intent.getParcelableExtra<Item?>("selectedMediaItem")
        mEditVideoBean = intent.getParcelableExtra<VideoBean?>("editVideoBean")
        mFromCreate = intent.getBooleanExtra("fromCreate", false)

        if (this.isUploadChooseCover()) {
            bizTypeAndObjectTypeReport(
                "speedApp-upload_coverSelect",
                BizTypeAndObjectType(
                    "speedApp-upload_coverSelect",
                    "pageView"
                )
            )
        }

        val uploadInfo = mSelectedMedia
        if (uploadInfo != null) {
            // Must come before prepareVideo, which reads videoDuration from this info; the !! on
            // PathUtils.getPath means a uri it cannot resolve throws here.
            mVideoUploadVideoInfo = VideoUploadManager.createVideoUploadInfo(
                PathUtils.getPath(
                    this, uploadInfo.uri
                )!!, uploadInfo.duration, mFromCreate
            ).apply {
                projectId = intent.getStringExtra("projectId") ?: ""
                reProduceParams = intent.getParcelableExtra<ReProduceParams?>("reProduceParams")
                videoPublishParams = intent.getParcelableExtra<VideoPublishParams?>("videoPublishParams")
            }
            choose_cover_upload_bar.attachUploadVideo(mVideoUploadVideoInfo)
            // The cover folder is derived from the uploadId, so it is prepared after the upload
            // info exists and before any frame is saved.
            prepareCoverDir()
            // Starts frame extraction and sets mAlbumVideoMediaInfo, which the adapter and the
            // click handlers below need.
            prepareMediaInfo(uploadInfo)
        } else if (mEditVideoBean != null) {
            choose_cover_upload_bar.visibility = View.GONE
            prepareEditCoverDir()
            prepareEditVideoInfo(mEditVideoBean!!)
        }
        choose_cover_container.setOnClickListener {
            if (this.isUploadChooseCover()) {
                bizTypeAndObjectTypeReport(
                    "speedApp-upload_coverSelect",
                    BizTypeAndObjectType(
                        "speedApp-uploadCoverButton",
                        "buttonClick"
                    )
                )
            }
            // Request code 20001 is the one matched in onActivityResult; the video's display width
            // and height are passed along with it.
            launchAlbumForImage(
                this,
                20001,
                mAlbumVideoMediaInfo.width,
                mAlbumVideoMediaInfo.height
            )
        }

        screen_shot_cover_container.setOnClickListener {
            if (this.isUploadChooseCover()) {
                bizTypeAndObjectTypeReport(
                    "speedApp-upload_coverSelect",
                    BizTypeAndObjectType(
                        "speedApp-pickCoverButton",
                        "buttonClick"
                    )
                )
            }
            // ScreenShotResultHandler receives whatever screenShot produces: a captured bitmap, or
            // a null bitmap with an existing cover path.
            screenShot(ScreenShotResultHandler(this))
        }

        prepareVideo()
        val coverList = mutableListOf<CoverItem>()

        // An existing non-blank cover goes first and is preselected with action 4, so the apply
        // button starts enabled in edit mode.
        mEditVideoBean?.let {
            if (it.coverImg?.coverImgPath != null && !it.coverImg?.coverImgPath!!.isBlank()) {
                coverList.add(CoverItem(it.coverImg?.coverImgPath ?: "", isSelected = true, action = 4))
            }
        }

        // Ten empty placeholders, matching frameCount in prepareMediaInfo. Frames or server images
        // fill the first empty cell, and a blank imagePath marks a cell still being generated.
        for (i in 0 until 10) {
            coverList.add(CoverItem("", isSelected = false, action = 2))
        }

        // Built after the prepare step because it needs the rate. Frame callbacks are posted with
        // runOnUiThread and cannot run until onCreate returns, so the adapter is ready when they
        // arrive.
        mCoverAdapter = CoverAdapter(R.layout.layout_item_choose_cover, coverList, mAlbumVideoMediaInfo.rate)
        cover_recycler_view.setHasFixedSize(true)
        cover_recycler_view.layoutManager = GridLayoutManager(this, 2)
        val spacingInPixel = CommonUtil.dip2px(this, 10f)
        cover_recycler_view.addItemDecoration(MediaGridInset(2, spacingInPixel, true))
        cover_recycler_view.adapter = mCoverAdapter
        mCoverAdapter.setOnItemClickListener { adapter, view, position ->
            val cover = mCoverAdapter.data[position]
            // A blank path means the placeholder is not filled yet and cannot be chosen; tapping
            // the item that is already selected does nothing.
            if (cover.imagePath.isBlank()) {
                ToastUtil.showToast("封面正在生成中，请稍候")
            } else {
                if (cover.isSelected) return@setOnItemClickListener
                selectCover(cover)
            }
        }
        button_close.setOnClickListener {
            if (this.isUploadChooseCover()) {
                bizTypeAndObjectTypeReport(
                    "speedApp-upload_coverSelect",
                    BizTypeAndObjectType(
                        "speedApp-uploadBackButton",
                        "buttonClick"
                    )
                )
            }
            // Goes through onBackPressed so the upload is cancelled as well.
            onBackPressed()
        }
        button_apply.setOnClickListener {
            if (this.isUploadChooseCover()) {
                bizTypeAndObjectTypeReport(
                    "speedApp-upload_coverSelect",
                    BizTypeAndObjectType(
                        "speedApp-uploadNextButton",
                        "buttonClick"
                    )
                )
            }
            if (hasSelectCover()) {
                goNext()
            } else {
                ToastUtil.showToast("请选择封面")
            }
        }

        // Sets the initial alpha of the apply button: full if an existing cover was preselected,
        // dimmed otherwise.
        updateBottomToolbar()

        if (mSelectedMedia != null) {
            // The upload runs while the user is still choosing; goNext later writes the cover path
            // and dimensions into this same info object.
            VideoUploadManager.startUploadVideo(this, mVideoUploadVideoInfo)
        }
    }

    /**
     * Hides the progress bar and, in upload mode only, cancels the upload this page started.
     */
    private fun closePageAndCancelUpload() {
        choose_cover_upload_bar.visibility = View.INVISIBLE
        if (mSelectedMedia != null) {
            VideoUploadManager.cancelUpload(mVideoUploadVideoInfo.uploadId)
        }
    }

    override fun onBackPressed() {
        // super finishes the page first, then the upload is cancelled, so both the back key and
        // the close button abandon the upload.
        super.onBackPressed()
        closePageAndCancelUpload()
    }

    override fun onFirstResume() {
        super.onFirstResume()
    }

    /**
     * Keeps a single selection: clears every flag, marks the chosen item, redraws the grid, and
     * shows the image as the player's cover after releasing playback.
     */
    fun selectCover(cover: CoverItem) {
        mCoverAdapter.data.forEach {
            it.isSelected = false
        }
        cover.isSelected = true
        mCoverAdapter.notifyDataSetChanged()
        choose_cover_player.release()
        choose_cover_player.setCover(cover.imagePath)
        updateBottomToolbar()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode != RESULT_OK) return
        // Only the album pick is handled. The picked image is inserted, selected and sent on
        // straight away, without waiting for the apply button.
        if (requestCode == 20001) {
            val pathList = Matisse.obtainResult(data)
            if (pathList.isNotEmpty()) {
                // Only the first returned image is used.
                val coverItem =
                    CoverItem(
                        PathUtils.getPath(this, pathList[0])!!,
                        isSelected = true,
                        action = 3
                    )
                addCoverItemFromScreenShot(coverItem)
                selectCover(coverItem)
                goNext()
            }
        }
    }

    private fun goNext() {
        // With nothing selected, neither branch runs.
        val selectedCover = mCoverAdapter.data.firstOrNull {
            it.isSelected
        }
        if (selectedCover == null) return
        if (mSelectedMedia != null) {
            // Mutates the shared upload info that VideoEditActivity looks up by uploadId, so the
            // cover and display dimensions must be set before it is launched.
            mVideoUploadVideoInfo.videoCoverPath = selectedCover.imagePath
            mVideoUploadVideoInfo.videoWidth = mAlbumVideoMediaInfo.width
            mVideoUploadVideoInfo.videoHeight = mAlbumVideoMediaInfo.height
            mVideoUploadVideoInfo.videoRotate = mAlbumVideoMediaInfo.rotateDegree
            VideoEditActivity.launchActivityFromUpload(
                this,
                mVideoUploadVideoInfo.uploadId,
                fromCreate = mFromCreate
            )
        } else if (mEditVideoBean != null) {
            // Edit mode hands the choice back to the editor through EventBus, with the video id
            // and image path, then closes.
            EventBus.getDefault()
                .post(
                    VideoEditCoverChooseEvent(
                        mEditVideoBean!!.id,
                        selectedCover.imagePath
                    )
                )
            finish()
        }
    }

    /**
     * Overlays an ImageView below the upload bar, sized to the player plus the seek bar offset,
     * and loads the new cover into it. After 300 ms, ScreenShotTransitionRunnable moves the
     * overlay into the grid's first cell, using the recycler view's window location captured here
     * as its target.
     */
    private fun showScreenShotAnimation(screenShotCover: CoverItem) {
        val playerContainer = choose_cover_player.playerContainer
        val locationInWindow = IntArray(2)
        choose_cover_player.getLocationInWindow(locationInWindow)
        val playerContainerWidth = choose_cover_player.width
        val playerContainerHeight =
            choose_cover_player.height + resources.getDimensionPixelSize(R.dimen.seek_bar_height_offset)
        Log.e(
            "showScreenShotAnimation",
            "locationInWindow = ${locationInWindow[0]} , ${locationInWindow[1]} " +
                    ",playerContainerWidth = $playerContainerWidth " +
                    ", playerContainerHeight =${playerContainerHeight} ",
        )
        // Scrolls to the top because the new item is inserted at index 0, and that cell is the
        // animation target.
        cover_recycler_view.scrollToPosition(0)
        val screenShotImageView = ImageView(this@ChooseCoverActivity)
        val lp = FrameLayout.LayoutParams(
            playerContainerWidth, playerContainerHeight
        ).apply {
            topMargin = choose_cover_upload_bar.height
        }
        screenShotImageView.scaleType = ImageView.ScaleType.FIT_CENTER
        screenShotImageView.setBackgroundColor(Color.parseColor("#FFFFFF"))
        val recyclerViewLocationInWindow = IntArray(2)
        cover_recycler_view.getLocationInWindow(recyclerViewLocationInWindow)
        Log.e(
            "showScreenShotAnimation",
            "recycler locationInWindow = ${recyclerViewLocationInWindow[0]} , " + "${recyclerViewLocationInWindow[1]}"
        )
        // transition_container holds the overlay until the runnable's transition removes it at its
        // end.
        transition_container.addView(screenShotImageView, lp)
        Glide.with(this).load(screenShotCover.imagePath).asBitmap().priority(Priority.HIGH)
            .fitCenter().into(screenShotImageView)
        screenShotImageView.postDelayed(
            ScreenShotTransitionRunnable(
                this,
                screenShotImageView,
                lp,
                recyclerViewLocationInWindow
            ), 300
        )

    }

    /**
     * The animation starts before the insertion; the item then goes to index 0, shifting the
     * generated frames down. Used for both screenshots and album picks.
     */
    fun addCoverItemFromScreenShot(coverItem: CoverItem) {
        showScreenShotAnimation(coverItem)
        if (mCoverAdapter.data.isNotEmpty()) {
            cover_recycler_view.scrollToPosition(0)
        }
        mCoverAdapter.addData(0, coverItem)
    }

    /**
     * While playing, a bitmap is captured through ScreenShotListener. Otherwise result gets a null
     * bitmap and an unselected action 1 copy of an existing path, taken from the selected cover
     * first. If nothing is selected, upload mode uses the first grid item, which may still be
     * blank, and edit mode uses the video's current cover.
     */
    fun screenShot(result: (Bitmap?, CoverItem?) -> Unit) {
        if (choose_cover_player.isInPlayingState) {
            choose_cover_player.taskShotPic(ScreenShotListener(result = result))
        } else {
            val coverItem = mCoverAdapter.data.firstOrNull {
                it.isSelected
            }
            if (coverItem != null) {
                // 未在播放时使用当前选中的封面
                result.invoke(null, CoverItem(coverItem.imagePath, isSelected = false, action = 1))
                return
            }
            if (mSelectedMedia != null) {
                val imagePath = mCoverAdapter.getItem(0).imagePath
                result.invoke(
                    null,
                    CoverItem(imagePath, isSelected = false, action = 1)
                )
            }
            mEditVideoBean?.let {
                result.invoke(
                    null,
                    CoverItem(it.coverImg?.coverImgPath ?: "", isSelected = false, action = 1)
                )
            }
        }
    }

    /**
     * Reads rotation and size, and swaps width and height at 90 or 270 degrees (1920x1080 at 90
     * becomes 1080x1920). Extraction runs on its own thread, which releases the retriever when
     * done.
     */
    private fun prepareMediaInfo(videoUry: Item) {
        val retriever = MediaMetadataRetriever()
        retriever.setDataSource(PathUtils.getPath(this, videoUry.uri))
        var rotate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION).toInt()
        var videoWidth: Int = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH).toInt()
        var videoHeight: Int = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT).toInt()
        if (rotate == 90 || rotate == 270) {
            val temp = videoHeight
            videoHeight = videoWidth
            videoWidth = temp
        }
        val rate = getRate(videoWidth, videoHeight)

        // Multiplied by 1000 to get the microseconds getFrameAtTime takes. Example: 20,000 gives
        // 20,000,000 µs, a step of 2,000,000, and times -1, 2,000,000, and so on up to 18,000,000.
        val totalDurationUs = videoUry.duration * 1000
        val frameCount = 10
        val timeUSStep = totalDurationUs / frameCount

        val timeUsList: MutableList<Long> = mutableListOf()
        for (i in 0 until frameCount) {
            // 第一张截图用默认方式截取
            if (i == 0) timeUsList.add(-1)
            else timeUsList.add(i * timeUSStep)
        }
        Log.e(tag, "totalDurationUs = $totalDurationUs , so ... $timeUsList")
        // Runs off the UI thread; every adapter change is posted back with runOnUiThread.
        thread {
            timeUsList.forEachIndexed { index, timeUs ->
                val bitmap = if (index == 0) {
                    // Index 0 takes the retriever's default frame instead of a timed one, matching
                    // the -1 entry in timeUsList.
                    retriever.frameAtTime
                } else {
                    // OPTION_CLOSEST_SYNC returns the nearest sync frame, so neighbouring times
                    // can yield identical images.
                    retriever.getFrameAtTime(timeUs, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
                }
                Log.e(tag, "saveBitmap timeUs = $timeUs , bitmap = ${bitmap == null}")
                if (bitmap != null) {
                    FileUtils.saveBitmap(
                        bitmap,
                        File(mCoverImageDirPath, Utils.getGUID() + ".jpg"),
                        object : FileUtils.SaveListener {
                            override fun onSave(path: String?) {
                                if (!path.isNullOrBlank()) {
                                    runOnUiThread {
                                        // Each saved frame fills the first still-empty cell in the
                                        // order saves complete.
                                        val emptyItem =
                                            mCoverAdapter.data.firstOrNull { it.imagePath.isEmpty() }
                                        if (emptyItem != null) {
                                            val emptyItemIndex =
                                                mCoverAdapter.data.indexOf(emptyItem)
                                            emptyItem.imagePath = path
                                            mCoverAdapter.notifyItemChanged(emptyItemIndex)
                                            // The frame from index 0 is auto-selected, replacing
                                            // any selection made before it arrived.
                                            if (index == 0) {
                                                selectCover(emptyItem)
                                            }
                                        }

                                    }
                                }
                            }
                        }
                    )
                } else {
                    // A frame that cannot be decoded drops every placeholder still empty, so the
                    // grid shrinks to the images saved so far, and frames saved after this find no
                    // empty cell.
                    runOnUiThread {
                        val list = mCoverAdapter.data.filter {
                            it.imagePath.isNotEmpty()
                        }
                        mCoverAdapter.setNewInstance(list.toMutableList())
                    }
                }
            }
            retriever.release()
        }

        // Assigned on the calling thread right after the thread starts, so onCreate can rely on it
        // when it builds the adapter.
        mAlbumVideoMediaInfo = AlbumVideoMediaInfo(rotate, videoWidth, videoHeight, rate)
    }

    /**
     * Edit mode uses the bean's stored size with rotation 0 and asks the server for frame images.
     * They fill empty cells in list order, and images beyond the empty cells are ignored.
     */
    private fun prepareEditVideoInfo(videoBean: VideoBean) {
        mAlbumVideoMediaInfo = AlbumVideoMediaInfo(0,
            videoBean.realWidth,
            videoBean.realHeight,
            getRate(videoBean.realWidth, videoBean.realHeight)
        )

        mRxManager.add(RequestService.getInstance().getCoverImagePaths(videoBean.id, videoBean.videoPath, videoBean.totalTime / 1000)
            .subscribe(object : BaseResponseSubscriber<VideoFramesBean>() {
                override fun responseOnNext(data: VideoFramesBean) {
                    data.videoCoverImages.forEach {
                        run {
                            val emptyItem = mCoverAdapter.data.firstOrNull {
                                it.imagePath.isEmpty()
                            }
                            if (emptyItem != null) {
                                val emptyItemIndex = mCoverAdapter.data.indexOf(emptyItem)
                                emptyItem.imagePath = it
                                mCoverAdapter.notifyItemChanged(emptyItemIndex)
                            }
                        }
                    }
                }
            })
        )
    }

    /**
     * Portrait gives 1.0; otherwise the rate is height/width with a floor of 0.56. Examples:
     * 1920x1080 gives 0.5625, 2560x1080 gives 0.56 instead of about 0.42, and a square video
     * reaches the else branch with 1.0.
     */
    private fun getRate(videoWidth: Int, videoHeight: Int): Float {
        return if (videoHeight > videoWidth) 1.0f
        else {
            val rate: Float = videoHeight.toFloat() / videoWidth.toFloat()
            return if (rate >= 0.56f) rate else 0.56f
        }
    }

    private fun prepareCoverDir() {
        // Placing frames inside the upload task folder ties them to that uploadId.
        mCoverImageDirPath = FileUtils.getUploadTaskDir(mVideoUploadVideoInfo.uploadId) + File.separator + "autoFrameImage"
        val autoFrameFile = File(mCoverImageDirPath)
        if (!autoFrameFile.exists()) autoFrameFile.mkdirs()
    }


    private fun prepareEditCoverDir() {
        mCoverImageDirPath = FileUtils.getEditCoverDir()
    }

    /**
     * Drives both the alpha of the apply button and whether apply proceeds.
     */
    private fun hasSelectCover(): Boolean {
        return mCoverAdapter.data.any {
            it.isSelected
        }
    }

    private fun updateBottomToolbar() {
        if (hasSelectCover()) {
            button_apply.alpha = 1f
        } else {
            button_apply.alpha = 0.3f
        }
    }

    override fun onPause() {
        super.onPause()
        // Pauses the preview player whenever the page leaves the foreground.
        choose_cover_player.onVideoPause()
    }

    private fun getVideoUrl(): String {
        if (mSelectedMedia != null) {
            // Upload mode plays the local file path with a file: prefix; edit mode uses the bean's
            // videoPath unchanged.
            return "file:/" + PathUtils.getPath(this, mSelectedMedia!!.uri)
        } else if (mEditVideoBean != null) {
            return mEditVideoBean?.videoPath ?: ""
        }
        return ""
    }

    private fun prepareVideo() {
        // Touch gestures, caching while playing and auto-rotation are off, and playback starts
        // once prepared. Upload mode reads mVideoUploadVideoInfo below, so this must run after it
        // is created.
        GSYVideoOptionBuilder().apply {
            setUrl(getVideoUrl())
                .setIsTouchWiget(false)
                .setIsTouchWigetFull(false)
                .setCacheWithPlay(false)
                .setRotateViewAuto(false)
                .setStartAfterPrepared(true)
        }.build(choose_cover_player)

        if (mSelectedMedia != null) {
            choose_cover_player.setCover(mSelectedMedia!!.contentUri)
            choose_cover_player.setVideoDuration(mVideoUploadVideoInfo.videoDuration)
        } else if (mEditVideoBean != null) {
            choose_cover_player.setCover(mEditVideoBean?.coverImg?.coverImgPath ?: "")
            choose_cover_player.setVideoDuration(mEditVideoBean!!.totalTime)
        }

        choose_cover_player.setSeekBarHeightAndMargin(
            resources.getDimensionPixelSize(R.dimen.seek_bar_height),
            resources.getDimensionPixelSize(R.dimen.seek_bar_height_offset)
        )
    }

    companion object {

        /**
         * Keys here must match those onCreate reads. videoPublishParams is stamped before it is
         * added: composeCostTime is the time from composeStartTime to now unless it is a pure
         * upload, and uploadStartTime is set to now.
         */
        fun launchActivityFromUpload(
            context: Context,
            videoItem: Item,
            fromCreate: Boolean = false,
            projectId: String = "",
            reProduceParams: ReProduceParams? = null,
            videoPublishParams: VideoPublishParams? = null
        ) {
            val intent = Intent(context, ChooseCoverActivity::class.java).apply {
                putExtra("selectedMediaItem", videoItem)
                putExtra("fromCreate", fromCreate)
                putExtra("projectId", projectId)
                if (reProduceParams != null) {
                    putExtra("reProduceParams", reProduceParams)
                }
                videoPublishParams?.let {
                    if (!it.isPureUploadVideo) videoPublishParams.composeCostTime = System.currentTimeMillis() - videoPublishParams.composeStartTime
                    videoPublishParams.uploadStartTime = System.currentTimeMillis()
                    putExtra("videoPublishParams", it)
                }

            }
            context.startActivity(intent)
        }

        /**
         * Edit mode launch; the chosen cover comes back as a VideoEditCoverChooseEvent, not as an
         * activity result.
         */
        fun launchActivityFromVideoEdit(context: Context, editVideoBean: VideoBean) {
            val intent = Intent(context, ChooseCoverActivity::class.java).apply {
                putExtra("editVideoBean", editVideoBean)
            }
            context.startActivity(intent)
        }


    }

    @Subscribe
    fun onVideoUploadCancelEvent(event: VideoUploadCancelEvent) {
        // Edit mode never initializes the upload info, and the subscription exists before onCreate
        // sets it, hence the isInitialized check; only a cancel for this page's own upload closes
        // it.
        if (mSelectedMedia != null && ::mVideoUploadVideoInfo.isInitialized && event.uploadId == mVideoUploadVideoInfo.uploadId) {
            finish()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Matches the register call at the start of onCreate.
        EventBus.getDefault().unregister(this)
    }

}

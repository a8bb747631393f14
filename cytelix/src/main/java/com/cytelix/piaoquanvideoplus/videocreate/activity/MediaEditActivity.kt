/*
 * Shows one item from a list of chosen media (image, GIF or video) on a GLSurfaceView and lets the
 * user edit it. Edits include the video trim range, the video volume, the scale type, the fit type
 * and whether the item is selected. launchActivity fills the static medias list and passes the
 * tapped index. onCreate builds the thumbnail list, the frame strip and the range slider. The
 * first display waits for onSurfaceCreated, because displayMedia queues its work to the GL thread,
 * where it replaces the drawers that onDrawFrame paints under the shared mLock. Edits are written
 * straight into the MediaItemEntity and posted on EventBus as SelectedMediaUpdateEvent.
 */
package com.cytelix.piaoquanvideoplus.videocreate.activity

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.opengl.GLES20
import android.opengl.GLSurfaceView
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.SeekBar

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.arthenica.mobileffmpeg.FFmpeg
import com.cytelix.piaoquanvideoplus.App
import com.cytelix.piaoquanvideoplus.R
import com.cytelix.piaoquanvideoplus.album.matisse.internal.utils.ExifInterfaceCompat
import com.cytelix.piaoquanvideoplus.base.BaseActivity
import com.cytelix.piaoquanvideoplus.common.SelectedMediaUpdateEvent
import com.cytelix.piaoquanvideoplus.common.SelectedMediaUpdateEventV2
import com.cytelix.piaoquanvideoplus.util.LogUtils
import com.cytelix.piaoquanvideoplus.util.ToastUtil
import com.cytelix.piaoquanvideoplus.util.layoutmanager.CenterLayoutManager
import com.cytelix.piaoquanvideoplus.videocreate.adapter.CreateMediaSelectedAdapter
import com.cytelix.piaoquanvideoplus.videocreate.adapter.VideoFrameAdapter
import com.cytelix.piaoquanvideoplus.videocreate.bean.AlbumMediaItem
import com.cytelix.piaoquanvideoplus.videocreate.bean.MaterialMediaItem
import com.cytelix.piaoquanvideoplus.videocreate.bean.MediaItemEntity
import com.cytelix.piaoquanvideoplus.videocreate.bean.isGif
import com.cytelix.piaoquanvideoplus.videocreate.bean.isImage
import com.cytelix.piaoquanvideoplus.videocreate.bean.isVideo
import com.cytelix.piaoquanvideoplus.videocreate.codec.player.VideoCodecPlayer
import com.cytelix.piaoquanvideoplus.videocreate.db.MediaMaterialModel
import com.cytelix.piaoquanvideoplus.videocreate.draft.core.imp.uploadDraftInfo
import com.cytelix.piaoquanvideoplus.videocreate.media.MediaMaterialDownloader
import com.cytelix.piaoquanvideoplus.videocreate.media.MediaSelectionSpec
import com.cytelix.piaoquanvideoplus.videocreate.opengl.OpenGLTools
import com.cytelix.piaoquanvideoplus.videocreate.opengl.drawer.BitmapDrawer
import com.cytelix.piaoquanvideoplus.videocreate.opengl.drawer.GifBitmapDrawer
import com.cytelix.piaoquanvideoplus.videocreate.opengl.drawer.IDrawer
import com.cytelix.piaoquanvideoplus.videocreate.opengl.drawer.VideoDrawer
import com.cytelix.piaoquanvideoplus.videocreate.util.DrawUtils
import com.cytelix.piaoquanvideoplus.videocreate.util.Rotation
import com.cytelix.piaoquanvideoplus.videocreate.view.rangeslider.RangeSlider
import com.shuyu.gsyvideoplayer.utils.CommonUtil

import java.io.File

import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10

import kotlin.concurrent.thread

import kotlinx.android.synthetic.main.activity_media_edit.*

import org.greenrobot.eventbus.EventBus

class MediaEditActivity : BaseActivity(), GLSurfaceView.Renderer,
    MediaMaterialDownloader.DownloadTaskListener {
    /**
     * Index of the item being edited, into both medias and mAdapter.data; a click on the same
     * index is ignored so the media is not rebuilt.
     */
    private var mPosition = 0
    private val mLock = Any()
    /**
     * Written only inside GL-thread blocks that hold mLock; each displayMedia run clears it and
     * adds at most one drawer, the one for the item it shows.
     */
    private val mDrawers: MutableList<IDrawer> = ArrayList()
    private lateinit var mAdapter: CreateMediaSelectedAdapter
    /**
     * Screen width minus 36dp, passed as both world width and height, so the drawing area is
     * square; e.g. 1080px with 36dp = 108px gives 972.
     */
    private var mWorldSize = 0
    /**
     * Number of preview frames pulled from a video, and the divisor for each frame cell's width.
     */
    private val FRAME_COUNT = 5
    private lateinit var mVideoFrameAdapter: VideoFrameAdapter
    /**
     * Non-null only while a video is shown; stopVideoPlayIfNecessary stops it and clears it, and
     * displayMedia replaces it.
     */
    private var mVideoCodecPlayer: VideoCodecPlayer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mWorldSize = App.get().screenWidth - CommonUtil.dip2px(this, 36f)
        mPosition = intent.getIntExtra("clickPosition", 0)
        // medias is filled only by launchActivity; with nothing to edit the activity finishes
        // before mAdapter or the renderer is set, which is why onDestroy checks
        // ::mAdapter.isInitialized.
        if (medias.isEmpty()) {
            ToastUtil.showToast("无可用素材，请重试")
            finish()
            return
        }
        mAdapter = CreateMediaSelectedAdapter(medias)
        mAdapter.setSelectedPosition(mPosition)
        edit_medias_recycler_view.layoutManager =
            CenterLayoutManager(this, RecyclerView.HORIZONTAL, false)
        edit_medias_recycler_view.adapter = mAdapter
        edit_medias_recycler_view.smoothScrollToPosition(mPosition)
        // Only the selection label is set here; the media itself is first shown from
        // onSurfaceCreated, once a GL context exists for the drawers.
        val model = mAdapter.data[mPosition] as MediaItemEntity
        setSelectedStatus(model)
        mAdapter.setOnItemClickListener { adapter, view, position ->
            if (mPosition == position) {
                return@setOnItemClickListener
            }
            mPosition = position
            mAdapter.setSelectedPosition(mPosition)
            val model = mAdapter.data[position] as MediaItemEntity
            setSelectedStatus(model)
            mAdapter.notifyDataSetChanged()
            displayMedia(model)
        }
        // Each frame cell is a fifth of the same width as mWorldSize, so five cells fill the
        // strip; e.g. 972 / 5 = 194px.
        val screenWidth = App.get().screenWidth - CommonUtil.dip2px(this, 36f)
        val frameWidth = screenWidth / FRAME_COUNT
        mVideoFrameAdapter =
            VideoFrameAdapter(R.layout.layout_edit_video_frame, ArrayList<Bitmap>(), frameWidth)
        video_frame_recycler_view.adapter = mVideoFrameAdapter
        video_frame_recycler_view.layoutManager =
            object : LinearLayoutManager(this, RecyclerView.HORIZONTAL, false) {
                override fun canScrollHorizontally(): Boolean {
                    return false
                }
            }
        // The GLES 2 version must be set before setRenderer, which starts the GL thread that later
        // calls onSurfaceCreated and onDrawFrame.
        edit_gl_surface.setEGLContextClientVersion(2)
        edit_gl_surface.setRenderer(this)
        range_slider.setRangeChangeListener(object : RangeSlider.OnRangeChangeListener {
            override fun onKeyDown(type: Int) {
            }

            // pinIndex is a percentage of the clip; model.duration is in milliseconds, and
            // multiplying before dividing keeps integer precision. E.g. duration 10000 and pin 30
            // give 10,000,000 * 30 / 100 / 1000 = 3000 ms to seek to.
            override fun onProgressUp(pinIndex: Int) {
                val model = mAdapter.data[mPosition] as MediaItemEntity
                val duration = model.duration * 1000
                if (duration > 0) {
                    val time = duration * pinIndex / 100 / 1000
                    mVideoCodecPlayer?.setCurrentTime(time)
                }
            }

            // Type 1 moves the start from the left pin and type 2 moves the end from the right
            // pin, both by the percent formula in onProgressUp. Any type still refreshes the
            // controls and posts the update event while the duration is positive.
            override fun onKeyUp(type: Int, leftPinIndex: Int, rightPinIndex: Int) {
                val model = mAdapter.data[mPosition] as MediaItemEntity
                val duration = model.duration * 1000
                if (duration > 0) {
                    if (type == 1) {
                        val startTime = duration * leftPinIndex / 100 / 1000
                        mVideoCodecPlayer?.setStartTime(startTime)
                        model.startTime = startTime

                        val progress = startTime * 100 / model.duration
                        Log.e(TAG, "progress = $progress")

                    } else if (type == 2) {
                        val endTime = duration * rightPinIndex / 100 / 1000
                        mVideoCodecPlayer?.setEndTime(endTime)
                        model.endTime = endTime
                    }
                    // Refreshes the shown clip length and tells other listeners that the model's
                    // trim changed.
                    displayMediaOperation(model)
                    EventBus.getDefault().post(SelectedMediaUpdateEvent(model))
                }
            }
        })
        // Pairs with unRegisterObserver in onDestroy; results arrive in onDownloadEvent.
        MediaMaterialDownloader.registerObserver(this)
    }


    override fun getLayoutId(): Int {
        return R.layout.activity_media_edit
    }

    override fun keepScreenOn(): Boolean {
        return true
    }

    /**
     * Reads the item at mPosition; every display, fit and scale change goes through this item.
     */
    internal fun getCurrentEntity(): MediaItemEntity {
        return mAdapter.data[mPosition] as MediaItemEntity
    }

    /**
     * Called from the GL thread through displayMedia, so all view changes are posted to the UI
     * thread. Images hide the trim, volume and fit controls; GIFs show only the fit options;
     * videos show all of them.
     */
    private fun displayMediaOperation(model: MediaItemEntity) {
        runOnUiThread {
            download_loading_view.visibility = View.GONE
            edit_change_scale_icon.visibility = View.VISIBLE
            edit_operation_container.visibility = View.VISIBLE
            if (model.isImage()) {
                range_slider.visibility = View.GONE
                edit_volume_container.visibility = View.GONE
                video_duration_text.visibility = View.GONE
                slider_container.visibility = View.GONE
                fit_container.visibility = View.GONE
            } else if (model.isGif()) {
                range_slider.visibility = View.GONE
                edit_volume_container.visibility = View.GONE
                video_duration_text.visibility = View.GONE
                slider_container.visibility = View.GONE
                fit_container.visibility = View.VISIBLE
                setFitType(model.fitType)
            } else if (model.isVideo()) {
                range_slider.visibility = View.VISIBLE
                edit_volume_container.visibility = View.VISIBLE
                video_duration_text.visibility = View.VISIBLE
                slider_container.visibility = View.VISIBLE

                // An endTime of 0 means the clip is untrimmed at the end. E.g. duration 10400,
                // start 2000 and end 0 give 8400 ms, and rint(8.4) * 1000 = 8000 is passed to
                // stringForTime. rint rounds halves to even, so 8.5 s also shows as 8 s.
                val duration = if (model.endTime == 0L) {
                    model.duration
                } else {
                    model.endTime
                } - model.startTime

                video_duration_text.text =
                    CommonUtil.stringForTime((Math.rint(duration / 1000.0) * 1000).toInt())
                edit_volume_text.text = "${model.volume}"
                video_volume_seek_bar.progress = model.volume
                fit_container.visibility = View.VISIBLE
                setFitType(model.fitType)
                // The listener is set again on each display and captures this model, so volume
                // changes go to the item shown most recently.
                video_volume_seek_bar.setOnSeekBarChangeListener(object :
                    SeekBar.OnSeekBarChangeListener {
                    override fun onProgressChanged(
                        seekBar: SeekBar?,
                        progress: Int,
                        fromUser: Boolean
                    ) {
                        // While dragging, only the label changes; the model and the player are
                        // updated when the touch ends.
                        edit_volume_text.text = "$progress"
                    }

                    override fun onStartTrackingTouch(seekBar: SeekBar?) {
                    }

                    // Commits the volume to the model and the live player, then calls
                    // uploadDraftInfo with the new value.
                    override fun onStopTrackingTouch(seekBar: SeekBar) {
                        model.volume = seekBar.progress
                        mVideoCodecPlayer?.changeVolume(model.volume.toFloat())
                        uploadDraftInfo()
                    }
                })
            }
        }
    }

    internal fun displayMedia(model: MediaItemEntity) {
        // mLock is shared with onDrawFrame so the GL thread never walks mDrawers while it is being
        // cleared and refilled. displayMedia is called from onSurfaceCreated, clicks, resume, and
        // download and player callbacks, and its body is queued to the GL thread.
        edit_gl_surface.queueEvent { synchronized<Unit>(mLock) {
            displayMediaOperation(model)
            // The old player is stopped and the old drawers are released before new ones are
            // built, so only the new item's drawer and player stay in use.
            stopVideoPlayIfNecessary()
            for (drawer in mDrawers) {
                drawer.release()
            }
            mDrawers.clear()
            // If no drawer is added below, for example when decoding fails, onDrawFrame has
            // nothing to paint but the clear color.
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT or GLES20.GL_DEPTH_BUFFER_BIT)
            if (model.isImage()) {
                val path = model.path
                // decodeFile returns null for a file it cannot decode; in that case no drawer is
                // added.
                val bitmap = BitmapFactory.decodeFile(path)
                if (bitmap != null) {
                    val drawer = BitmapDrawer(bitmap)
                    // The EXIF orientation rotates the drawing, while the view size stays at the
                    // raw bitmap width and height.
                    val rotation = Rotation.fromInt(ExifInterfaceCompat.getExifOrientation(path))
                    drawer.setRotation(rotation)
                    drawer.setWorldSize(mWorldSize, mWorldSize)
                    drawer.setViewSize(bitmap.width, bitmap.height)
                    drawer.setScaleType(model.scaleType)
                    // Texture ids can only be made while the GL context is current, which holds
                    // because this whole block runs on the GL thread.
                    val texture = OpenGLTools.createTextureIds(1)[0]
                    drawer.setTextureID(texture)
                    mDrawers.add(drawer)
                }
            } else if (model.isGif()) {
                val path = model.path
                val drawer = GifBitmapDrawer(path)
                drawer.setWorldSize(mWorldSize, mWorldSize)
                // GIF size comes from the model's stored width and height, not from decoding the
                // file.
                drawer.setViewSize(model.width, model.height)
                drawer.setScaleType(model.scaleType)
                val texture = OpenGLTools.createTextureIds(1)[0]
                drawer.setTextureID(texture)
                mDrawers.add(drawer)
            } else if (model.isVideo()) {
                // Starts a background thread for the preview strip; it does not hold up the drawer
                // set-up here.
                getVideoFrameBitmap(model)
                val path = model.path
                val drawer = VideoDrawer()
                // Rotation and size come from the video file's metadata, not from the model.
                drawer.setRotation(Rotation.fromInt(ExifInterfaceCompat.getMediaMetadataOrientation(path)))
                drawer.setWorldSize(mWorldSize, mWorldSize)
                val wh = ExifInterfaceCompat.getMediaMetadataWidthHeight(path)
                drawer.setViewSize(wh[0], wh[1])
                val texture = OpenGLTools.createTextureIds(1)[0]
                drawer.setTextureID(texture)
                drawer.setScaleType(model.scaleType)
                // The loading view stays up until onPrepared or fixComplete hides it.
                runOnUiThread {
                    download_loading_view.visibility = View.VISIBLE
                    download_loading_view.startLoading()
                }
                val videoCodecPlayer = VideoCodecPlayer(path, drawer)
                videoCodecPlayer.setPlayerListener(object : VideoCodecPlayer.PlayerListener {
                    override fun onProgress(progress: Int) {
                        runOnUiThread {
                            range_slider.setProgress(progress)
                        }

                    }

                    override fun onPrepared() {
                        runOnUiThread {
                            download_loading_view.visibility = View.GONE
                            download_loading_view.stopLoading()
                        }

                    }

                    override fun onError(e: Exception) {
                        super.onError(e)
                        LogUtils.d(TAG, "解码：$e")
                    }

                    // Gets the path of a fixed copy of the video. The current entity is pointed at
                    // the new file through its uri or its downloadPath, and model is shown again
                    // so a new player opens that file.
                    override fun fixComplete(newPath: String) {
                        super.fixComplete(newPath)
                        // The fix has finished, so onDestroy no longer needs to cancel FFmpeg.
                        isExitFFmpeg = false
                        runOnUiThread {
                            download_loading_view.visibility = View.GONE
                            download_loading_view.stopLoading()
                        }
                        EventBus.getDefault()
                            .post(SelectedMediaUpdateEventV2(getCurrentEntity(), newPath))
                        val entity = getCurrentEntity()
                        if (entity is AlbumMediaItem) {
                            entity.uri = Uri.fromFile(File(newPath))
                        }
                        if (entity is MaterialMediaItem) {
                            entity.downloadPath = newPath
                        }
                        displayMedia(model)
                    }

                    // Set when a fix starts, so that leaving the screen before fixComplete cancels
                    // the running FFmpeg job.
                    override fun startFix() {
                        super.startFix()
                        isExitFFmpeg = true
                    }


                })
                // Restores the trim saved on the model; an endTime of 0 leaves the player's end as
                // it is.
                videoCodecPlayer.setStartTime(model.startTime)
                if (model.endTime > 0) {
                    videoCodecPlayer.setEndTime(model.endTime)
                }
                videoCodecPlayer.setAutoPlay(true)
                // Converts the stored trim to percentages for the slider. model.duration must be
                // non-zero here, because Long division by zero throws, so it is skipped otherwise.
                // Example: duration 10000, startTime 2000, endTime 0 gives a range of 20 to 100.
                if (model.duration > 0) {
                    val startProgress = model.startTime * 100 / model.duration
                    val endProgress = if (model.endTime > 0) {
                        model.endTime
                    } else {
                        model.duration
                    } * 100 / model.duration
                    runOnUiThread {
                        range_slider.setCutRange(startProgress.toInt(), endProgress.toInt())
                    }
                }
                // Applies the saved volume, then stores the player so later trim, volume and stop
                // calls reach it.
                videoCodecPlayer.changeVolume(model.volume.toFloat())
                mVideoCodecPlayer = videoCodecPlayer
                mDrawers.add(drawer)
            }
        } }
    }

    /**
     * Fills the frame strip with FRAME_COUNT frames spread evenly over the clip. An empty path is
     * logged and skipped.
     */
    private fun getVideoFrameBitmap(mediaItemEntity: MediaItemEntity) {
        if (mediaItemEntity.path.isEmpty()) {
            LogUtils.e(TAG, "path is empty? " + mediaItemEntity.path)
            return
        }
        // extract evenly spaced preview frames off the main thread
        thread {
            val retriever = MediaMetadataRetriever()
            try {
                retriever.setDataSource(mediaItemEntity.path)
                val frames = ArrayList<Bitmap>()
                for (index in 0 until FRAME_COUNT) {
                    // Milliseconds times 1000 gives the microseconds getFrameAtTime expects; e.g.
                    // duration 10000 gives 0, 2,000,000, 4,000,000, 6,000,000 and 8,000,000 µs.
                    val timeUs = mediaItemEntity.duration * 1000 * index / FRAME_COUNT
                    // OPTION_CLOSEST_SYNC returns the nearest sync frame, not the exact instant;
                    // null frames are skipped, so the strip can hold fewer than five.
                    retriever.getFrameAtTime(timeUs, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
                        ?.let { frames.add(it) }
                }
                // The adapter data is replaced on the UI thread, since RecyclerView must only be
                // changed there.
                runOnUiThread {
                    mVideoFrameAdapter.data.clear()
                    mVideoFrameAdapter.data.addAll(frames)
                    mVideoFrameAdapter.notifyDataSetChanged()
                }
            } catch (e: Exception) {
                LogUtils.e(TAG, "get video frame failed: $e")
            } finally {
                // Released in finally, so the retriever is freed whether extraction succeeds or
                // throws.
                retriever.release()
            }
        }
    }


    /**
     * Has no effect when no video is playing, so onPause, onDestroy and displayMedia can all call
     * it.
     */
    private fun stopVideoPlayIfNecessary() {
        mVideoCodecPlayer?.stop()
        mVideoCodecPlayer = null
    }

    /**
     * Selected items show the cancel label and their order number from MediaSelectionSpec;
     * unselected items show the select label and an empty count.
     */
    private fun setSelectedStatus(mediaItemEntity: MediaItemEntity) {
        if (MediaSelectionSpec.isSelected(mediaItemEntity)) {
            edit_media_select_text.text = "取消"
            edit_media_count_text.setBackgroundResource(R.drawable.video_create_media_select_num)
            edit_media_count_text.text =
                MediaSelectionSpec.checkedNumOf(mediaItemEntity).toString()
        } else {
            edit_media_select_text.text = "选择"
            edit_media_count_text.setBackgroundResource(R.drawable.video_create_media_select)
            edit_media_count_text.text = ""
        }
    }

    /**
     * Fit values 1, 2 and 3 map to the auto, recycler and end options; the other cases close the
     * screen, change the scale or toggle selection.
     */
    fun onClick(view: View) {
        when (view.id) {
            R.id.edit_button_close -> {
                finish()
            }

            R.id.fit_auto_container -> {
                setFitType(1)
            }

            R.id.fit_recycler_container -> {
                setFitType(2)
            }

            R.id.fit_end_container -> {
                setFitType(3)
            }
            R.id.edit_change_scale_icon -> {
                val model = getCurrentEntity()
                // Swaps between CENTER_INSIDE and CENTER_CROP; any other value becomes
                // CENTER_INSIDE. The result goes to the model, to the live drawers and out as an
                // update event.
                model.scaleType = if (model.scaleType == DrawUtils.ScaleType.CENTER_INSIDE) {
                    DrawUtils.ScaleType.CENTER_CROP
                } else {
                    DrawUtils.ScaleType.CENTER_INSIDE
                }
                for (drawer in mDrawers) {
                    drawer.setScaleType(model.scaleType)
                }
                EventBus.getDefault().post(SelectedMediaUpdateEvent(model))
            }
            // Toggles the item's membership in MediaSelectionSpec, then redraws the label so the
            // order number matches.
            R.id.edit_media_select_text, R.id.edit_media_count_text -> {
                val entity = medias[mPosition]
                if (MediaSelectionSpec.isSelected(entity)) {
                    MediaSelectionSpec.unSelectMedia(entity)
                } else {
                    MediaSelectionSpec.selectMedia(entity, false)
                }
                setSelectedStatus(entity)
            }
        }
    }

    /**
     * Highlights the option equal to fitType and dims the other two, then stores the value on the
     * current item. A value outside 1 to 3 leaves all three dimmed but is still stored.
     */
    internal fun setFitType(fitType: Int) {
        fit_auto_image.setImageResource(if (fitType == 1) R.mipmap.fit_auto_selected else R.mipmap.fit_auto)
        fit_auto_text.setTextColor(
            ContextCompat.getColor(
                this,
                if (fitType == 1) R.color.follow_red else R.color.c_969696
            )
        )
        fit_recycler_image.setImageResource(if (fitType == 2) R.mipmap.fit_recycler_selected else R.mipmap.fit_recycler)
        fit_recycler_text.setTextColor(
            ContextCompat.getColor(
                this,
                if (fitType == 2) R.color.follow_red else R.color.c_969696
            )
        )
        fit_end_image.setImageResource(if (fitType == 3) R.mipmap.fit_end_selected else R.mipmap.fit_end)
        fit_end_text.setTextColor(
            ContextCompat.getColor(
                this,
                if (fitType == 3) R.color.follow_red else R.color.c_969696
            )
        )
        val model = getCurrentEntity()
        model.fitType = fitType

    }

    /**
     * Only the player stops here; the drawers stay until the next displayMedia or onDestroy.
     */
    override fun onPause() {
        super.onPause()
        stopVideoPlayIfNecessary()
    }

    /**
     * Builds a new player for the current item on return, because onPause stopped the old one.
     * Before the surface exists this is skipped, and onSurfaceCreated does the first display.
     */
    override fun onNotFirstResume() {
        super.onNotFirstResume()
        if (mSurfaceCreated) {
            displayMedia(getCurrentEntity())
        }
    }

    /**
     * Set on the GL thread in onSurfaceCreated and read on the main thread in onNotFirstResume.
     */
    private var mSurfaceCreated = false
    override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) {
        GLES20.glClearColor(0f, 0f, 0f, 0f)
        GLES20.glEnable(GLES20.GL_BLEND)
        // Standard alpha blending, so drawn content with transparency blends over the clear color.
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA)
        mSurfaceCreated = true
        val mediaItem = getCurrentEntity()
        val isMaterial = mediaItem is MaterialMediaItem
        // Material items look up their cached file by materialKey, and that becomes their
        // downloadPath before path is checked.
        if (isMaterial) {
            val path =
                MediaMaterialModel.getLocalPath((mediaItem as MaterialMediaItem).materialKey)
            mediaItem.downloadPath = path
        }
        // A file that is present is shown; a path to a missing file ends the screen. A material
        // item with a blank path shows the loading view and waits for onDownloadEvent.
        if (!mediaItem.path.isBlank()) {
            val isExists = File(mediaItem.path).exists()
            if (isExists) {
                displayMedia(mediaItem)
            } else {
                runOnUiThread {
                    ToastUtil.showToast("资源不存在")
                    finish()
                }
            }
        } else if (isMaterial) {
            runOnUiThread {
                download_loading_view.visibility = View.VISIBLE
                download_loading_view.startLoading()
            }
        }
    }

    override fun onSurfaceChanged(gl: GL10?, width: Int, height: Int) {
    }

    override fun onDrawFrame(gl: GL10?) {
        // The color and depth buffers are cleared every frame; the drawers are then walked under
        // mLock so displayMedia cannot change the list mid-draw.
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT or GLES20.GL_DEPTH_BUFFER_BIT)
        synchronized(mLock) {
            for (drawer in mDrawers) {
                drawer.draw()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        MediaMaterialDownloader.unRegisterObserver(this)
        // Detaches the listener first, so player callbacks such as fixComplete cannot call
        // displayMedia on a closing screen.
        mVideoCodecPlayer?.setPlayerListener(null)
        stopVideoPlayIfNecessary()
        // The renderer was set only if onCreate got past the empty-list check, and mAdapter shows
        // that it did; drawer release is queued to the GL thread, which owns their textures.
        if (::mAdapter.isInitialized) {
            edit_gl_surface.queueEvent {
                synchronized(mLock) {
                    for (drawer in mDrawers) {
                        drawer.release()
                    }
                }
            }
        }
        // Cancels an FFmpeg fix that started but never reported completion.
        if (isExitFFmpeg) {
            FFmpeg.cancel()
        }
    }

    override fun isRemove(path: String): Boolean {
        return super.isRemove(path)
    }

    /**
     * Only events whose downloadKey matches the current material item count. Type 3 supplies the
     * downloaded path and shows the item; type 2 shows a failure toast and closes the screen.
     * Other types are only logged.
     */
    override fun onDownloadEvent(downloadPayload: MediaMaterialDownloader.DownloadPayload) {
        Log.e(
            "onDownloadEvent",
            "url = ${downloadPayload.downloadKey} , type = ${downloadPayload.type} , path = ${downloadPayload.path}"
        )
        val entity = getCurrentEntity()
        if (entity is MaterialMediaItem) {
            if (downloadPayload.downloadKey == entity.materialKey) {
                if (downloadPayload.type == 3) {
                    Log.e("onDownloadEvent", "url = ${entity.materialKey}")
                    entity.downloadPath = downloadPayload.path
                    displayMedia(entity)
                } else if (downloadPayload.type == 2) {
                    runOnUiThread {
                        ToastUtil.showToast("素材下载失败")
                    }
                    finish()
                }
            }
        }
    }

    companion object {
        /**
         * Static list shared between launchActivity and the activity instance; the entries are the
         * caller's own objects, so edits to trim, volume or scale change them in place.
         */
        private val medias = mutableListOf<MediaItemEntity>()
        /**
         * Replaces the list contents before starting the activity, so onCreate sees only the
         * caller's current items, with position passed as clickPosition.
         */
        fun launchActivity(context: Context, curMedias: List<MediaItemEntity>, position: Int) {
            medias.clear()
            medias.addAll(curMedias)
            val intent = Intent(context, MediaEditActivity::class.java)
            intent.putExtra("clickPosition", position)
            context.startActivity(intent)
        }
    }

    @Volatile
    private var isExitFFmpeg = false
}

/*
 * Provides an abstract FrameLayout that shows media in a three-column grid backed by a
 * VideoCreateMediaAdapter and keeps that grid tied to the shared MediaSelectionSpec selection.
 * Building the view inflates the subclass layout, sets up the RecyclerView, calls doInit() and
 * registers on the default EventBus. Tapping an item's count area toggles its selection, while
 * tapping the item itself opens MediaEditActivity on a list of the selected media.
 * SelectedMediaUpdateEventV2 events write edited paths back into matching adapter items, and
 * detaching calls clear on mRxManager and leaves the EventBus.
 */
package com.cytelix.piaoquanvideoplus.videocreate.view

import android.content.Context
import android.net.Uri
import android.text.TextUtils
import android.util.AttributeSet
import android.util.Log
import android.view.LayoutInflater
import android.widget.FrameLayout

import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import androidx.recyclerview.widget.StaggeredGridLayoutManager

import com.cytelix.piaoquanvideoplus.R
import com.cytelix.piaoquanvideoplus.album.matisse.internal.ui.widget.MediaGridInset
import com.cytelix.piaoquanvideoplus.common.SelectedMediaUpdateEventV2
import com.cytelix.piaoquanvideoplus.http.RxManager
import com.cytelix.piaoquanvideoplus.util.FileUtils
import com.cytelix.piaoquanvideoplus.util.ToastUtil
import com.cytelix.piaoquanvideoplus.videocreate.activity.MediaEditActivity
import com.cytelix.piaoquanvideoplus.videocreate.activity.VideoCreateActivity
import com.cytelix.piaoquanvideoplus.videocreate.adapter.VideoCreateMediaAdapter
import com.cytelix.piaoquanvideoplus.videocreate.bean.AlbumMediaItem
import com.cytelix.piaoquanvideoplus.videocreate.bean.MaterialMediaItem
import com.cytelix.piaoquanvideoplus.videocreate.db.MediaMaterialModel
import com.cytelix.piaoquanvideoplus.videocreate.media.MediaMaterialDownloader
import com.cytelix.piaoquanvideoplus.videocreate.media.MediaSelectionSpec
import com.shuyu.gsyvideoplayer.utils.CommonUtil

import java.io.File

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

abstract class BaseVideoCreateView : FrameLayout {
    var TAG = javaClass.simpleName
    val mRxManager = RxManager()
    var mCacheList = ArrayList<MaterialMediaItem>()
    /**
     * lateinit, set only through setPageInstance; reading it before that call throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mPageInstance: VideoCreateActivity

    lateinit var mVideoCreateMediaAdapter: VideoCreateMediaAdapter

    /**
     * All three constructors run the same sequence: inflate into this view, configure the grid,
     * call doInit, then register.
     */
    constructor(context: Context) : super(context) {
        val rootView = LayoutInflater.from(context).inflate(getLayoutId(), this)
        initRecyclerView(rootView.findViewById(getRecyclerViewId()))
        doInit()
        // Registered here and again on each attach; onDetachedFromWindow unregisters it.
        EventBus.getDefault().register(this)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        val rootView = LayoutInflater.from(context).inflate(getLayoutId(), this)
        initRecyclerView(rootView.findViewById(getRecyclerViewId()))
        doInit()
        EventBus.getDefault().register(this)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        val rootView = LayoutInflater.from(context).inflate(getLayoutId(), this)
        initRecyclerView(rootView.findViewById(getRecyclerViewId()))
        doInit()
        EventBus.getDefault().register(this)
    }

    /**
     * True only when the file exists and FileUtils reports a size of at most 500 * 1024 * 1024 =
     * 524,288,000 bytes, so a missing file also fails.
     */
    fun checkFileAvailable(path: String): Boolean{
        return checkFileAvailable(File(path))
    }

    private fun checkFileAvailable(file: File): Boolean{
        return file.exists()
                && FileUtils.getFileSize(file.absolutePath) <= 500 * 1024 * 1024
    }

    private fun initRecyclerView(recyclerView: RecyclerView) {
        val context = context
        mVideoCreateMediaAdapter = VideoCreateMediaAdapter(context, mutableListOf()).apply {
            // Only views registered here reach the child click listener below.
            addChildClickViewIds(R.id.video_create_media_count_container)
            setOnItemChildClickListener { _, view, position ->
                if (view.id == R.id.video_create_media_count_container) {
                    val item = mVideoCreateMediaAdapter.data[position]
                    // Only album items with a non-empty path are size-checked; a missing or
                    // oversized file shows a toast and leaves the selection unchanged, while
                    // material items go straight to the toggle.
                    if (item is AlbumMediaItem
                        && !TextUtils.isEmpty(item.path)
                        && !checkFileAvailable(item.path)
                        ) {
                        ToastUtil.showToast("选择的素材最大限制为:500MB")
                        return@setOnItemChildClickListener
                    }

                    val select = MediaSelectionSpec.isSelected(item)
                    Log.e("check","item selected="+select)
                    if (select){
                        MediaSelectionSpec.unSelectMedia(item)
                    }else{
                        MediaSelectionSpec.selectMedia(item)
                    }
                }
            }
            // If the tapped item is absent from the list returned by getSelectedMediasCopy, a copy
            // of it is appended and the editor opens at the last index, e.g. with two selected
            // items queryIndex becomes 2; otherwise the list's own instance and index are used.
            setOnItemClickListener { _, _, position ->
                val selectedMediasCopy = MediaSelectionSpec.getSelectedMediasCopy()
                var item = mVideoCreateMediaAdapter.data[position]
                var queryIndex = selectedMediasCopy.indexOf(item)
                if (queryIndex == -1) {
                    item = item.copy()
                    selectedMediasCopy.add(item)
                    queryIndex = selectedMediasCopy.lastIndex
                } else {
                    item = selectedMediasCopy[queryIndex]
                }
                // With a blank stored local path, the download URL is looked up and the download
                // keyed by materialKey starts 500 ms after the callback; the editor is launched
                // without waiting for either. Otherwise the stored path goes into downloadPath
                // before launch.
                if (item is MaterialMediaItem) {
                    val localPath = MediaMaterialModel.getLocalPath(item.materialKey)
                    if (localPath.isBlank()) {
                        MaterialMediaItem.getMaterialMediaDownloadUrl(item) { downloadUrl ->
                            // 下载
                            postDelayed({
                                MediaMaterialDownloader.startDownload(downloadUrl, item.materialKey)
                            }, 500)
                        }
                    }else{
                        item.downloadPath = localPath
                    }
                }
                MediaEditActivity.launchActivity(
                    context = context,
                    curMedias = selectedMediasCopy,
                    position = queryIndex
                )
            }
        }
        // Registers the adapter as an observer of MediaSelectionSpec.
        MediaSelectionSpec.registerObserver(mVideoCreateMediaAdapter)
        recyclerView.adapter = mVideoCreateMediaAdapter
        recyclerView.setHasFixedSize(true)
        // GAP_HANDLING_NONE keeps items in their spans instead of moving them to fill gaps, and
        // change animations are turned off with a zero change duration. Spacing is 16dp converted
        // to pixels.
        if (isStaggeredGrid()) {
            val staggeredGridLayoutManager = StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL)
            staggeredGridLayoutManager.gapStrategy = StaggeredGridLayoutManager.GAP_HANDLING_NONE
            recyclerView.layoutManager = staggeredGridLayoutManager

            val itemAnimator = recyclerView.itemAnimator
            if (itemAnimator is DefaultItemAnimator) {
                itemAnimator.supportsChangeAnimations = false
            }
            if (itemAnimator is SimpleItemAnimator) {
                itemAnimator.supportsChangeAnimations = false
            }
            recyclerView.itemAnimator?.changeDuration = 0

            val spanSpace = CommonUtil.dip2px(context, 16f)
            recyclerView.addItemDecoration(GridSpaceItemDecoration(spanSpace, false))
        } else {
            // The span count of 3 given to MediaGridInset must match the GridLayoutManager's 3
            // columns.
            val gridLayoutManager = GridLayoutManager(context, 3)
            val spanSpace = resources.getDimensionPixelSize(R.dimen.media_grid_spacing)
            recyclerView.addItemDecoration(MediaGridInset(3, spanSpace, false))
            recyclerView.layoutManager = gridLayoutManager
        }
        recyclerView.adapter = mVideoCreateMediaAdapter
    }

    open fun setPageInstance(videoCreateActivity: VideoCreateActivity) {
        this.mPageInstance = videoCreateActivity
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // The constructor has already registered, and EventBus throws when the same subscriber
        // registers twice, so this only re-registers after a detach.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // After detaching, events stop reaching this view until onAttachedToWindow registers it
        // again.
        mRxManager.clear()
        EventBus.getDefault().unregister(this)
    }

    private var mDelayTime:Long = 0
    fun delayShow(delayTime: Long) {
        mDelayTime = delayTime
    }

    var isPosting = false
    /**
     * With the default thread mode, this runs on whichever thread posted the event.
     */
    @Subscribe
    fun onSelectedMediaUpdateEvent(selectedMediaUpdateEvent: SelectedMediaUpdateEventV2) {
        // The lookup uses equals, so events for items not in this grid are ignored. The write
        // happens only when the stored item and the event item are the same subtype: album items
        // get a file Uri built from the event path, material items get that path as downloadPath.
        val indexOf = mVideoCreateMediaAdapter.data.indexOf(selectedMediaUpdateEvent.mediaItemEntity)
        if (indexOf < 0) {
            return
        }
        mVideoCreateMediaAdapter.data[indexOf]?.apply {
            if (this is AlbumMediaItem && selectedMediaUpdateEvent.mediaItemEntity is AlbumMediaItem) {
                this.uri = Uri.fromFile(File(selectedMediaUpdateEvent.path))
            }
            if (this is MaterialMediaItem && selectedMediaUpdateEvent.mediaItemEntity is MaterialMediaItem) {
                this.downloadPath = selectedMediaUpdateEvent.path
            }
        }
    }

    /**
     * Subclasses return false to use the fixed GridLayoutManager with MediaGridInset instead.
     */
    open fun isStaggeredGrid() = true
    /**
     * Called from the base constructor after the adapter exists, so it runs before any subclass
     * property initializers.
     */
    abstract fun doInit()
    abstract fun getLayoutId(): Int
    /**
     * Must name a RecyclerView inside the layout from getLayoutId, or findViewById yields null and
     * passing it to the non-null parameter throws.
     */
    abstract fun getRecyclerViewId(): Int
}

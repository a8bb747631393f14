/*
 * Shows the device's albums and their media in a list, and lets the user switch albums through a
 * pop-up window. Once the page instance is set, the album collection loads albums, and the
 * albums-loaded callback filters them and then selects the current one. Selecting an album
 * rebuilds the media collection, whose cursor is turned into filtered items off the main thread
 * and handed back on it. A flag shared between these steps lets only the first media cursor after
 * each album load or album switch update the adapter.
 */
package com.cytelix.piaoquanvideoplus.videocreate.view

import android.content.Context
import android.database.Cursor
import android.os.Handler
import android.os.Looper
import android.os.Parcelable
import android.util.AttributeSet
import android.view.View

import com.cytelix.piaoquanvideoplus.R
import com.cytelix.piaoquanvideoplus.Constants
import com.cytelix.piaoquanvideoplus.album.matisse.internal.entity.Album
import com.cytelix.piaoquanvideoplus.album.matisse.internal.entity.Item
import com.cytelix.piaoquanvideoplus.album.matisse.internal.loader.AlbumMediaLoader
import com.cytelix.piaoquanvideoplus.album.matisse.internal.model.AlbumCollection
import com.cytelix.piaoquanvideoplus.album.matisse.internal.model.AlbumMediaCollection
import com.cytelix.piaoquanvideoplus.album.matisse.internal.ui.widget.AlbumWindow
import com.cytelix.piaoquanvideoplus.util.FileUtils
import com.cytelix.piaoquanvideoplus.util.LogUtils
import com.cytelix.piaoquanvideoplus.util.RecyclerViewUtils
import com.cytelix.piaoquanvideoplus.util.ThreadUtils
import com.cytelix.piaoquanvideoplus.util.Utils
import com.cytelix.piaoquanvideoplus.videocreate.activity.VideoCreateActivity
import com.cytelix.piaoquanvideoplus.videocreate.bean.AlbumMediaItem
import com.cytelix.piaoquanvideoplus.videocreate.bean.MediaItemEntity
import com.cytelix.piaoquanvideoplus.videocreate.bean.isVideo
import kotlinx.android.synthetic.main.layout_video_create_album_view.view.*

/**
 * 系统相册展示 binding时需要判断 data.size 时 nextlist.size
 * 如果nextList.size>data.size 直接
 *      adapter?.addData(i, nextList[i])
 *      recyclerView.smoothScrollToPosition(0)
 */
class VideoCreateAlbumView : BaseVideoCreateView, AlbumCollection.AlbumCallbacks,
    AlbumWindow.OnAlbumSelectedListener, AlbumMediaCollection.AlbumMediaCallbacks {

    // Set once the first video album has had its count and cover filled in; updateAlbumInfo does
    // this only on its first call.
    private var mLoadVideoAlbumInfo = false        //加载视频 Album信息
    var mAlbumWindow: AlbumWindow? = null

    private val mAlbumList = mutableListOf<Album>()
    private val mAlbumCollection = AlbumCollection()
    private val mAlbumMediaCollection = AlbumMediaCollection()

    // onAlbumMediaLoad acts only while this is true and clears it when done; updateAlbumChanged
    // and onAlbumItemSelected set it again.
    private var mAlbumMediaLoadByAlbumChanged = true          //更新相册视频

    constructor(context: Context) : super(context) {
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {

    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
    }

    override fun doInit() {
        create_album_name_text.setOnClickListener {
            // A new window is built on every click, using the current album list and the
            // collection's current selection.
            mAlbumWindow =
                AlbumWindow(context, mAlbumList, this, mAlbumCollection.currentSelection)
            mAlbumWindow!!.show()
        }
    }

    override fun setPageInstance(videoCreateActivity: VideoCreateActivity) {
        super.setPageInstance(videoCreateActivity)
        // Album loading starts here, once the page instance is known; results come back through
        // onAlbumLoad.
        mAlbumCollection.onCreate(videoCreateActivity, this, true)
        mAlbumCollection.loadAlbums()
    }

    override fun onAlbumReset() {
    }

    override fun onAlbumLoad(cursor: Cursor?) {
        updateAlbumChanged()
        Handler(Looper.getMainLooper()).post {
            cursor?.let {
                it.run {
                    // An empty cursor leaves the old list in place, and the filter and selection
                    // steps below still run on it.
                    if (moveToFirst()) {
                        mAlbumList.clear()
                    } else {
                        return@run
                    }
                    do {
                        val valueOf = Album.valueOf(this)
                        mAlbumList.add(valueOf)
                        LogUtils.d(TAG, "相册 <-> 素材有更新:${valueOf.toString()}")
                    } while (moveToNext())
                }
                // The iterator is used so ignored albums can be removed while looping; their ids
                // are also passed to AlbumMediaLoader.addExcludeAlbumId.
                mAlbumList.iterator().let {
                    while (it.hasNext()) {
                        val next = it.next()
                        if (Album.isIgnoreAlbum(next.getDisplayName(context))) {
                            //过滤
                            AlbumMediaLoader.addExcludeAlbumId(next.id)
                            //处理数据源 相册
                            it.remove()
                        }
                    }
                }
                LogUtils.d("VideoCreateAlbumView", "${mAlbumList.size}")
                /**
                 * 系统相册为空时 相册名称 和 切换按钮不用显示
                 */
                if (mAlbumList.isNullOrEmpty()) {
                    video_create_album_empty_container.visibility = View.VISIBLE
                } else {
                    video_create_album_empty_container.visibility = View.GONE
                    create_album_name_text.visibility = View.VISIBLE
                    val albumSelection = mAlbumCollection.currentSelection
                    // An out-of-range saved selection skips loading media, so the list keeps
                    // whatever it showed before.
                    if (albumSelection < 0 || albumSelection >= mAlbumList.size) return@post
                    onAlbumSelected(mAlbumList[albumSelection])
                }
            } ?: let {
                throw NullPointerException()
            }
        }
    }

    override fun onAlbumItemSelected(album: Album, position: Int) {
        // Picking the album that is already selected does nothing, so no reload is triggered.
        if (mAlbumCollection.currentSelection == position) return
        mAlbumCollection.setStateCurrentSelection(position)
        mAlbumMediaLoadByAlbumChanged = true
        onAlbumSelected(album)
    }

    fun updateAlbumChanged() {
        mAlbumMediaLoadByAlbumChanged = true
    }

    private fun onAlbumSelected(album: Album) {
        create_album_name_text.text = Utils.getEllipsizeText(album.getDisplayName(context), 10)
        loadAlbumMedia(album)
    }

    private fun loadAlbumMedia(album: Album) {
        // The previous media collection is torn down before it is re-created for the new album.
        mAlbumMediaCollection.onDestroy()
        mAlbumMediaCollection.onCreate(mPageInstance, this)
        mAlbumMediaCollection.loadFromVideoCreate(album)
    }

    override fun onAlbumMediaReset() {
    }

    override fun onAlbumMediaLoad(cursor: Cursor) {
        // Cursors that arrive while the flag is false are ignored.
        if (!mAlbumMediaLoadByAlbumChanged) return
        getMediaDataByCursor(cursor) {
            updateAlbumInfo(it)
            if (it.isNullOrEmpty()) {
                video_create_album_recycler_view.visibility = View.GONE
                video_create_album_empty_container.visibility = View.VISIBLE
            } else {
                video_create_album_recycler_view.visibility = View.VISIBLE
                video_create_album_empty_container.visibility = View.GONE

                if (!Constants.isChangeAlbumType) {
                    // When both lists are non-empty and the new one is longer, only the extra
                    // items are inserted at the top. For example, with 10 shown and 12 loaded,
                    // it[0] and it[1] go in at positions 0 and 1.
                    if (it.size != 0 && mVideoCreateMediaAdapter.data.size != 0 && it.size > mVideoCreateMediaAdapter.data.size) {
                        //实时添加单个Item
                        for (i in 0..it.size - mVideoCreateMediaAdapter.data.size - 1) {
                            RecyclerViewUtils.smoothMoveToPosition(
                                video_create_album_recycler_view,
                                0
                            )
                            mVideoCreateMediaAdapter.addData(i, it[i])
                            video_create_album_recycler_view.smoothScrollToPosition(0)
                        }
                    } else if (!(it.size != 0 && mVideoCreateMediaAdapter.data.size != 0 && it.size == mVideoCreateMediaAdapter.data.size)) {
                        //new 传递新列表
                        mVideoCreateMediaAdapter.setList(it)
                    }
                } else {
                    //切换相册：最顶部
                    RecyclerViewUtils.smoothMoveToPosition(video_create_album_recycler_view, 0)
                    mVideoCreateMediaAdapter.setList(it)
                    video_create_album_recycler_view.smoothScrollToPosition(0)
                    Constants.isChangeAlbumType = false
                }
            }
            // Cleared inside the main-thread callback, so it changes only after the list has been
            // updated.
            mAlbumMediaLoadByAlbumChanged = false
        }
    }

    // Reads every cursor row into an AlbumMediaItem and passes the result to block on the main
    // thread.
    private fun getMediaDataByCursor(cursor: Cursor, block: (List<MediaItemEntity>) -> Unit) {
        val mediaList = mutableListOf<MediaItemEntity>()
        try {
            cursor.run {
                if (moveToFirst()) {
                    do {
                        val item = Item.valueOf(this)
                        //item 的视频时长小于 1秒 or 图片宽高 大于 10000 都不展示
                        if (item.isVideo() && item.duration < 1000) continue
                        if (item.isImage() && (item.width > 10000 || item.height > 10000)) continue
                        //开始封装新的 列表数据源
                        val albumMediaItem = AlbumMediaItem()
                        albumMediaItem.width = item.width
                        albumMediaItem.height = item.height
                        albumMediaItem.uri = item.contentUri
                        albumMediaItem.duration = item.duration
                        albumMediaItem.size = item.size
                        albumMediaItem.mimeType = item.mimeType
                        mediaList.add(albumMediaItem)
                    } while (moveToNext())
                }
            }
        } catch (e: java.lang.Exception) {
            LogUtils.e(TAG, e.toString())
        }
        ThreadUtils.runMainThread({
            block(mediaList)
        })
    }

    private fun updateAlbumInfo(mediaList: List<MediaItemEntity>) {
        if (!mLoadVideoAlbumInfo) {
            // Only the first album whose isVideo is true is updated. Its count becomes the number
            // of video items in this list, and its cover becomes the first video's uri.
            mAlbumList.firstOrNull { album -> album.isVideo() }?.apply {
                count = mediaList.count { item -> item.isVideo() }.toLong()
                mediaList.firstOrNull { item -> item.isVideo() }?.let { item ->
                    coverUri = (item as AlbumMediaItem).uri
                }
            }
            mLoadVideoAlbumInfo = true
        }
        // The window is refreshed on every call, not only the first, so an open window shows the
        // current album data.
        mAlbumWindow?.notifyDataSetChanged()
    }

    override fun onSaveInstanceState(): Parcelable? {
        return super.onSaveInstanceState()
    }

    override fun getLayoutId(): Int {
        return R.layout.layout_video_create_album_view
    }

    override fun getRecyclerViewId(): Int {
        return com.melrevo.qingquvideo.R.id.video_create_album_recycler_view
    }

    override fun isStaggeredGrid(): Boolean {
        return false
    }

    /**
     * 处理文件名带空格的视频，去除空格，重命名本地文件
     */
    fun emptyPathFileRename(oldPath: String): String {
        // The new path keeps the directory and removes every space from the file name. For
        // example, "/a/b/my clip.mp4" becomes "/a/b/myclip.mp4".
        var oldPath = oldPath
        if (oldPath.contains(" ")
        ) {
            val oldName: String =
                oldPath.substring(oldPath.lastIndexOf("/") + 1, oldPath.length)
            // The directory part is cut up to and including the last "/". A path with no "/" gives
            // an empty directory and uses the whole string as the name.
            val path: String = oldPath.substring(0, oldPath.lastIndexOf("/") + 1)
            LogUtils.d(TAG, "pre inputPath:$oldPath")
            val newName = oldName.replace(" ", "")
            FileUtils.rename(oldPath, newName)
            LogUtils.d(TAG, "change inputPath:" + path + newName)
            // The returned path is built from the strings alone; the result of FileUtils.rename is
            // not checked here.
            oldPath = path + newName
        }
        return oldPath
    }
}

/*
 * Bottom sheet that lists albums in a vertical RecyclerView, with the row at selectedPosition
 * marked by the adapter. Tapping a row passes that album and its position to the listener, then
 * dismisses the window. Building it sets the shared flag Constants.isChangeAlbumType to true. It
 * also holds touch slop, pointer-coordinate helpers and an upward-scroll check for a target view.
 */
package com.cytelix.piaoquanvideoplus.album.matisse.internal.ui.widget

import android.content.Context
import android.os.Build
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.AbsListView

import androidx.core.view.MotionEventCompat
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.cytelix.piaoquanvideoplus.Constants
import com.cytelix.piaoquanvideoplus.R
import com.cytelix.piaoquanvideoplus.album.matisse.internal.entity.Album
import com.cytelix.piaoquanvideoplus.album.matisse.internal.ui.adapter.AlbumsRvAdapter
import com.cytelix.piaoquanvideoplus.view.BaseBottomView

class AlbumWindow(
    context: Context,
    albums: List<Album>,
    onAlbumSelectedListener: OnAlbumSelectedListener,
    selectedPosition: Int
) : BaseBottomView(context, true) {
    interface  OnAlbumSelectedListener{
        fun onAlbumItemSelected(album: Album,position:Int)
    }

    /**
     * Sentinel returned by the coordinate helpers when the pointer id is not present in the event.
     */
    private val INVALID_COORDINATE = -1

    private var mAdapter: AlbumsRvAdapter? = null

    private var mTouchSlop: Int = 0

    init {
        mAdapter =
            AlbumsRvAdapter(R.layout.album_list_item, albums, context, selectedPosition)

        val recyclerView:RecyclerView = contentView.findViewById(R.id.album_recycler_view)
        recyclerView.adapter = mAdapter
        recyclerView.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        // This shared flag is set each time a window is built and is not reset anywhere in this
        // class.
        Constants.isChangeAlbumType = true
        // The album is looked up by position in the adapter data; if the adapter or its data is
        // null, the listener is skipped, but the window is still dismissed.
        mAdapter?.setOnItemClickListener { adapter, view, posotion ->
            val album = mAdapter?.data?.get(posotion)
            album?.let {
                onAlbumSelectedListener.onAlbumItemSelected(album,posotion)
            }
            dismiss()
        }
        val configuration = ViewConfiguration.get(context)
        // Scaled touch slop is the device's minimum movement, in pixels, before a touch counts as
        // a drag.
        mTouchSlop = configuration.scaledTouchSlop
    }

    override fun getLayoutId(): Int {
        return R.layout.layout_window_album
    }
    fun notifyDataSetChanged() {
        mAdapter?.notifyDataSetChanged()
    }
    private var mActivePointerId: Int = 0

    private var mLastX: Float = 0f
    private var mLastY: Float = 0f

    /**
     * findPointerIndex gives a negative index when the pointer id has left the event, so -1 is
     * returned instead of reading a bad index.
     */
    private fun getMotionEventY(ev: MotionEvent, activePointerId: Int): Float {
        val index = MotionEventCompat.findPointerIndex(ev, activePointerId)
        if (index < 0) {
            return INVALID_COORDINATE.toFloat()
        }
        return MotionEventCompat.getY(ev, index)
    }

    /**
     * Same lookup as the Y helper, returning the X coordinate of the active pointer or -1.
     */
    private fun getMotionEventX(ev: MotionEvent, activePointId: Int): Float {
        val index = MotionEventCompat.findPointerIndex(ev, activePointId)
        if (index < 0) {
            return INVALID_COORDINATE.toFloat()
        }
        return MotionEventCompat.getX(ev, index)
    }
    /**
     * True when the target can still scroll toward its top, that is, the content is not at its
     * first row; direction -1 means upward.
     */
    protected fun canScrollUp(mTargetView: View): Boolean {
        if (Build.VERSION.SDK_INT < 14) {
            if (mTargetView is AbsListView) {
                val absListView: AbsListView = mTargetView
                // True when there are children and either the first visible position is past 0 or
                // the first child sits above the padding; for example, position 0 with child top 8
                // and paddingTop 16 gives true because the list is partly scrolled.
                return absListView.getChildCount() > 0 && (absListView.firstVisiblePosition > 0 || absListView.getChildAt(0).top < absListView.paddingTop)
            } else {
                // Other views on these levels also count as scrollable when scrollY is above 0.
                return ViewCompat.canScrollVertically(mTargetView, -1) || mTargetView.scrollY > 0
            }
        } else {
            return ViewCompat.canScrollVertically(mTargetView, -1)
        }
    }
}

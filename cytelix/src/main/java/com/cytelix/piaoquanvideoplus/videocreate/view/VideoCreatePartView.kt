/*
 * Shows the video's parts as a horizontal list backed by a VideoPartAdapter and tracks which part
 * is selected as parts are added, tapped, deleted or chosen by the host. Taps on a card's add
 * button or content area reach PartChildClickListener, which changes the adapter's list and
 * selected flags, then reports to the VideoCreatePartListener the host registers. The adapter's
 * data list is the shared state: selectPart, deleteCreatePart and the update methods find parts in
 * it by position or by indexOf. Adding or deleting a part calls uploadDraftInfo once the list has
 * changed.
 */
package com.cytelix.piaoquanvideoplus.videocreate.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.RelativeLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.listener.OnItemChildClickListener
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.cytelix.piaoquanvideoplus.R
import com.cytelix.piaoquanvideoplus.util.ToastUtil
import com.cytelix.piaoquanvideoplus.videocreate.CreatePart
import com.cytelix.piaoquanvideoplus.videocreate.adapter.VideoPartAdapter
import com.cytelix.piaoquanvideoplus.videocreate.draft.core.imp.uploadDraftInfo
import kotlinx.android.synthetic.main.layout_video_create_part_view.view.*
import java.util.concurrent.atomic.AtomicInteger

class VideoCreatePartView : RelativeLayout {


    /**
     * Each constructor inflates the layout into this view before init(), because init() reaches
     * part_recycler_view through the synthetic import, which looks it up among this view's
     * children.
     */
    constructor(context: Context) : super(context) {
        LayoutInflater.from(context).inflate(R.layout.layout_video_create_part_view, this)
        init()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        LayoutInflater.from(context).inflate(R.layout.layout_video_create_part_view, this)
        init()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        LayoutInflater.from(context).inflate(R.layout.layout_video_create_part_view, this)
        init()
    }

    /**
     * Part ids start at 1, because the first incrementAndGet returns 1 for the part made in
     * init().
     */
    private val partIdGenerator by lazy { AtomicInteger(0) }
    private var mVideoPartAdapter: VideoPartAdapter? = null

    private fun init() {
        // The list starts with one part that is already selected, so getCurrentPart has a result
        // before any tap.
        mVideoPartAdapter = VideoPartAdapter(R.layout.layout_item_video_create_part, mutableListOf(CreatePart(partId = partIdGenerator.incrementAndGet(), selected = true)))
        part_recycler_view.adapter = mVideoPartAdapter
        part_recycler_view.layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
        // Only clicks on these two child ids reach PartChildClickListener.
        mVideoPartAdapter?.addChildClickViewIds(R.id.part_add_part, R.id.part_content_container)
        mVideoPartAdapter?.setOnItemChildClickListener(PartChildClickListener())
    }


    private inner class PartChildClickListener : OnItemChildClickListener {

        override fun onItemChildClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
            when (view.id) {
                R.id.part_add_part -> {//增加片段
                    // The previously selected part is deselected and reported first, so the host
                    // sees the unselect before the new part's select.
                    adapter.data.firstOrNull {
                        it is CreatePart && it.selected
                    }.also { selectedPart ->
                        (selectedPart as? CreatePart)?.let { part ->
                            part.selected = false
                            val unSelectedIndex = adapter.data.indexOf(selectedPart)
                            adapter.notifyItemChanged(unSelectedIndex)
                            mVideoCreatePartListener?.onCreatePartItemUnSelected(part)
                        }
                    }
                    // The new part goes right after the tapped card: tapping the add button at
                    // position 2 inserts at 3.
                    val index = position + 1
                    val newCreatePart = CreatePart(partId = (partIdGenerator.incrementAndGet()), selected = true)
                    // Any existing part whose id is at least the new id is shifted up by one. For
                    // example, if the generator yields 3 and parts carry ids 3 and 4, they become
                    // 4 and 5 and the new part keeps 3.
                    adapter.data.forEachIndexed { index, any ->
                        (any as? CreatePart)?.also {
                            if (it.partId >= newCreatePart.partId) {
                                it.partId += 1
                            }
                        }
                    }
                    mVideoPartAdapter?.addData(index, newCreatePart)
                    // isNewAdd is true only on this path; selectPart and deleteCreatePart pass
                    // false.
                    mVideoCreatePartListener?.onCreatePartItemSelected(newCreatePart, true)
                    part_recycler_view.scrollToPosition(index)
                    uploadDraftInfo()
                }
                R.id.part_content_container -> {//选中片段；或者对当前片段进行操作
                    val createPart = adapter.data[position] as? CreatePart
                    // Tapping an unselected part selects it and auto-plays; tapping the part that
                    // is already selected asks the host to operate on it instead.
                    if (createPart != null && !createPart.selected) {//选中片段
                        selectPart(position, true)
                    } else if (adapter.data.size >= 1) {//对该片段进行操作
                        mVideoCreatePartListener?.onCreatePartOperation(adapter.data[position] as CreatePart)
                    }
                }
                else -> {
                }
            }
        }

    }


    /**
     * Reports the old selection as unselected, sets the selected flag on every item so that only
     * the item at createPartIndex is true, and rebinds the whole list. A negative index is
     * ignored. With audoPlayer false the host hears only the unselect and the list does not
     * scroll. With true the host gets onCreatePartItemSelected and the list scrolls, so
     * createPartIndex must lie inside the list because the item is fetched with get.
     */
    public fun selectPart(createPartIndex: Int, audoPlayer: Boolean = true) {
        if (createPartIndex < 0) {
            return
        }
        (mVideoPartAdapter?.data)?.firstOrNull {
            it is CreatePart && it.selected
        }.also { selectedPart ->
            (selectedPart as? CreatePart)?.let { part ->
                mVideoCreatePartListener?.onCreatePartItemUnSelected(part)
            }
        }
        mVideoPartAdapter?.data?.forEachIndexed { index, data ->
            data.selected = index == createPartIndex
        }
        mVideoPartAdapter?.notifyDataSetChanged()
        if (audoPlayer) {
            mVideoCreatePartListener?.onCreatePartItemSelected(mVideoPartAdapter?.data?.get(createPartIndex)!!, false)
            part_recycler_view.smoothScrollToPosition(createPartIndex)
        }
    }

    /**
     * If indexOf finds the part, its row is rebound with payload 2, which reaches the adapter's
     * payload bind for the cover. updatePartDuration does the same with payload 1, and updatePart
     * rebinds the full row.
     */
    public fun updatePartCover(createPart: CreatePart) {
        val index = mVideoPartAdapter?.data?.indexOf(createPart)
        if (index != null && index >= 0) {
            mVideoPartAdapter?.notifyItemChanged(index,2)
        }
    }

    public fun updatePartDuration(createPart: CreatePart) {
        val index = mVideoPartAdapter?.data?.indexOf(createPart)
        if (index != null && index >= 0) {
            mVideoPartAdapter?.notifyItemChanged(index,1)
        }
    }

    public fun updatePart(createPart: CreatePart){
        val index = mVideoPartAdapter?.data?.indexOf(createPart)
        if (index != null && index >= 0) {
            mVideoPartAdapter?.notifyItemChanged(index)
        }
    }

    /**
     * Returns the first selected part, or null when none is selected.
     */
    public fun getCurrentPart(): CreatePart? {
        return mVideoPartAdapter?.data?.firstOrNull { it.selected }
    }

    /**
     * Returns false without any change when the part is already selected; otherwise it selects the
     * part by its index and returns true.
     */
    public fun setCurrentPart(createPart: CreatePart, isAudoPlayer: Boolean = true): Boolean {
        if (!createPart.selected) {
            this.selectPart(mVideoPartAdapter?.data?.indexOf(createPart)!!, isAudoPlayer)
            return true
        }
        return false
    }

    /**
     * Returns the adapter's own list, so edits made to it are not notified to the RecyclerView.
     */
    public fun getAllParts(): MutableList<CreatePart> {
        return mVideoPartAdapter?.data ?: mutableListOf()
    }

    /**
     * Replaces the whole list. The selected flags and ids come from the draft as given, and
     * partIdGenerator is left unchanged.
     */
    public fun setDraftParts(parts: List<CreatePart>) {
        mVideoPartAdapter?.setList(parts)
    }

    public fun deleteCreatePart(createPart: CreatePart) {
        // The last remaining part cannot be deleted; a toast is shown instead.
        if (mVideoPartAdapter?.itemCount == 1) {
            ToastUtil.showToast("至少保留一个段落")
            return
        }
        val index = mVideoPartAdapter?.data?.indexOf(createPart) ?: return
        var jumpIndex = 0
        // A part not found in the list gives index -1, so nothing is removed or uploaded.
        if (index >= 0) {
            // The selection moves to the item that takes the deleted one's place, or to the new
            // last item when the last was deleted. With 4 parts, deleting index 3 selects index 2.
            // Deleting index 1 selects the part that was at index 2 and now sits at index 1.
            jumpIndex = if (mVideoPartAdapter?.data != null) {//判断L左移
                if (index == (mVideoPartAdapter?.data!!.size - 1)) {//删除的是最后一个
                    mVideoPartAdapter?.data?.size!! - 2
                } else {
                    index
                }
            } else {
                index
            }
            mVideoPartAdapter?.remove(createPart)
            val jumpItem = mVideoPartAdapter?.data!![jumpIndex]
            (jumpItem as CreatePart).selected = true
            mVideoPartAdapter?.notifyItemChanged(jumpIndex)
            mVideoCreatePartListener?.onCreatePartItemSelected(jumpItem, false)
            uploadDraftInfo()
        }
    }


    /**
     * These are the host callbacks for selection, deselection, and operating on a part tapped
     * while already selected.
     */
    interface VideoCreatePartListener {
        fun onCreatePartItemSelected(createPart: CreatePart, isNewAdd: Boolean = false)
        fun onCreatePartItemUnSelected(createPart: CreatePart?)
        fun onCreatePartOperation(createPart: CreatePart)
    }

    private var mVideoCreatePartListener: VideoCreatePartListener? = null

    fun setVideoCreatePartListener(videoCreatePartListener: VideoCreatePartListener) {
        this.mVideoCreatePartListener = videoCreatePartListener
    }


    /**
     * Passes the status to the adapter and rebinds every row so that all cards reflect it.
     */
    public fun setTopStatus(status: Boolean) {
        mVideoPartAdapter?.setTopStatus(status)
        mVideoPartAdapter?.notifyDataSetChanged()
    }


    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
    }

    public fun getCreatePartAdapter(): VideoPartAdapter? {
        return mVideoPartAdapter
    }

    /**
     * Scrolls to the last part only when the adapter holds at least one part, so an empty list
     * never gets a scroll to index -1.
     */
    public fun smoothScrollToPosition() {//防止数据还没拉取过来
        if (getCreatePartAdapter() != null && getCreatePartAdapter()?.data != null && getCreatePartAdapter()?.data?.size!! > 0) {
            part_recycler_view?.smoothScrollToPosition(getCreatePartAdapter()?.data?.size!! - 1)
        }
    }

}

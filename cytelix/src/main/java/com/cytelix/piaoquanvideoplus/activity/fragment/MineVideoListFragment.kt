/*
 * Shows one list of VideoBean items for the pageType argument in a 3-column grid, with each cell
 * showing a title, a play count and a cover. lazyLoadData uses the list that pageInstance already
 * holds, or calls refreshList when that list is empty. Every server answer replaces the whole
 * adapter list. EventBus is registered from onViewCreated to onDestroyView, so publish events only
 * reach the fragment while its view exists. Deleting and scrolling are driven from outside through
 * deleteToRemoveVideo and scroll2Top.
 */
package com.cytelix.piaoquanvideoplus.activity.fragment

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.cytelix.piaoquanvideoplus.R
import com.cytelix.piaoquanvideoplus.activity.VideoDetailActivity
import com.cytelix.piaoquanvideoplus.activity.fragment.main.MinePageInstance
import com.cytelix.piaoquanvideoplus.api.RequestService
import com.cytelix.piaoquanvideoplus.base.BaseFragment
import com.cytelix.piaoquanvideoplus.bean.MinePageVideoAndFavoriteData
import com.cytelix.piaoquanvideoplus.bean.VideoBean
import com.cytelix.piaoquanvideoplus.common.VideoSendSuccessEvent
import com.cytelix.piaoquanvideoplus.http.BaseResponseSubscriber
import com.cytelix.piaoquanvideoplus.imageloader.ImageLoader
import com.cytelix.piaoquanvideoplus.util.Utils
import com.cytelix.piaoquanvideoplus.util.currentUser
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

/**
 * One tab of the Mine page, a grid of videos: pageType 1 my works, 2 my likes, 3 what I shared. The first
 * page comes from the Mine page (MinePageInstance); refreshList asks the server again. A tap opens the detail.
 */
class MineVideoListFragment : BaseFragment() {
    /**
     * Set by the owner before loading. If it is null, lazyLoadData falls back to a server request.
     */
    var pageInstance: MinePageInstance? = null
    val adapter = object : BaseQuickAdapter<VideoBean, BaseViewHolder>(R.layout.layout_item_mine_video) {
        override fun convert(holder: BaseViewHolder, item: VideoBean) {
            holder.setText(R.id.video_title_text, item.title ?: "")
            holder.setText(R.id.video_play_count_text, Utils.formatCountFor(item.playCount, "万"))
            // A null cover or path is handed to ImageLoader unchanged.
            ImageLoader.getInstance().displayImage(item.coverImg?.coverImgPath, holder.getView<ImageView>(R.id.video_cover_image))
        }
    }

    /**
     * requireArguments throws if the fragment was made without arguments, so create it through
     * newInstance.
     */
    fun getPageType(): Int = requireArguments().getInt("pageType")

    override fun getLayoutId() = R.layout.fragment_mine_video_list

    override fun pageInit() {
        val list = mRootView!!.findViewById<RecyclerView>(R.id.mine_video_recycler_view)
        list.layoutManager = GridLayoutManager(context, 3)
        list.adapter = adapter
        // The detail screen gets a copy of the current list plus the tapped item. Type 3 passes
        // true as the last argument and type 2 passes false.
        adapter.setOnItemClickListener { _, _, position ->
            val uid = currentUser?.uid ?: 0
            if (getPageType() == 1) {
                VideoDetailActivity.launchVideoDetailFromUserVideos(context, ArrayList(adapter.data), adapter.getItem(position), 1, 2, 0, uid, true)
            } else {
                VideoDetailActivity.lauchVideoDetailFromFavoriteVideos(context, ArrayList(adapter.data), adapter.getItem(position), 1, uid, getPageType() == 3)
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        EventBus.getDefault().register(this)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        EventBus.getDefault().unregister(this)
    }

    /** A video just published is my newest work. */
    @Subscribe
    fun onVideoSendSuccessEvent(videoSendSuccessEvent: VideoSendSuccessEvent) {
        // Index 0 puts the new video first. Tabs 2 and 3 ignore the event.
        if (getPageType() == 1) adapter.addData(0, videoSendSuccessEvent.videoBean)
    }

    override fun lazyLoadData() {
        // A null or empty list from pageInstance both lead to a request.
        val initData = pageInstance?.getInitData(getPageType()).orEmpty()
        if (initData.isNotEmpty()) adapter.setList(initData) else refreshList()
    }

    /** Asks the server for the tab's list again. */
    fun refreshList() {
        // When logged out, nothing is requested and mIsInitData is left unchanged.
        val uid = currentUser?.uid ?: return
        mIsInitData = true
        when (getPageType()) {
            // Only videoList is kept from the combined answer.
            1 -> mRxManager.add(RequestService.getInstance().getMinePageVideoAndFavoriteData(uid, 2)
                .subscribe(object : BaseResponseSubscriber<MinePageVideoAndFavoriteData>() {
                    override fun responseOnNext(t: MinePageVideoAndFavoriteData) = adapter.setList(t.videoList)
                }))
            // Tabs 2 and 3 fetch only their first 20 items, and there is no paging here.
            2 -> mRxManager.add(RequestService.getInstance().getFavoriteList(0, 20, 0).subscribe(ListSubscriber()))
            else -> mRxManager.add(RequestService.getInstance().shareRecordList(0, 20).subscribe(ListSubscriber()))
        }
    }

    private inner class ListSubscriber : BaseResponseSubscriber<List<VideoBean>>() {
        /**
         * A null answer clears the grid.
         */
        override fun responseOnNext(t: List<VideoBean>?) = adapter.setList(t.orEmpty())
    }

    fun deleteToRemoveVideo(videoId: Int) {
        // When no id matches, indexOfFirst gives -1 and nothing is removed. With duplicates, only
        // the first match is removed.
        adapter.data.indexOfFirst { it.id == videoId }.takeIf { it >= 0 }?.let { adapter.removeAt(it) }
    }

    fun scroll2Top() {
        // Does nothing when there is no view, before it is created or after it is destroyed.
        view?.findViewById<RecyclerView>(R.id.mine_video_recycler_view)?.scrollToPosition(0)
    }

    companion object {
        /**
         * Stores pageType under the key that getPageType reads.
         */
        fun newInstance(pageType: Int) = MineVideoListFragment().apply { arguments = Bundle().apply { putInt("pageType", pageType) } }
    }
}

/*
 * Shows a bottom sheet grid of candidate cover images for a video and reports the user's pick
 * through one of two callbacks. The album entry always fills the first cell. The constructor works
 * out a two-column cell size from the screen width, scales the image inside it to the video's
 * aspect ratio, builds the item list and wires the click handler. The inner adapter then sizes
 * each recycled cell and marks the frames that match currentCoverPath. Any tap dismisses the
 * window before its callback runs.
 */
package com.melrevo.qingquvideo.view.popwindow

import android.content.Context
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.chad.library.adapter.base.BaseMultiItemQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.chad.library.adapter.base.entity.MultiItemEntity
import com.shuyu.gsyvideoplayer.utils.CommonUtil
import com.melrevo.base.view.BaseBottomView
import com.melrevo.qingquvideo.R
import com.melrevo.qingquvideo.bean.AlbumEntity
import com.melrevo.qingquvideo.bean.VideoFrameEntity
import com.melrevo.qingquvideo.ui.main.home.adapter.GridBorderDecoration

import imageloader.ImageLoader

/**
1.封面列表第一个item是封面相册
 */
class ChooseVideoCoverWindow(
    ctx: Context,
    private var currentCoverPath: String?,
    covers: List<String>,
    videoWidth: Int,//视频的宽度
    videoHeight: Int,//视频的高度
    chooseCoverFromAlbum: () -> Unit,//从相册选择封面
    chooseCover: (path: String) -> Unit
) : BaseBottomView(ctx) {

    private var mContext: Context = ctx
    private lateinit var recyclerView: RecyclerView

    init {
        mContext = ctx
        contentView.findViewById<TextView>(R.id.choose_video_cover_cancel).setOnClickListener {
            dismiss()
        }
        recyclerView = contentView.findViewById<RecyclerView>(R.id.choose_video_cover_list)

        // Half of the screen width that is left after 36dp of spacing. For example, a 1080px
        // screen at density 3 gives (1080 - 108) / 2 = 486px per cell.
        val want = (CommonUtil.getScreenWidth(ctx) - CommonUtil.dip2px(ctx, 36.0F)) / 2F
        var width = want.toInt()//每个item的宽度

        var imageWidth = width
        var imageHeight = width

        // The longer video side is fitted to the cell width and the other side is scaled by the
        // aspect ratio. A 720x1280 video gives 486 / 1280 * 720 = 273 wide by 486 high, and
        // 1920x1080 gives 486 wide by 273 high. Square videos take the else branch and stay
        // 486x486.
        if (videoHeight > videoWidth) {//竖版视频,按照宽度进行缩放
            imageWidth = (width / videoHeight.toFloat() * videoWidth).toInt()
            imageHeight = width
        }else{//横版视频,按照宽度进行缩放
            imageHeight = (width / videoWidth.toFloat() * videoHeight).toInt()
            imageWidth = width
        }


        // Index 0 is always the album entry, so frame i of covers sits at adapter position i + 1.
        var dataList:MutableList<MultiItemEntity> = arrayListOf()
        var album  = AlbumEntity()
        dataList.add(album)

        covers.forEach {
            var videoFrame = VideoFrameEntity(it)
            dataList.add(videoFrame)
        }
        // item 高度与图片高度一致
        var adapter = VideoCoverListAdapter(dataList, width, imageHeight, imageWidth, imageHeight)
        recyclerView.adapter = adapter
        recyclerView.layoutManager = GridLayoutManager(ctx, 2)
        recyclerView.addItemDecoration(GridBorderDecoration(CommonUtil.dip2px(ctx, 6.0F), CommonUtil.dip2px(ctx, 6.0F)))
        // The view type at the tapped position decides which callback fires. The cast to
        // VideoFrameEntity holds because only VideoFrameEntity items are added after the album
        // entry.
        adapter.setOnItemClickListener { quickAdapter, _, position ->
            dismiss()
            when (quickAdapter.getItemViewType(position)) {
                ITEM_TYPE_ALBUM -> {//封面相册
                    chooseCoverFromAlbum()
                }
                ITEM_TYPE_VIDEO_FRAME -> {//视频帧图片
                    chooseCover((quickAdapter.data[position] as VideoFrameEntity).frameUrl)
                }
            }
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.layout_choose_video_cover_window
    }

    inner class VideoCoverListAdapter(data:MutableList<MultiItemEntity>,
                                      private val itemWidth: Int, private val itemHeight: Int,
                                      private val imageWidth: Int, private val imageHeight: Int) :
        BaseMultiItemQuickAdapter<MultiItemEntity, BaseViewHolder>(data) {

        init {
            addItemType(ITEM_TYPE_ALBUM, R.layout.layout_item_video_cover_album)
            addItemType(ITEM_TYPE_VIDEO_FRAME, R.layout.layout_item_video_cover_video_frame)
        }


        /**
         * Runs on every bind, so sizes are reapplied to recycled views. The album cell gets only
         * the outer cell size and no image binding.
         */
        override fun convert(helper: BaseViewHolder, item: MultiItemEntity) {
            val itemView = helper.itemView
            setWidthAndHeight(itemView, itemWidth, itemHeight)
            when (item.itemType) {
                ITEM_TYPE_ALBUM -> {
                }
                ITEM_TYPE_VIDEO_FRAME -> {
                    val videoFrame = item as VideoFrameEntity
                    val coverPath = currentCoverPath
                    // Matching is by substring, so a current path that merely contains the frame
                    // URL counts as selected. A null current path leaves every frame unchecked.
                    if (coverPath != null && coverPath.contains(videoFrame.frameUrl)) {
                        helper.setImageResource(R.id.video_frame_check, R.mipmap.icon_set_up_x)
                    } else {
                        helper.setImageResource(R.id.video_frame_check, R.mipmap.icon_set_up_w)
                    }
                    val imageView = helper.getView<ImageView>(R.id.video_frame_image)
                    setWidthAndHeight(imageView, imageWidth, imageHeight)
                    ImageLoader.getRetry().displayImage(videoFrame.frameUrl,
                        imageView)
                }
            }
        }

        /**
         * Reassigning layoutParams makes the view request a new layout. The view must already
         * carry layout params, as inflated item views do.
         */
        private fun setWidthAndHeight(view: View, width: Int, height: Int) {
            var layoutParams = view.layoutParams
            layoutParams.height = height
            layoutParams.width = width
            view.layoutParams = layoutParams
        }

    }






}

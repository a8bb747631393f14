/*
 * A bottom sheet lists the user's video groups in a horizontal row, with the group count in the
 * header. The current group is marked with a check icon and scrolled into view. Tapping a group
 * passes it to onChooseGroup and then dismisses the sheet. Tapping the create entry closes the
 * sheet without animation before onChooseCreateNewGroup runs. Views are looked up in the base
 * class's contentView, and getLayoutId names the layout.
 */
package com.melrevo.qingquvideo.view.popwindow

import android.content.Context
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.shuyu.gsyvideoplayer.utils.CommonUtil
import com.melrevo.base.view.BaseBottomView
import com.melrevo.qingquvideo.R
import com.melrevo.qingquvideo.bean.GroupBean
import com.melrevo.qingquvideo.ui.main.mine.MarginItemDecoration
import imageloader.ImageLoader

const val MAX_VIDEO_GROUP_NAME_LENGTH = 7
//视频集合选择弹窗
class VideoGroupChoosePopWindow(ctx: Context?,
                                videoGroupData: List<GroupBean>,
                                currentSelectedVideoGroupBean: GroupBean?,
                                onChooseGroup: (groupBean: GroupBean) -> Unit,
                                onChooseCreateNewGroup: () -> Unit
) : BaseBottomView(ctx) {
    private val recyclerView: RecyclerView
    private var adapter: ChooseVideoGroupAdapter

    private val createNewGroupContainer: FrameLayout
    private val titleContainer: RelativeLayout
    private val inputContainer: LinearLayout
    init {
        recyclerView = contentView.findViewById(R.id.video_group_choose_list)
        createNewGroupContainer = contentView.findViewById(R.id.video_group_choose_create)
        titleContainer = contentView.findViewById(R.id.video_group_choose_title_container)
        inputContainer = contentView.findViewById(R.id.video_group_choose_input_container)

        contentView.findViewById<ImageView>(R.id.video_group_choose_close_icon).setOnClickListener {
            dismiss()
        }
        contentView.findViewById<TextView>(R.id.video_group_choose_count_text).text =
                "视频集(${videoGroupData.count()})"
        adapter = ChooseVideoGroupAdapter(R.layout.layout_choose_video_group_item, videoGroupData, currentSelectedVideoGroupBean)
        adapter.setOnItemClickListener { adapter, view, position ->
            val groupBean = videoGroupData[position]
            onChooseGroup(groupBean)
            dismiss()
        }
        recyclerView.adapter = adapter
        val linearLayoutManager = LinearLayoutManager(ctx)
        linearLayoutManager.orientation = LinearLayoutManager.HORIZONTAL
        recyclerView.layoutManager = linearLayoutManager
        // 6dp is converted to pixels for the gap between items.
        recyclerView.addItemDecoration(MarginItemDecoration(CommonUtil.dip2px(ctx, 6f)))
        // Matches by id, not by reference. With ids [a, b, c] and current b the index is 1. With
        // no current group every test is false, the index is -1 and no scroll happens.
        val index = videoGroupData.indexOfFirst { currentSelectedVideoGroupBean != null && it.id == currentSelectedVideoGroupBean.id }
        if (index >= 0) {
            recyclerView.scrollToPosition(index)
        }
        createNewGroupContainer.setOnClickListener {
            // The sheet goes away at once, with no exit animation, and only then does the
            // create-group callback run.
            dismissWithoutAnimation()
            onChooseCreateNewGroup()
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.layout_video_group_choose
    }
    /**
     * Marks an item as current by comparing ids with the group passed in, not by object identity.
     */
    class ChooseVideoGroupAdapter(layoutResId: Int, data: List<GroupBean>,
                                  private val currentSelectedVideoGroupBean: GroupBean?) : BaseQuickAdapter<GroupBean, BaseViewHolder>(layoutResId, data) {
        override fun convert(helper: BaseViewHolder, item: GroupBean) {
            val imagePath= item.coverImagePath
            // A null or blank path puts the default picture in all three stacked cover views;
            // otherwise the same image is loaded into all three.
            if(imagePath.isNullOrBlank()) {
                helper.setImageResource(R.id.choose_video_group_cover_bottom, R.mipmap.pic_default_p_b)
                helper.setImageResource(R.id.choose_video_group_cover_middle, R.mipmap.pic_default_p_b)
                helper.setImageResource(R.id.choose_video_group_cover_top, R.mipmap.pic_default_p_b)
            }else {
                loadCoverImage(helper.getView(R.id.choose_video_group_cover_bottom), imagePath)
                loadCoverImage(helper.getView(R.id.choose_video_group_cover_middle), imagePath)
                loadCoverImage(helper.getView(R.id.choose_video_group_cover_top), imagePath)
            }
            helper.setText(R.id.choose_video_group_name, item.collectionName)
            // Every branch sets the check icon, so a recycled row never keeps a stale mark. The
            // icon is icon_set_up_x only when the ids match, and icon_set_up_w otherwise or when
            // there is no current group.
            if(currentSelectedVideoGroupBean!=null) {
                if (currentSelectedVideoGroupBean.id == item.id) {
                    helper.setImageResource(R.id.choose_video_group_check_icon, R.mipmap.icon_set_up_x)
                } else {
                    helper.setImageResource(R.id.choose_video_group_check_icon, R.mipmap.icon_set_up_w)
                }
            }
            if(currentSelectedVideoGroupBean==null){
                helper.setImageResource(R.id.choose_video_group_check_icon, R.mipmap.icon_set_up_w)
            }
            // Shows the item's videos value with a suffix, e.g. 12 becomes 12个视频.
            helper.setText(R.id.choose_video_group_video_count_text,"${item.videos}个视频")
        }

        private fun loadCoverImage(imageView: ImageView, url: String) {
            ImageLoader.getInstance().displayImage(url, imageView)
        }
    }
}

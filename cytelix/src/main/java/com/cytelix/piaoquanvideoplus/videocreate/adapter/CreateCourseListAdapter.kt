/*
 * Binds each VideoBean to a list row whose layout the caller supplies, showing the cover image,
 * the title and a formatted play count.
 */
package com.cytelix.piaoquanvideoplus.videocreate.adapter

import android.widget.ImageView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.cytelix.piaoquanvideoplus.R
import com.cytelix.piaoquanvideoplus.bean.VideoBean
import com.cytelix.piaoquanvideoplus.imageloader.ImageLoader
import com.cytelix.piaoquanvideoplus.util.Utils

class CreateCourseListAdapter(layoutResId : Int, data: MutableList<VideoBean>?) : BaseQuickAdapter<VideoBean, BaseViewHolder>(layoutResId, data) {

    override fun convert(holder: BaseViewHolder, item: VideoBean) {
        ImageLoader.getInstance().displayImage(item.coverImg?.coverImgPath, holder.getView<ImageView>(R.id.course_video_cover_image))
        holder.setText(R.id.course_video_title_text, item.title)
        // A fixed Chinese label is appended after the text that Utils.formatCount returns.
        holder.setText(R.id.course_video_count_text, Utils.formatCount(item.playCount) + "人观看")
    }
}

/*
 * Binds the VideoBean items of a multi-type list to the video grid cell: the title (empty when
 * null), the cover through ImageLoader, and the play count formatted by Utils.formatCountFor with
 * the "万" unit. The title is dark on a white background and white otherwise.
 */
package com.cytelix.piaoquanvideoplus.adapter

import android.widget.ImageView
import androidx.core.content.ContextCompat
import com.chad.library.adapter.base.entity.MultiItemEntity
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.cytelix.piaoquanvideoplus.R
import com.cytelix.piaoquanvideoplus.bean.VideoBean
import com.cytelix.piaoquanvideoplus.imageloader.ImageLoader
import com.cytelix.piaoquanvideoplus.util.Utils
import com.cytelix.piaoquanvideoplus.util.adapter.BaseMultiItemExpandAdapter

/** A grid of videos (item type 2018: cover, title, play count) that can load more. */
class UserMainPageAdapter(data: MutableList<MultiItemEntity>, private val backgroundIsWhite: Boolean) :
    BaseMultiItemExpandAdapter<MultiItemEntity, BaseViewHolder>(data) {

    init {
        // Items whose type is 2018 are inflated from this layout.
        addItemType(2018, R.layout.layout_item_mine_video)
    }

    override fun convert(holder: BaseViewHolder, item: MultiItemEntity) {
        // Items that are not VideoBean are left as inflated.
        if (item is VideoBean) {
            holder.setText(R.id.video_title_text, item.title ?: "")
            holder.setTextColor(R.id.video_title_text, ContextCompat.getColor(context, if (backgroundIsWhite) R.color.c333333 else R.color.white))
            holder.setText(R.id.video_play_count_text, Utils.formatCountFor(item.playCount.toLong(), "万"))
            ImageLoader.getInstance().displayImage(item.coverImg?.coverImgPath, holder.getView<ImageView>(R.id.video_cover_image))
        }
    }
}

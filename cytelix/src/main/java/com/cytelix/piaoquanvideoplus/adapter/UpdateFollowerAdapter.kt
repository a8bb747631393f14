package com.cytelix.piaoquanvideoplus.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.cytelix.piaoquanvideoplus.R
import com.cytelix.piaoquanvideoplus.bean.UpdateFollower
import com.cytelix.piaoquanvideoplus.imageloader.ImageLoader

/** The row of followed users at the top of the Follow tab; a user with new videos shows a mark. */
class UpdateFollowerAdapter(layoutResId: Int, data: MutableList<UpdateFollower>) :
    BaseQuickAdapter<UpdateFollower, BaseViewHolder>(layoutResId, data), LoadMoreModule {
    override fun convert(holder: BaseViewHolder, item: UpdateFollower) {
        ImageLoader.getInstance().displayImage(item.avatarUrl, holder.getView(R.id.follow_avatar_image))
        holder.setText(R.id.follow_avatar_nick_text, if (item.updated > 0) "● " + item.nickName else item.nickName)
    }
}

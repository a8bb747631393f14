/*
 * Binds share-space messages, where several users are interested in one video, to rows of a single
 * layout. convert sets the cover, names the first acting user and summarizes the user count. It
 * then hands the full user list to MessageUserAvatars and moves the divider depending on whether
 * that avatar row has more than one user.
 */
package com.cytelix.piaoquanvideoplus.adapter.message

import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.cytelix.piaoquanvideoplus.R
import com.cytelix.piaoquanvideoplus.bean.message.BizActionUserData
import com.cytelix.piaoquanvideoplus.bean.message.ShareSpaceMessage
import com.cytelix.piaoquanvideoplus.imageloader.ImageLoader
import com.cytelix.piaoquanvideoplus.view.user.MessageUserAvatars

class ShareSpaceListAdapter(layoutResId:Int, data: MutableList<ShareSpaceMessage>):BaseQuickAdapter<ShareSpaceMessage, BaseViewHolder>(layoutResId,data),LoadMoreModule {

    override fun convert(holder: BaseViewHolder, item: ShareSpaceMessage) {
        //这几种状态的视频直接显示默认图
        if (item.relVideoData.status == 2 || item.relVideoData.status == 3||item.relVideoData.status == 6) {
            holder.setImageResource(com.melrevo.qingquvideo.R.id.video_thumbnail, R.mipmap.video_loader_fail)
        } else {
            ImageLoader.getInstance()
                .displayImage(item.relVideoData.coverImg?.coverImgPath, R.color.c666666, R.mipmap.video_loader_fail, holder.getView(com.melrevo.qingquvideo.R.id.video_thumbnail))
        }

        // An empty list leaves sourceUser null, which yields 神秘人 and a null avatar URL.
        val sourceUser: BizActionUserData? =if (item.bizActionUserDatas.isNotEmpty()) item.bizActionUserDatas[0] else null
        val name = sourceUser?.nickName ?: "神秘人"
        val photoUrl =sourceUser?.avatarUrl
        holder.setText(R.id.user_name,  name)
        ImageLoader.getInstance().displayImage(photoUrl, R.mipmap.message_defalut_user_icon, holder.getView(R.id.message_user_icon))

        // userCount 3 gives 等3人对视频感兴趣; a count of 1 or less drops the prefix.
        holder.setText(R.id.user_des,  (if (item.userCount > 1) "等" + item.userCount + "人" else "") + "对视频感兴趣")
        holder.setText(R.id.user_time,  item.createTimeDesc)
        holder.getView<MessageUserAvatars>(R.id.message_user_avatars).setAvatars(item.bizActionUserDatas, item.userCount)

        //分割线布局
        val lpDivideLine = holder.getView<View>(R.id.item_divider_line).layoutParams as ConstraintLayout.LayoutParams
        // With at most one user the divider sits below video_fun; otherwise it sits below the
        // avatars row.
        if (item.bizActionUserDatas.size<=1) {
            lpDivideLine.topToBottom = R.id.video_fun
        } else {
            lpDivideLine.topToBottom = R.id.message_user_avatars
        }


        // readStatus 1 hides the unread marker and uses the normal background; any other value
        // keeps the marker and the unread color.
        holder.setGone(R.id.user_isread, item.readStatus == 1)
        if (item.readStatus == 1) {
            holder.setBackgroundResource(R.id.message_content_bg, R.color.item_bg)
        } else {
            holder.setBackgroundResource(R.id.message_content_bg, R.color.message_not_read_bg)
        }


    }

}

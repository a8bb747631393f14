/*
 * Binds share, like and fans messages into one shared row layout for a load-more list. convert
 * picks the action text from msgSubType, then fills in the name, time and badges. It then loads
 * the avatar as a circle and the video cover plainly through setImageView, and last colors the row
 * by read state. Images load against App.get().topActivity, so binding depends on whatever that
 * call returns at the moment.
 */
package com.cytelix.piaoquanvideoplus.adapter.message

import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter
import com.chad.library.adapter.base.entity.MultiItemEntity
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.cytelix.piaoquanvideoplus.App
import com.cytelix.piaoquanvideoplus.Constants
import com.cytelix.piaoquanvideoplus.R
import com.cytelix.piaoquanvideoplus.bean.message.NormalMessage
import com.cytelix.piaoquanvideoplus.imageloader.GlideCircleTransform

/**
 * Renders fans, share and like messages. The item types share one layout, and every item must be a
 * NormalMessage, because convert casts without checking.
 */
class MessageNormalAdapter(data: MutableList<MultiItemEntity>?):BaseMultiItemQuickAdapter<MultiItemEntity, BaseViewHolder>(data),LoadMoreModule {

    /**
     * Registering the three types here, before any binding, lets the base adapter inflate
     * layout_message_single for each of them.
     */
    init {
        initItemType()
    }
    fun initItemType(){
        addItemType(Constants.InMessageTabType.SHARE.tabtype,R.layout.layout_message_single)
        addItemType(Constants.InMessageTabType.LIKE.tabtype,R.layout.layout_message_single)
        addItemType(Constants.InMessageTabType.FANS.tabtype,R.layout.layout_message_single)
    }
    override fun convert(holder: BaseViewHolder, item: MultiItemEntity) {
        when(item.itemType){
            Constants.InMessageTabType.SHARE.tabtype,Constants.InMessageTabType.LIKE.tabtype,Constants.InMessageTabType.FANS.tabtype->{
                val message = item as NormalMessage
              // Subtypes other than 201, 202, 301 and 302 clear the text, so user_des never keeps
              // whatever the holder last showed.
              when(message.msgSubType){
                201->{
                     holder.setText(R.id.user_des,"喜欢了你的作品")
                }
                202->{
                    holder.setText(R.id.user_des,"喜欢了你的评论")
                }
                301,302->{
                       holder.setText(R.id.user_des,"分享了你的作品")
                }
                else->{
                    holder.setText(R.id.user_des,"")
                }
              }
                // A missing user or nickname shows 神秘人. For the time, an empty createTimeDesc
                // becomes 刚刚, while a null one skips run and passes null through.
                // user_video_master is shown only when the acting user is the target user.
                holder.setText(R.id.user_name,message.bizActionUserData?.nickName?:"神秘人")
                    .setText(R.id.user_time,message.createTimeDesc?.run {if (isEmpty()) "刚刚" else message.createTimeDesc })
                     .setVisible(R.id.user_isread,message.readStatus != 0)
                   .setVisible(R.id.user_video_master,message.bizActionUid== message.targetUid)
                setImageView(message.bizActionUserData?.avatarUrl,holder.getView(R.id.message_user_icon),true)
                setImageView(message.relVideoData?.coverImg?.coverImgPath,holder.getView(com.melrevo.qingquvideo.R.id.video_thumbnail))
                // Only readStatus 1 counts as read; 0 or any other value, such as 2, gets the
                // unread background.
                if (message.readStatus == 1) {
                    holder.itemView.setBackgroundResource(R.color.message_read_bg)
                } else {
                    holder.itemView.setBackgroundResource(R.color.message_not_read_bg)
                }
                // This second call overrides the visibility set in the chain above, so the unread
                // marker ends up shown only when readStatus is 0.
                holder.setVisible(R.id.user_isread, message.readStatus == 0)
            }
        }
    }
    /**
     * Both branches cache the source data on disk. The circular one adds the avatar placeholder
     * and GlideCircleTransform, and the other uses the broken-video placeholder.
     */
    private fun setImageView(url: String?, mImageView: ImageView, isCircle: Boolean = false) {
        if (isCircle) {
            Glide.with(App.get().topActivity)
                .load(url)
                .placeholder(R.mipmap.message_defalut_user_icon)
                .bitmapTransform(GlideCircleTransform(App.get().topActivity))
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .into(mImageView)
        } else {
            Glide.with(App.get().topActivity)
                .load(url)
                .placeholder(R.mipmap.video_loader_fail)
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .into(mImageView)
        }
    }
}

/*
 * Binds each UserIdolVO row by loading avatarUrl as a circular image into follow_avatar_image,
 * with pic_personage shown as the placeholder. The context is kept only to start ImageLoader.
 */
package com.melrevo.qingquvideo.ui.main.home.adapter

import android.content.Context

import com.chad.library.adapter.base.BaseViewHolder
import com.melrevo.qingquvideo.R
import com.melrevo.qingquvideo.bean.UserIdolVO
import com.melrevo.qingquvideo.util.adapter.BaseQuickExpandAdapter

import imageloader.libin.com.images.loader.ImageLoader

class FollowAvatarListAdapter(private val context: Context, layoutResId: Int, data: List<Any>?) : BaseQuickExpandAdapter<UserIdolVO, BaseViewHolder>(layoutResId, data) {
    override fun convert(helper: BaseViewHolder, item: UserIdolVO) {
        ImageLoader.with(context)
                .asCircle()
                .url(item.avatarUrl)
                .placeHolder(R.mipmap.pic_personage)
                .into(helper.getView(R.id.follow_avatar_image))
    }
}

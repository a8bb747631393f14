/*
 * Binds one recommended-user row: a circular avatar that opens the user's main page, the nickname,
 * a follow button, an optional tag, video and fan counts, and up to three covers that open video
 * detail. Every field except the covers comes from item.wxUserInfoSimpleVO, and the covers come
 * from item.videoCoverVOs. Follow and unfollow run only after checkLogin passes.
 */
package com.melrevo.qingquvideo.ui.main.home.adapter

import android.view.View
import android.widget.ImageView

import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.melrevo.qingquvideo.R
import com.melrevo.qingquvideo.bean.RecommendUserBean
import com.melrevo.qingquvideo.common.checkLogin
import com.melrevo.qingquvideo.common.followUser
import com.melrevo.qingquvideo.common.unFollowUser
import com.melrevo.qingquvideo.ui.UserMainPageActivity
import com.melrevo.qingquvideo.ui.VideoDetailActivity
import com.melrevo.qingquvideo.view.FollowButton

import imageloader.libin.com.images.loader.ImageLoader

class RecommendUserListAdapter(layoutResId: Int, data: List<RecommendUserBean>?, private val showUserTagName: Boolean) : BaseQuickAdapter<RecommendUserBean, BaseViewHolder>(layoutResId, data) {
    override fun convert(helper: BaseViewHolder, item: RecommendUserBean) {
        item.wxUserInfoSimpleVO
        ImageLoader.with(mContext)
                .placeHolder(R.mipmap.pic_personage)
                .asCircle()
                .url(item.wxUserInfoSimpleVO.avatarUrl)
                .into(helper.getView(R.id.recommend_user_item_avatar))
        // Listeners are set again on every bind, so a recycled row always acts on the item it
        // currently shows.
        helper.getView<ImageView>(R.id.recommend_user_item_avatar).setOnClickListener {
            UserMainPageActivity.launchActivity(mContext, item.wxUserInfoSimpleVO.uid)
        }
        helper.setText(R.id.recommend_user_item_nick, item.wxUserInfoSimpleVO.nickName)
        val btn = helper.getView<FollowButton>(R.id.recommend_follow_button)
        btn.setFollowStatus(item.wxUserInfoSimpleVO.isFollowed)
        btn.setOnClickListener {
            if (checkLogin(mContext)) {
                // isFollowed is read at click time, and this code does not change the button or
                // the item after the call.
                if (item.wxUserInfoSimpleVO.isFollowed) {
                    unFollowUser(item.wxUserInfoSimpleVO.uid)
                } else {
                    followUser(item.wxUserInfoSimpleVO.uid)
                }
            }
        }

        // The tag shows only when showUserTagName is set and tagNames is non-empty; each branch
        // sets visibility, so a recycled row never keeps a stale tag. For example, tagNames Dance
        // is shown as #Dance.
        if (showUserTagName) {
            if (item.wxUserInfoSimpleVO.tagNames.isNullOrEmpty()) {
                helper.setGone(R.id.recommend_user_item_tag, false)
            } else {
                helper.setText(R.id.recommend_user_item_tag, "#${item.wxUserInfoSimpleVO.tagNames}")
                helper.setGone(R.id.recommend_user_item_tag, true)
            }
        } else {
            helper.setGone(R.id.recommend_user_item_tag, false)
        }

        // For example, videos 12 and fans 300 give 视频12 · 粉丝300.
        helper.setText(R.id.recommend_user_item_count, "视频${item.wxUserInfoSimpleVO.videos} · 粉丝${item.wxUserInfoSimpleVO.fans}")

        // Show one cover per available video; hide and disable the remaining slots
        arrayListOf<ImageView>(
                helper.getView(R.id.recommend_user_video_cover_1),
                helper.getView(R.id.recommend_user_video_cover_2),
                helper.getView(R.id.recommend_user_video_cover_3))
                .forEachIndexed { index, cover ->
                    if (item.videoCoverVOs != null) {
                        // With two covers lastIndex is 1, so slots 0 and 1 load images and slot 2
                        // goes to the else branch.
                        if (index <= item.videoCoverVOs!!.lastIndex) {
                            cover.visibility = View.VISIBLE
                            Glide.with(mContext).load(item.videoCoverVOs!![index].coverImgPath)
                                    .placeholder(R.mipmap.pic_video)
                                    .into(cover)
                            cover.setOnClickListener {
                                VideoDetailActivity.launchActivity(mContext, item.videoCoverVOs!![index].videoId, item.wxUserInfoSimpleVO.uid, "pqvideoApp-recommendUser")
                            }
                        } else {
                            // INVISIBLE keeps the slot's space in the layout, and the empty
                            // listener replaces a click handler left by an earlier bind.
                            cover.visibility = View.INVISIBLE
                            cover.setOnClickListener { }
                        }
                    } else {
                        cover.visibility = View.INVISIBLE
                        cover.setOnClickListener { }
                    }
                }
    }
}

/*
 * Shows user search results on top of SearchKeywordAdapter, which supplies the keyword. Each bind
 * first lets the base class run its own convert. Rows of SEARCH_USER_TYPE then get an avatar, a
 * nickname with matches of the keyword highlighted, video and fan counts, and a follow button. The
 * follow button, after checkLogin passes, calls unFollowUser or followUser depending on isFollowed
 * at tap time. Tapping the row opens the user's page by uid.
 */
package com.melrevo.qingquvideo.ui.main.search.adapter

import android.text.Html
import android.text.TextUtils
import com.chad.library.adapter.base.BaseViewHolder
import com.chad.library.adapter.base.entity.MultiItemEntity
import com.melrevo.qingquvideo.R
import com.melrevo.qingquvideo.bean.SearchUserBean
import com.melrevo.qingquvideo.common.checkLogin
import com.melrevo.qingquvideo.common.followUser
import com.melrevo.qingquvideo.common.unFollowUser
import com.melrevo.qingquvideo.ui.UserMainPageActivity
import com.melrevo.qingquvideo.view.FollowButton
import imageloader.libin.com.images.loader.ImageLoader

class SearchUserAdapter(data: List<MultiItemEntity>) :
    SearchKeywordAdapter<MultiItemEntity, BaseViewHolder>(data) {

    companion object {
        /**
         * Registered in init for the user row layout and compared with itemType in convert.
         */
        const val SEARCH_USER_TYPE = 1234
    }

    init {
        addItemType(SEARCH_USER_TYPE, R.layout.layout_item_search_user)
    }

    override fun convert(helper: BaseViewHolder, item: MultiItemEntity) {
        // Base binding runs first; items of other types get only that binding.
        super.convert(helper, item)

        if (item.itemType == SEARCH_USER_TYPE) {
            item as SearchUserBean

            ImageLoader.with(mContext)
                .url(item.wxUserInfoSimpleVO.avatarUrl)
                .asCircle()
                .placeHolder(R.mipmap.pic_personage)
                .into(helper.getView(R.id.search_user_avatar))

            // A null or empty nickname clears the text so a recycled row does not keep the
            // previous user's name.
            if (item.wxUserInfoSimpleVO.nickName.isNullOrEmpty()) {
                helper.setText(R.id.search_user_nick_text, "")
            } else {
                // Both nickname and keyword are HTML-encoded before matching, so characters in the
                // nickname are not parsed as markup. Each case-sensitive match is wrapped in a
                // colored font tag. Example: nickname "a<b" with keyword "b" becomes "a&lt;<font
                // color='#08B706'>b</font>", which displays as "a<b" with "b" colored.
                helper.setText(
                    R.id.search_user_nick_text,
                    Html.fromHtml(
                        TextUtils.htmlEncode(item.wxUserInfoSimpleVO.nickName).replace(
                            TextUtils.htmlEncode(keyword),
                            "<font color='#08B706'>${TextUtils.htmlEncode(keyword)}</font>",
                            false
                        )
                    )
                )
            }

            helper.setText(
                R.id.search_user_summary,
                "视频${item.wxUserInfoSimpleVO.videos}  ·  粉丝${item.wxUserInfoSimpleVO.fans}"
            )
            val followButton = helper.getView<FollowButton>(R.id.search_user_follow_button)
            // The button state comes from the item on each bind.
            followButton.setFollowStatus(item.wxUserInfoSimpleVO.isFollowed)
            followButton.setOnClickListener {
                // When checkLogin returns false, the tap does nothing here.
                if (checkLogin(mContext)) {
                    if (item.wxUserInfoSimpleVO.isFollowed) {
                        unFollowUser(item.wxUserInfoSimpleVO.uid)
                    } else {
                        followUser(item.wxUserInfoSimpleVO.uid)
                    }
                }
            }

            helper.itemView.setOnClickListener {
                UserMainPageActivity.launchActivity(mContext, item.wxUserInfoSimpleVO.uid)
            }
        }
    }
}

/*
 * Renders a mixed search result list: user rows, user and video section headers with counts, a
 * "more users" row that can show a loading state, video rows, an empty row, a hot-video header and
 * hot-video rows. The item's view type picks both the layout and the binding branch. Setting
 * keyword turns it into a list of distinct characters with emoji removed. highlight then colors
 * any character of a nickname or video title that matches one of them, ignoring case. Hot-video
 * titles are shown without highlighting.
 */
package com.cytelix.piaoquanvideoplus.adapter

import android.text.Html
import android.text.Spanned
import android.text.TextUtils
import android.widget.ImageView
import com.chad.library.adapter.base.entity.MultiItemEntity
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.cytelix.piaoquanvideoplus.R
import com.cytelix.piaoquanvideoplus.activity.search.SearchHotVideo
import com.cytelix.piaoquanvideoplus.activity.search.SearchUserBean
import com.cytelix.piaoquanvideoplus.activity.search.UserResultDescItem
import com.cytelix.piaoquanvideoplus.activity.search.UserResultMoreItem
import com.cytelix.piaoquanvideoplus.activity.search.VideoResultDescItem
import com.cytelix.piaoquanvideoplus.bean.VideoBean
import com.cytelix.piaoquanvideoplus.imageloader.ImageLoader
import com.cytelix.piaoquanvideoplus.util.Utils
import com.cytelix.piaoquanvideoplus.util.adapter.BaseMultiItemExpandAdapter
import com.shuyu.gsyvideoplayer.utils.CommonUtil
import com.vdurmont.emoji.EmojiParser

class SearchResultAdapter(data: MutableList<MultiItemEntity>) : BaseMultiItemExpandAdapter<MultiItemEntity, BaseViewHolder>(data) {
    
    /**
     * A blank keyword is stored, but the previous highlight characters are kept unchanged.
     */
    var keyword: String = ""
        set(keyword) {
            field = keyword
            if (keyword.trim().isNotBlank()) {
                val withoutEmoji = EmojiParser.removeAllEmojis(keyword).trim()
                // distinct is case-sensitive, so "Aab" gives ["A", "a", "b"]. Matching in
                // highlight ignores case anyway.
                keywordHighlightWords = withoutEmoji.toCharArray().toList().distinct().map { it.toString() }.toList()
            }
        }
    
    private var keywordHighlightWords: List<String> = ArrayList()
    
    
    /**
     * Builds HTML one character at a time and parses it once at the end. With highlight characters
     * ["猫"], the input "小猫<" becomes "小<font color='#08B706'>猫</font>&lt;" and is rendered with a
     * green 猫 and a literal "<".
     */
    private fun highlight(originString: String): Spanned {
        var resultSpanned: Spanned? = null
        val stringBuilder = StringBuilder()
        for (string in originString.toCharArray()) {
            var targetString = string.toString()
            // The result is -1 when no highlight character matches, so the character is left
            // uncolored.
            val index: Int = keywordHighlightWords.indexOfFirst { it.toLowerCase() == targetString.toLowerCase() }
            // Escape the character so it is shown as text rather than parsed as markup
            targetString = TextUtils.htmlEncode(targetString)
            if (index != -1) {
                targetString = "<font color='#08B706'>$targetString</font>"
            }
            stringBuilder.append(targetString)
        }
        resultSpanned = Html.fromHtml(stringBuilder.toString())
        return resultSpanned
    }
    
    /**
     * Types 2, 4 and 6 share the description layout, and types 2018 and 7 share the video layout.
     * Type 5 has no branch in convert, so its empty layout is shown as inflated.
     */
    init {
        addItemType(2, R.layout.layout_item_search_result_desc)
        addItemType(4, R.layout.layout_item_search_result_desc)
        addItemType(3, R.layout.layout_item_search_result_more)
        addItemType(1, R.layout.layout_item_search_result_user)
        addItemType(2018, R.layout.layout_item_search_result_video)
        addItemType(5, R.layout.layout_item_search_result_empty)
        addItemType(7, R.layout.layout_item_search_result_video)
        addItemType(6, R.layout.layout_item_search_result_desc)
    }
    
    override fun convert(holder: BaseViewHolder, item: MultiItemEntity) {
        // Each branch casts the item to the class expected for that view type. An item whose type
        // and class do not match fails at the cast.
        when (item.itemType) {
            1 -> {
                val searchUserBean = item as SearchUserBean
                ImageLoader.getInstance().displayCircleImage(searchUserBean.wxUserInfoSimpleVO.avatarUrl,holder.getView(R.id.search_user_avatar_image))
                holder.setVisible(R.id.search_user_avatar_vip_image, searchUserBean.wxUserInfoSimpleVO.vipStatus == 1)
                holder.setText(R.id.search_user_nick_text, highlight(searchUserBean.wxUserInfoSimpleVO.nickName))
                // Shows the video count and the formatted play count, separated by a dot.
                holder.setText(R.id.search_user_count_text, "视频${searchUserBean.wxUserInfoSimpleVO.videos} · 播放${searchUserBean.wxUserInfoSimpleVO.playCountFormatStr}")
                searchUserBean.videoCoverVOs.let {
                    // With no cover list, or an empty one, the cover container is removed from
                    // layout. Otherwise only the first cover is shown, with a corner radius of 2.
                    if (it == null || it.isEmpty()) {
                        holder.setGone(R.id.search_user_cover_container, true)
                    } else {
                        holder.setGone(R.id.search_user_cover_container, false)
                        ImageLoader.getInstance().displayRoundImage(it[0].coverImgPath, holder.getView(R.id.search_user_cover_image), 2f)
                    }
                }
            }
            3 -> {
                (item as UserResultMoreItem).let {
                    // The view that is hidden is set gone, so the loading indicator and the "more"
                    // text never take space at the same time.
                    if (it.loading) {
                        holder.setGone(R.id.search_user_more_text, true)
                        holder.setVisible(R.id.search_user_more_loading, true)
                    } else {
                        holder.setGone(R.id.search_user_more_loading, true)
                        holder.setVisible(R.id.search_user_more_text, true)
                        holder.setText(R.id.search_user_more_text, "查看更多${it.count}人")
                    }
                }
            }
            2 -> {
                (item as UserResultDescItem).run {
                    holder.setText(R.id.desc_text, "用户($count)")
                }
            }
            4 -> {
                (item as VideoResultDescItem).run {
                    holder.setText(R.id.desc_text, "视频($count)")
                }
            }
            2018 -> {
                (item as VideoBean).run {
                    ImageLoader.getInstance().displayImage(coverImg?.coverImgPath, holder.getView(R.id.search_result_video_cover_image))
                    // totalTime is multiplied by 1000 before formatting as milliseconds, so 75 is
                    // shown as 01:15.
                    holder.setText(R.id.search_result_video_duration_text, CommonUtil.stringForTime(totalTime * 1000))
                    // A null title is highlighted as an empty string.
                    holder.setText(R.id.search_result_video_title_text,highlight(item.title?:""))
                    // The nickname is passed through getEllipsizeText with a limit of 6, and the
                    // play count is formatted with the 万 unit.
                    holder.setText(R.id.search_result_video_author_text, "${Utils.getEllipsizeText(user?.nickName, 6)} · ${Utils.formatCountFor(playCount, "万")}播放")
                }
            }
            6 -> {
                holder.setText(R.id.desc_text, "热门视频")
            }
            7 -> {
                (item as SearchHotVideo).run {
                    videoEntity.run {
                        ImageLoader.getInstance().displayImage(coverImg?.coverImgPath, holder.getView(R.id.search_result_video_cover_image))
                        holder.setText(R.id.search_result_video_duration_text, CommonUtil.stringForTime(totalTime * 1000))
                        // Unlike search results, hot-video titles are set as plain text without
                        // keyword highlighting.
                        holder.setText(R.id.search_result_video_title_text, title)
                        holder.setText(R.id.search_result_video_author_text, "${Utils.getEllipsizeText(user?.nickName, 6)} · ${Utils.formatCountFor(playCount, "万")}播放")
                    }
                }
            }
        }
    }
    
    
}

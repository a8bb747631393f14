/*
 * Binds system notification messages, a single item type, into item_notify rows. convert looks up
 * a NotifyType from msgSubType to get the title, the description, three text pieces and their
 * highlight color. The ban and stimulate types then rewrite parts of that text from the JSON in
 * bizExtData. All pieces meet in the TextView.setText extension, which joins them into an HTML
 * string with two colored spans. Read state decides which of notify_read and tv_read is visible.
 */
package com.cytelix.piaoquanvideoplus.adapter.message

import android.os.Build
import android.text.Html
import android.view.View
import android.widget.ImageView
import android.widget.TextView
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
import com.cytelix.piaoquanvideoplus.util.Utils
import org.json.JSONObject

/**
 * Only NOTIFY is registered, and convert's when has no other branch, so any other item type gets
 * no binding.
 */
class NotifyAdapter(data: MutableList<MultiItemEntity>?): BaseMultiItemQuickAdapter<MultiItemEntity, BaseViewHolder>(data),LoadMoreModule{

    init {

        addItemType(Constants.InMessageTabType.NOTIFY.tabtype,R.layout.item_notify)
    }
    override fun convert(holder: BaseViewHolder, item: MultiItemEntity) {
        when(item.itemType){
            Constants.InMessageTabType.NOTIFY.tabtype->{
                val message = item as NormalMessage
                val createTimeDesc = message.createTimeDesc

                val isUnRead =(message.readStatus == 0)
                // No load is started when the cover path is null; the ban and unban types replace
                // this view's image further down.
                message.relVideoData.coverImg?.coverImgPath?.let { setImageView(it,holder.getView(com.melrevo.qingquvideo.R.id.video_thumbnail)) }

                // Empty defaults mean an UNDEFINED type renders a blank title, description and
                // body.
                var title :String= ""
                var notifyTitle :String = ""
                var left = ""
                var mid = ""
                var center = ""
                var right = ""
                var spanColor = ""//高亮颜色
                val notifyType= Constants.NotifyType.getByType(message.msgSubType)
                if (notifyType != Constants.NotifyType.UNDEFINED) {
                    title = notifyType.title
                    notifyTitle = notifyType.actionDesc
                    left = notifyType.left
                    mid = notifyType.mid
                    right = notifyType.right
                    spanColor = notifyType.spanColor
                }
                when(notifyType) {
                    Constants.NotifyType.ACCOUNT_BANNED -> {
                        val extData = message.bizExtData
                        // extData is parsed only when it is longer than five characters; for
                        // example, "{}" has length 2 and gets the default ending. optString
                        // returns an empty string for a missing key, so only a non-empty
                        // bannedReason is quoted in the text.
                        val json = if (extData?.length?:0 > 5) JSONObject(extData) else JSONObject()
                        if (extData?.length?:0 > 5) {
                            if( json.optString("bannedReason")?.let{it.length>0} == true){
                                val endContent = "，原因:" + json.getString("bannedReason") + "。如有疑问请联系客服人员。"
                                right = endContent
                            }else{
                                right = "，如有疑问请联系客服人员。"
                            }
                        }else{
                            right = "，如有疑问请联系客服人员。"
                        }
                        // Ban and unban rows show a fixed icon in place of the cover and hide the
                        // play overlay.
                        holder.getView<ImageView>(com.melrevo.qingquvideo.R.id.video_thumbnail)?.run {
                            this.setImageResource(R.mipmap.ban_account_number)
                        }
                        holder.getView<ImageView>(R.id.iv_video_play)?.run {
                            this.visibility = View.GONE
                        }
                    }
                    Constants.NotifyType.ACCOUNT_UNBANNED -> {
                        holder.getView<ImageView>(com.melrevo.qingquvideo.R.id.video_thumbnail)?.run {
                            this.setImageResource(R.mipmap.unban_account_number)
                        }
                        holder.getView<ImageView>(R.id.iv_video_play)?.run {
                            this.visibility = View.GONE
                        }
                    }
                    Constants.NotifyType.STIMULATE_COMPLETE ,Constants.NotifyType.STIMULATE_INTERRUPT -> {
                        val extData = message.bizExtData

                        // runCatching absorbs invalid JSON or a missing count key and leaves
                        // center empty, so only the type's own pieces show.
                        runCatching {
                            val json = JSONObject(extData)
                            center = Utils.formatCountWithK(json.getInt("playCount"))+"播放量、"+
                                    Utils.formatCountWithK(json.getInt("favoriteCount"))+"个点赞、"+
                                    Utils.formatCountWithK(json.getInt("shareCount"))+"个分享、"+
                                    Utils.formatCountWithK(json.getInt("followCount"))+"个粉丝！"
                        }
                    }
                    else -> {

                    }
                }
                holder.setText(R.id.tv_date, createTimeDesc) .setText(R.id.tv_title, title)
                    .setText(R.id.tv_notify_des, notifyTitle).setVisible(R.id.notify_read, isUnRead)
                    .setVisible(R.id.tv_read, !isUnRead)
                // The five String arguments select the member extension below, not TextView's own
                // setText.
                holder.getView<TextView>(R.id.tv_des).setText(left,mid,right,spanColor,center)
            }
        }
    }
    fun TextView.setText(leftContent: String,midContent: String,endContent: String,changeContentColor: String,endHighlightContent: String = ""){
        // Example: left A, mid B, end C, color #f00 and no highlight give A<font color =
        // '#f00'>B</font>C<font color = '#f00'></font>, so mid and the trailing highlight always
        // share one color.
        val html = leftContent+""+"<font color = '" + changeContentColor + "'>" + midContent + "</font>"+endContent+""+"<font color = '" + changeContentColor + "'>" + endHighlightContent + "</font>"
        val spannedString = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY)//flag参数是在android 7.0以上（即24）才加的，以下版本用不了flag
        else Html.fromHtml(html)
        text = spannedString
    }
    /**
     * itemType is fixed to NOTIFY whatever the type field holds.
     */
    data class NotifyItemEntity(var type :Int = 0,
                            var date :String? ="6分钟前",
                            var url :String? ="",
                            var des: Constants.NotifyType?=null,
                            var isRead :Boolean =false):MultiItemEntity{
        override val itemType: Int
            get() = Constants.InMessageTabType.NOTIFY.tabtype
    }
    /**
     * Within this adapter every call uses the default isCircle = false, so only the second branch
     * runs; loads are tied to the adapter's context.
     */
    private fun setImageView(url: String?, mImageView: ImageView, isCircle: Boolean = false) {

        if (isCircle) {
            Glide.with(context)
                .load(url)
                .centerCrop()
                .placeholder(R.mipmap.message_defalut_user_icon)
                .bitmapTransform(GlideCircleTransform(App.get()))
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .into(mImageView)
        } else {
            Glide.with(context)
                .load(url)
                .placeholder(R.mipmap.video_loader_fail)
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .into(mImageView)
        }
    }


}

/*
 * Binds each video record row's title text and loads its cover image into the row's image view.
 */
package com.melrevo.qingquvideo.ui.main.mine

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.melrevo.qingquvideo.R
import com.melrevo.qingquvideo.bean.VideoBean
import imageloader.libin.com.images.loader.ImageLoader

class MineVideoRecordAdapter(layoutResId: Int, data: MutableList<VideoBean>?) :
    BaseQuickAdapter<VideoBean, BaseViewHolder>(layoutResId, data) {

    override fun convert(helper: BaseViewHolder, item: VideoBean) {
        helper.setText(R.id.video_record_title_text, item.title)
        // A null coverImg or coverImgPath falls back to an empty string, so the loader is still
        // called for every row.
        ImageLoader.with(mContext)
            .url(item.coverImg?.coverImgPath?:"")
            .into(helper.getView(R.id.video_record_cover_image))
    }

}

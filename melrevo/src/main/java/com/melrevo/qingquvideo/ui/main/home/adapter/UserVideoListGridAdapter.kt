/*
 * Binds each VideoBean in a grid list through the shared setGridVideoWithoutAvatar helper. The
 * helper gets the adapter's context, the row holder and the screen width.
 */
package com.melrevo.qingquvideo.ui.main.home.adapter

import android.content.Context

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.shuyu.gsyvideoplayer.utils.CommonUtil
import com.melrevo.qingquvideo.bean.VideoBean
import com.melrevo.qingquvideo.common.setGridVideoWithoutAvatar

class UserVideoListGridAdapter(layoutResId: Int, data: List<VideoBean>,context: Context) :
        BaseQuickAdapter<VideoBean, BaseViewHolder>(layoutResId, data) {
    /**
     * Read once when the adapter is built, so a later change in screen width does not reach rows
     * bound afterwards.
     */
    private var mScreenWidth = CommonUtil.getScreenWidth(context)
    override fun convert(helper: BaseViewHolder, item: VideoBean) {
        setGridVideoWithoutAvatar(mContext,mScreenWidth,helper,item)
    }

}

package com.melrevo.qingquvideo.bean

/**
 * 用于微信分享的视频简介信息 ，《包括标题名称和封面图片》
 */
data class VideoShareWechatInfo(val shareImgPath:String,val shareTitle:String) {

}

package com.melrevo.qingquvideo.bean

//id	                    Image id
//PictureUrl Picture URL address
//EffectEndTime Effect end time
//EffectStartTime Effect start time
data class SplashImageInfo(
    val id: Int,
    val effectStartTime: Long,
    val pictureUrl: String,
    val effectEndTime: Long
)

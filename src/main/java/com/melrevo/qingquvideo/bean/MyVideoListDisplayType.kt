package com.melrevo.qingquvideo.bean

/**
 * How the lists of my videos show: 1 a list, 2 a grid.
 */
var my_video_list_display_type: Int = 1

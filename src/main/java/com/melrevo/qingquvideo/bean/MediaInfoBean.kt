package com.melrevo.qingquvideo.bean

class MediaInfoBean

package com.melrevo.qingquvideo.event.video

class MyVideoDisplayChangeEvent

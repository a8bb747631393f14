package com.cytelix.piaoquanvideoplus.service

/** Asks the message tab to load the unread counts again (posted after messages were marked read). */
class RequestUnReadInfo

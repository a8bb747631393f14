/*
 * Defines analytics event ids and sends them through MobclickAgent, mapping tab indexes to ids.
 */
package com.cytelix.piaoquanvideoplus.common

import android.content.Context
import android.util.Log
import com.umeng.analytics.MobclickAgent

//关注页
const val EVENT_ID_FOLLOW_TAB = "2"
//个人页
const val EVENT_ID_MINE_TAB = "3"
//推荐页tab
const val EVENT_ID_RECOMMEND_TAB = "1"
//推荐页单列
const val EVENT_ID_RECOMMEND_LINEAR = "4"
//推荐页双列
const val EVENT_ID_RECOMMEND_STAGGERED = "5"

/**
 * A null context skips logging and reporting silently.
 */
fun umEvent(context:Context?, eventId:String){
    if (context != null) {
        Log.e("umEvent","eventId = $eventId")
        MobclickAgent.onEvent(context, eventId)
    }
}

/**
 * Index 2 and any unknown index fall back to the recommend tab id; ids "4" and "5" are never
 * returned here.
 */
fun tabIdMapToEventId(tabId:Int) =
        when(tabId){
            0 -> EVENT_ID_RECOMMEND_TAB
            1 -> EVENT_ID_FOLLOW_TAB
            3 -> EVENT_ID_MINE_TAB
            else ->
                EVENT_ID_RECOMMEND_TAB
        }

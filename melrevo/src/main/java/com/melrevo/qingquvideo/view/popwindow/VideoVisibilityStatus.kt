/*
 * Visibility options, each pairing a numeric code with a display label.
 */
package com.melrevo.qingquvideo.view.popwindow

enum class VideoVisibilityStatus(val status:Int,val desc:String) {
    OPEN(1,"公开"),VISIBLE(4,"可见"),PRIVATE(5,"私密");
    companion object {
        /**
         * Any unknown code falls back to OPEN, e.g. 2 gives OPEN.
         */
        fun getVideoVisibilityStatus(status:Int):VideoVisibilityStatus{
            for(s in VideoVisibilityStatus.values()){
                if(s.status==status){
                    return s
                }
            }
            return OPEN
        }
    }
}

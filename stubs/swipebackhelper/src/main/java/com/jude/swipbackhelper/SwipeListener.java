// Stand-in for SwipeBackHelper's SwipeListener: what a page hears about a swipe-back gesture (the stand-in never swipes).
package com.jude.swipbackhelper;

public interface SwipeListener {
    void onScroll(float percent, int px);

    void onEdgeTouch();

    void onScrollToClose();
}

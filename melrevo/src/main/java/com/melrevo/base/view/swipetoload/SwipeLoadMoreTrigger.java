package com.melrevo.base.view.swipetoload;

/**
 * @描述：加载更多接口，所有的加载更多控件需要实现这个接口
 */
public interface SwipeLoadMoreTrigger {
    // 加载更多
    void onLoadMore();
}

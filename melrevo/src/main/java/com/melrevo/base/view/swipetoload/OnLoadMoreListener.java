/*
 * Callback contract with a single onLoadMore method for load-more requests.
 */
package com.melrevo.base.view.swipetoload;

/**
 * @描述：加载更多监听接口
 */
public interface OnLoadMoreListener {
    void onLoadMore();
}

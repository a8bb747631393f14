/*
 * Contract for refresh views, told through onRefresh to show refreshing.
 */
package com.melrevo.base.view.swipetoload;

/**
 * @描述： 下拉刷新接口，所有的刷新控件都必须实现该控件
 */
public interface SwipeRefreshTrigger {

    void onRefresh();

}

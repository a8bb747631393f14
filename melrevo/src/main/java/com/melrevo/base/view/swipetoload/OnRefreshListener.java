/*
 * Callback contract with a single onRefresh method for refresh requests.
 */
package com.melrevo.base.view.swipetoload;

/**
 * @描述：刷新接口
 */
public interface OnRefreshListener {
    void onRefresh();
}

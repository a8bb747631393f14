package com.melrevo.base.view.swipetoload;

/**
 * @描述：滑动转换接口，所有的滑动刷新控件都需要该接口
 */
public interface SwipeTrigger {

    void onPrepare();

    /**
     *
     * @param y                   当前偏移量
     * @param isComplete          是否刷新完成
     * @param automatic 是否是自动偏移
     */
    void onMove(int y, boolean isComplete, boolean automatic);

    void onRelease();

    void onComplete();

    /**
     * The implementations here restore their idle text and stop their animations.
     */
    void onReset();

}

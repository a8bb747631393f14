package com.cytelix.piaoquanvideoplus.view;

import com.google.android.material.appbar.AppBarLayout;

/**
 * 监听AppBarLayout位置变化，展开，折叠和中间状态
 */
public abstract class AppBarStateChangeListener implements AppBarLayout.OnOffsetChangedListener {

    public static final int STATE_EXPANDED = 0; // 展开
    public static final int STATE_COLLAPSED = 1; // 折叠
    public static final int STATE_IDLE = 2; // 中间
    /**
     * Public and mutable. Starts as IDLE, so the first offset that is fully expanded or fully
     * collapsed fires onStateChanged.
     */
    public int mCurrentState = STATE_IDLE; // 初始值是中间

    /**
     * @param appBarLayout    appbarLayout
     * @param verticalOffset  appbarLayout 当前偏移值
     */
    @Override
    public final void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        // The raw offset is forwarded on every call, before any state check, so subclasses also
        // see in-between positions.
        onAppBarOffsetChanged(appBarLayout, verticalOffset);
        // The offset is 0 when expanded and negative while collapsing. onStateChanged fires only
        // when the state actually changes.
        if (verticalOffset == 0) {
            // 滑到最上头了
            if (mCurrentState != STATE_EXPANDED) {
                onStateChanged(appBarLayout, STATE_EXPANDED);
            }
            mCurrentState = STATE_EXPANDED;
        } else if (Math.abs(verticalOffset) >= appBarLayout.getTotalScrollRange()) {
            if (mCurrentState != STATE_COLLAPSED) {
                onStateChanged(appBarLayout, STATE_COLLAPSED);
            }
            mCurrentState = STATE_COLLAPSED;
        } else {
            if (mCurrentState != STATE_IDLE) {
                onStateChanged(appBarLayout, STATE_IDLE);
            }
            mCurrentState = STATE_IDLE;
        }
    }

    public abstract void onStateChanged(AppBarLayout appBarLayout, int state);

    public void onAppBarOffsetChanged(AppBarLayout appBarLayout, int verticalOffset){

    }
}

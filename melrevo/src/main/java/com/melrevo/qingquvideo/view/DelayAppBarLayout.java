/*
 * A nested-scroll behavior for an AppBarLayout that can hold back downward drags and stop a
 * RecyclerView that hits its top. Downward pre-scroll deltas are summed into lastDy and ignored
 * until their size reaches delayDownScrollOffset; onStopNestedScroll clears the sum for the next
 * gesture. When the bar sits at offset 0 and the RecyclerView cannot scroll further up, its scroll
 * is stopped and the nested scroll is not passed on. The fling callbacks only delegate.
 */
package com.melrevo.qingquvideo.view;

import android.content.Context;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

import com.shuyu.gsyvideoplayer.utils.CommonUtil;

public class DelayAppBarLayout extends AppBarLayout.Behavior {

    private final String TAG = "DelayAppBarLayout";

    /**
     * The running total of negative dy within one nested scroll. Upward moves leave it unchanged.
     */
    private int lastDy;

    /**
     * The threshold in pixels that a downward drag must reach before the bar reacts.
     */
    private int delayDownScrollOffset;


    public DelayAppBarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        lastDy = 0;
        delayDownScrollOffset = 0;

    }

    @Override
    public boolean onStartNestedScroll(CoordinatorLayout parent, AppBarLayout child, View directTargetChild, View target, int nestedScrollAxes, int type) {
        // The threshold is filled in lazily here because the parent's context is needed to convert
        // dp. It is retried on each start while it is still zero. While it is zero, no drag is
        // ever held back, since an absolute value is never below 0.
        if (0 == delayDownScrollOffset) {
            delayDownScrollOffset = CommonUtil.dip2px(parent.getContext(), 0);
        }
        return super.onStartNestedScroll(parent, child, directTargetChild, target, nestedScrollAxes, type);
    }

    @Override
    public void onNestedPreScroll(CoordinatorLayout coordinatorLayout, AppBarLayout child, View target, int dx, int dy, int[] consumed, int type) {
        // With a threshold of 30, drags of -10 and -10 are swallowed (sum -20). A further -15
        // brings the sum to -35, which reaches the threshold, so that move goes to super.
        if (dy < 0) {  // 手指向下滑动
            lastDy += dy;
            if (Math.abs(lastDy) < delayDownScrollOffset) {  // 未达到最小滚动距离
                return;
            }
        }
        super.onNestedPreScroll(coordinatorLayout, child, target, dx, dy, consumed, type);
    }

    @Override
    public void onNestedScroll(final CoordinatorLayout coordinatorLayout,
                               final AppBarLayout child, final View target, final int dxConsumed, final int dyConsumed,
                               final int dxUnconsumed, final int dyUnconsumed, final int type) {
        // An offset of 0 is the AppBarLayout's fully expanded position.
        if (getTopAndBottomOffset() == 0 && target instanceof RecyclerView) {
            RecyclerView rv = (RecyclerView) target;
            //这里是判断RecyclerView不能向上滚动时
            if (!ViewCompat.canScrollVertically(rv, -1)) {
                rv.stopScroll();
                return;
            }
        }
        super.onNestedScroll(coordinatorLayout, child, target, dxConsumed, dyConsumed,
                dxUnconsumed, dyUnconsumed, type);
    }

    @Override
    public void onStopNestedScroll(CoordinatorLayout coordinatorLayout, AppBarLayout child, View target, int type) {
        // Clearing the sum makes each gesture wait for the full threshold again.
        lastDy = 0;
        super.onStopNestedScroll(coordinatorLayout, child, target, type);
    }

    @Override
    public boolean onNestedFling(CoordinatorLayout coordinatorLayout, AppBarLayout child, View target, float velocityX, float velocityY, boolean consumed) {
        return super.onNestedFling(coordinatorLayout, child, target, velocityX, velocityY, consumed);
    }


    @Override
    public boolean onNestedPreFling(CoordinatorLayout coordinatorLayout, AppBarLayout child, View target, float velocityX, float velocityY) {
        return super.onNestedPreFling(coordinatorLayout, child, target, velocityX, velocityY);
    }
}

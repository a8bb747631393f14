/*
 * Footer view for pull-up loading: it finds a label and an animated image among its inflated
 * children, changes the label as the drag passes a threshold, and runs the animation from
 * onLoadMore until onReset. The children are looked up in onFinishInflate, so callbacks that use
 * them need inflation done first.
 */
package com.melrevo.base.view.swipetoload;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.melrevo.base.R;
import com.melrevo.base.util.PUtil;

public class SwipeLoadMoreFooterLayout extends FrameLayout implements SwipeLoadMoreTrigger, SwipeTrigger {
    private TextView tvRefresh;
    private ImageView ivRefresh;
    private AnimationDrawable refreshAnimation;
    private int mHeaderHeight;

    public SwipeLoadMoreFooterLayout(Context context) {
        this(context, null);
    }

    public SwipeLoadMoreFooterLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwipeLoadMoreFooterLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Threshold in pixels from PUtil.dip2px with 80f; drags at or beyond it count as far
        // enough to load.
        mHeaderHeight = PUtil.dip2px(context, 80f);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        tvRefresh = (TextView) findViewById(R.id.tvRefresh);
        ivRefresh = (ImageView) findViewById(R.id.ivRefresh);
        refreshAnimation = (AnimationDrawable) ivRefresh.getBackground();
    }

    @Override
    public void onLoadMore() {
        tvRefresh.setText("正在加载");
        refreshAnimation.start();
    }

    @Override
    public void onPrepare() {

    }

    @Override
    public void onMove(int moveDistance, boolean isComplete, boolean automatic) {
        // Moves reported after completion leave the label unchanged; e.g. with a threshold of 160,
        // a move of 200 shows the release prompt and 100 the pull prompt.
        if (!isComplete) {
            if (moveDistance >= mHeaderHeight) {
                tvRefresh.setText("松手加载更多");
            } else if (moveDistance < mHeaderHeight) {
                tvRefresh.setText("下拉加载更多");
            }
        }
    }

    @Override
    public void onRelease() {

    }

    @Override
    public void onComplete() {

    }

    @Override
    public void onReset() {
        tvRefresh.setText("上拉加载更多");
        refreshAnimation.stop();
        ivRefresh.setVisibility(VISIBLE);
    }
}

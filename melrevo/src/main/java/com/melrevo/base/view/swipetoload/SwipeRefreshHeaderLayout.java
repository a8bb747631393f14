/*
 * Header view for pull-down refresh: it updates a label through the drag, refresh and completion
 * callbacks, animates an image while refreshing and hides that image on completion. An optional
 * RefreshVisibleListener is told when the header is prepared and when it is reset, so outside
 * views can react to it showing and going away. onReset undoes onComplete by restoring the image
 * and stopping the animation.
 */
package com.melrevo.base.view.swipetoload;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.melrevo.base.R;
import com.melrevo.base.util.PUtil;

/**
 * @描述：下拉刷新view
 */
public class SwipeRefreshHeaderLayout extends FrameLayout implements SwipeRefreshTrigger, SwipeTrigger {
    private TextView tvRefresh;
    private AnimationDrawable refreshAnimation;
    private View ivRefresh;
    private int mHeaderHeight;
    /**
     * Optional; null means no visibility notices are sent, and every use checks for null.
     */
    private RefreshVisibleListener mRefreshVisibleListener;
    public interface RefreshVisibleListener{
        void onRefreshVisible();
        void onRefreshGone();
    }

    public SwipeRefreshHeaderLayout(Context context) {
        this(context, null);
    }

    public SwipeRefreshHeaderLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwipeRefreshHeaderLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mHeaderHeight = PUtil.dip2px(context, 80f);
    }

    public void setmRefreshVisibleListener(RefreshVisibleListener refreshVisibleListener){
        this.mRefreshVisibleListener = refreshVisibleListener;
    }
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        tvRefresh = (TextView) findViewById(R.id.tvRefresh);
        ivRefresh = findViewById(R.id.ivRefresh);
        // The ivRefresh child may be any View; only an ImageView yields an animation, so
        // refreshAnimation can stay null and the later calls check it.
        if(ivRefresh instanceof ImageView){
            refreshAnimation = (AnimationDrawable) ((ImageView)ivRefresh).getBackground();
        }
    }

    @Override
    public void onRefresh() {
        tvRefresh.setText("正在刷新");
        if(refreshAnimation != null && !refreshAnimation.isRunning()){
            refreshAnimation.start();
        }
    }

    @Override
    public void onPrepare() {
        Log.e("nieqi", "onPrepare");
        tvRefresh.setText("正在刷新");
        if(mRefreshVisibleListener != null){
            mRefreshVisibleListener.onRefreshVisible();
        }
    }

    @Override
    public void onMove(int moveDistance, boolean isComplete, boolean automatic) {
        // Once the refresh is complete the label shows the finished text whatever the distance;
        // before that, e.g. with a threshold of 160, a move of 100 shows the pull prompt and 160
        // or more the release prompt.
        if (!isComplete) {
            if (moveDistance < mHeaderHeight) {
                tvRefresh.setText("下拉刷新");
            } else {
                tvRefresh.setText("松手刷新");
            }
        }else{
            tvRefresh.setText("刷新完成");
        }
    }

    @Override
    public void onRelease() {

    }

    @Override
    public void onComplete() {
        ivRefresh.setVisibility(GONE);
        tvRefresh.setText("刷新完成");
    }

    @Override
    public void onReset() {
        Log.e("nieqi", "onReset");
        tvRefresh.setText("下拉刷新");
        if(refreshAnimation != null){
            refreshAnimation.stop();
        }
        ivRefresh.setVisibility(VISIBLE);
        if(mRefreshVisibleListener != null){
            mRefreshVisibleListener.onRefreshGone();
        }
    }
}

/*
 * Load-more footer that reports through OnTeacherLoadMoreListener whether a horizontal drag has
 * reached the footer's own width. The width comes from its layout params in onFinishInflate, the
 * drag offset from onMove, and onReset reports the initial state again; the load and release
 * callbacks do nothing.
 */
package com.melrevo.base.view.swipetoload;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * @描述：老师列表的加载更多
 */
public class TeacherSwipeLoadMoreFooterLayout extends LinearLayout implements SwipeLoadMoreTrigger, SwipeTrigger {
    private int mFooterWidth;

    public TeacherSwipeLoadMoreFooterLayout(Context context) {
        this(context, null);
    }

    public TeacherSwipeLoadMoreFooterLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TeacherSwipeLoadMoreFooterLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Read from the layout params, so it is the declared width rather than a measured one;
        // MATCH_PARENT or WRAP_CONTENT would give their negative constants.
        mFooterWidth = getLayoutParams().width;
    }

    @Override
    public void onLoadMore() {
    }

    @Override
    public void onPrepare() {

    }

    @Override
    public void onMove(int moveX, boolean isComplete, boolean automatic) {
        if (!isComplete) {
            // moveX is negated, so a leftward drag is positive; e.g. with width 120, moveX -150
            // gives 150 >= 120 and reports false, while moveX -50 reports true.
            if (-moveX >= mFooterWidth) {
                if(mOnTeacherLoadMoreListener != null){
                    mOnTeacherLoadMoreListener.onLoadStatusChanged(false);
                }
            } else{
                if(mOnTeacherLoadMoreListener != null){
                    mOnTeacherLoadMoreListener.onLoadStatusChanged(true);
                }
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
        if(mOnTeacherLoadMoreListener != null){
            mOnTeacherLoadMoreListener.onLoadStatusChanged(true);
        }
    }

    private OnTeacherLoadMoreListener mOnTeacherLoadMoreListener;
    public void setOnTeacherLoadMoreListener(OnTeacherLoadMoreListener onTeacherLoadMoreListener){
            mOnTeacherLoadMoreListener = onTeacherLoadMoreListener;
    }
    public interface OnTeacherLoadMoreListener{
        void onLoadStatusChanged(boolean end);
    }
}

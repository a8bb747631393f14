/*
 * Touches are first seen by onInterceptTouchEvent, which takes over a drag only in a direction the
 * target can no longer scroll; onTouchEvent then turns the finger's travel into offset through
 * setOffset. setOffset tells the header or footer when it starts or stops showing and requests a
 * layout, and onLayout places the target shifted by offset with the header and footer attached to
 * its edges. On release, an offset at or past the trigger's size pins it there and starts the
 * refresh or load; otherwise it returns to zero. The header must implement SwipeTrigger and
 * SwipeRefreshTrigger, and the footer SwipeTrigger and SwipeLoadMoreTrigger, or the casts throw
 * ClassCastException.
 */
package com.melrevo.base.view.swipetoload;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.melrevo.base.R;

/**
 * Pull to refresh and push to load more around one scrolling child (id swipe_target): the header
 * (swipe_refresh_header, a {@link SwipeTrigger}) shows above it, the footer (swipe_load_more_footer) below it,
 * or left and right of it when horizontal ({@link SwipeHorizontalToLoadLayout}). Released past the header's
 * (footer's) size, a pull starts the refresh (load); setRefreshing/setLoadingMore(false) ends it.
 */
public class SwipeToLoadLayout extends ViewGroup {
    private final boolean horizontal;
    private final int touchSlop;
    private View headerView;
    private View targetView;
    private View footerView;
    private OnRefreshListener refreshListener;
    private OnLoadMoreListener loadMoreListener;
    private boolean refreshEnabled = true;
    private boolean loadMoreEnabled = true;
    private boolean refreshing;
    private boolean loadingMore;
    /**
     * With the default 0.5, a finger travel of 200 px moves the target 100 px.
     */
    private float dragRatio = 0.5f;
    /** The target's shift along the axis: > 0 the header shows, < 0 the footer shows. */
    private int offset;
    /**
     * Recorded on ACTION_DOWN in onInterceptTouchEvent; onTouchEvent measures its distances from
     * the same point.
     */
    private float downPosition;
    private boolean dragging;

    public SwipeToLoadLayout(Context context, AttributeSet attrs) {
        this(context, attrs, false);
    }

    protected SwipeToLoadLayout(Context context, AttributeSet attrs, boolean horizontal) {
        super(context, attrs);
        this.horizontal = horizontal;
        // Travel below this many pixels is not taken as a drag, so taps and small jitters still
        // reach the child.
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Looked up after inflation; any of the three may be null, and the measure and layout
        // passes skip a missing one.
        headerView = findViewById(R.id.swipe_refresh_header);
        targetView = findViewById(R.id.swipe_target);
        footerView = findViewById(R.id.swipe_load_more_footer);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
        int height = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
        if (targetView != null) {
            // The target fills the padded area exactly, while the header and footer take their own
            // sizes within the parent's specs.
            targetView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
        for (View trigger : new View[]{headerView, footerView}) {
            if (trigger != null) measureChild(trigger, widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int left = getPaddingLeft();
        int top = getPaddingTop();
        int width = r - l - getPaddingLeft() - getPaddingRight();
        int height = b - t - getPaddingTop() - getPaddingBottom();
        // For example, vertical with offset 120 and a header 120 tall: the target starts 120 below
        // the top and the header fills the gap above it.
        int dx = horizontal ? offset : 0;
        int dy = horizontal ? 0 : offset;
        if (targetView != null) targetView.layout(left + dx, top + dy, left + dx + width, top + dy + height);
        if (headerView != null) {
            if (horizontal) headerView.layout(left + dx - headerView.getMeasuredWidth(), top, left + dx, top + headerView.getMeasuredHeight());
            else headerView.layout(left, top + dy - headerView.getMeasuredHeight(), left + headerView.getMeasuredWidth(), top + dy);
        }
        if (footerView != null) {
            if (horizontal) footerView.layout(left + dx + width, top, left + dx + width + footerView.getMeasuredWidth(), top + footerView.getMeasuredHeight());
            else footerView.layout(left, top + dy + height, left + footerView.getMeasuredWidth(), top + dy + height + footerView.getMeasuredHeight());
        }
    }

    private float position(MotionEvent event) {
        return horizontal ? event.getX() : event.getY();
    }

    private int size(View view) {
        return view == null ? 0 : horizontal ? view.getMeasuredWidth() : view.getMeasuredHeight();
    }

    /**
     * -1 asks whether the target can still scroll toward its start (up or left); a pull is only
     * allowed once it cannot, and never while a refresh or load runs.
     */
    private boolean canPullHeader() {
        return refreshEnabled && headerView != null && !refreshing && !loadingMore && targetView != null
                && !(horizontal ? targetView.canScrollHorizontally(-1) : targetView.canScrollVertically(-1));
    }

    private boolean canPushFooter() {
        return loadMoreEnabled && footerView != null && !refreshing && !loadingMore && targetView != null
                && !(horizontal ? targetView.canScrollHorizontally(1) : targetView.canScrollVertically(1));
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downPosition = position(event);
            dragging = false;
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            float distance = position(event) - downPosition;
            // For example, with touchSlop 8 a move of +10 from the down point intercepts only if
            // the header may be pulled, and -10 only if the footer may be pushed.
            dragging = (distance > touchSlop && canPullHeader()) || (distance < -touchSlop && canPushFooter());
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Claims the gesture so the following move and up events reach this view when no
                // child took the touch.
                return true;
            case MotionEvent.ACTION_MOVE:
                float distance = (position(event) - downPosition) * dragRatio;
                // A direction that is not allowed clamps the offset to 0, unless the offset
                // already lies on that side, so a drag in progress keeps following the finger.
                setOffset((int) (distance > 0 ? (canPullHeader() || offset > 0 ? distance : 0) : (canPushFooter() || offset < 0 ? distance : 0)));
                if (offset > 0) ((SwipeTrigger) headerView).onMove(offset, false, false);
                if (offset < 0) ((SwipeTrigger) footerView).onMove(-offset, false, false);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                // For example, a header 120 tall with dragRatio 0.5 needs 240 px of finger travel
                // before release starts a refresh.
                if (offset > 0 && offset >= size(headerView)) {
                    ((SwipeTrigger) headerView).onRelease();
                    startRefresh();
                } else if (offset < 0 && -offset >= size(footerView)) {
                    ((SwipeTrigger) footerView).onRelease();
                    startLoadMore();
                } else {
                    // Released short of the trigger's size, the target jumps straight back to zero
                    // with no animation.
                    setOffset(0);
                }
                return true;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Callbacks depend on the old and new offsets: onPrepare fires when leaving zero, and onReset
     * fires when the header or footer side is left.
     */
    private void setOffset(int newOffset) {
        if (offset == 0 && newOffset > 0) ((SwipeTrigger) headerView).onPrepare();
        if (offset == 0 && newOffset < 0) ((SwipeTrigger) footerView).onPrepare();
        if (offset > 0 && newOffset <= 0) ((SwipeTrigger) headerView).onReset();
        if (offset < 0 && newOffset >= 0) ((SwipeTrigger) footerView).onReset();
        offset = newOffset;
        // Children are not moved here; onLayout reads offset on the next layout pass.
        requestLayout();
    }

    private void startRefresh() {
        refreshing = true;
        // Pinning the offset at the header's size keeps the header fully shown while the refresh
        // runs.
        setOffset(size(headerView));
        ((SwipeRefreshTrigger) headerView).onRefresh();
        // A null listener is allowed; the header is still told onRefresh.
        if (refreshListener != null) refreshListener.onRefresh();
    }

    private void startLoadMore() {
        loadingMore = true;
        setOffset(-size(footerView));
        ((SwipeLoadMoreTrigger) footerView).onLoadMore();
        if (loadMoreListener != null) loadMoreListener.onLoadMore();
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        refreshListener = listener;
    }

    public void setOnLoadMoreListener(OnLoadMoreListener listener) {
        loadMoreListener = listener;
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    public void setRefreshing(boolean refreshing) {
        // Does nothing when already in the requested state. Unlike a pull, starting from here
        // calls onMove and onRefresh on the header but not the OnRefreshListener.
        if (refreshing && !this.refreshing && headerView != null) {
            this.refreshing = true;
            setOffset(size(headerView));
            ((SwipeTrigger) headerView).onMove(offset, false, true);
            ((SwipeRefreshTrigger) headerView).onRefresh();
        } else if (!refreshing && this.refreshing) {
            this.refreshing = false;
            ((SwipeTrigger) headerView).onComplete();
            setOffset(0);
        }
    }

    public boolean isLoadingMore() {
        return loadingMore;
    }

    public void setLoadingMore(boolean loadingMore) {
        if (loadingMore && !this.loadingMore && footerView != null) {
            // Unlike setRefreshing(true), this goes through startLoadMore, so the
            // OnLoadMoreListener is called as well.
            startLoadMore();
        } else if (!loadingMore && this.loadingMore) {
            this.loadingMore = false;
            ((SwipeTrigger) footerView).onComplete();
            setOffset(0);
        }
    }

    public boolean isRefreshEnabled() {
        return refreshEnabled;
    }

    /**
     * Only blocks new pulls through canPullHeader; a refresh already running is not ended.
     */
    public void setRefreshEnabled(boolean enabled) {
        refreshEnabled = enabled;
    }

    public void setLoadMoreEnabled(boolean enabled) {
        loadMoreEnabled = enabled;
    }

    public float getDragRatio() {
        return dragRatio;
    }

    /** How far the target moves per pixel of finger movement. */
    public void setDragRatio(float dragRatio) {
        // Not range-checked; 1.0 moves the target as far as the finger.
        this.dragRatio = dragRatio;
    }
}

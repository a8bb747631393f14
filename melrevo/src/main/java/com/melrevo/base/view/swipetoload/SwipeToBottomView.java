/*
 * Plain FrameLayout that satisfies the SwipeLoadMoreTrigger contract with an empty onLoadMore, so
 * it can serve as a load-more view with no reaction of its own.
 */
package com.melrevo.base.view.swipetoload;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class SwipeToBottomView extends FrameLayout implements SwipeLoadMoreTrigger {


    public SwipeToBottomView(Context context) {
        this(context,null);
    }

    public SwipeToBottomView(Context context, AttributeSet attrs) {
        this(context, attrs,0);
    }

    public SwipeToBottomView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onLoadMore() {

    }


}

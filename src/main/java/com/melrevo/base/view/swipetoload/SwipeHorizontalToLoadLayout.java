package com.melrevo.base.view.swipetoload;

import android.content.Context;
import android.util.AttributeSet;

/**
 * {@link SwipeToLoadLayout} for a horizontal list: the footer shows right of it and a push to the left past it
 * loads more.
 */
public class SwipeHorizontalToLoadLayout extends SwipeToLoadLayout {
    public SwipeHorizontalToLoadLayout(Context context, AttributeSet attrs) {
        super(context, attrs, true);
    }
}

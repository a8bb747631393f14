package com.melrevo.qingquvideo.view.sticky;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The header pinned above a list: {@link StickyItemDecoration} tells it which header row is on top and how
 * far the next one pushes it up; the DataCallback fills it.
 */
public class StickyHeadContainer extends FrameLayout {
    public interface DataCallback {
        void onDataChange(int pos);
    }

    private DataCallback dataCallback;

    public StickyHeadContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDataCallback(DataCallback dataCallback) {
        this.dataCallback = dataCallback;
    }

    public boolean isShow() {
        return getVisibility() == VISIBLE;
    }

    public void setShow(boolean show) {
        setVisibility(show ? VISIBLE : INVISIBLE);
    }

    void onDataChange(int position) {
        if (dataCallback != null) dataCallback.onDataChange(position);
    }

    void scrollChild(int offset) {
        setTranslationY(offset);
    }
}

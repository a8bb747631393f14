package com.melrevo.base.util;

import android.content.Context;
import android.support.v7.widget.RecyclerView;

public class PUtil {
    public static int dip2px(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int getScreenW(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static void disableRecyclerViewChangeAnimations(RecyclerView recyclerView) {
        Utils.disableRecyclerViewChangeAnimations(recyclerView);
    }
}

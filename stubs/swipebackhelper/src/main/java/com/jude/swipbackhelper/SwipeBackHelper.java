// Stand-in for SwipeBackHelper: one SwipeBackPage per activity from onCreate to onDestroy; pages keep their settings
// and never swipe.
package com.jude.swipbackhelper;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class SwipeBackHelper {
    private static final List<SwipeBackPage> pages = new ArrayList<>();

    public static void onCreate(Activity activity) {
        if (findPage(activity) == null) {
            pages.add(new SwipeBackPage(activity));
        }
    }

    /** The real helper attaches its swipe layout here; the stand-in has none to attach. */
    public static void onPostCreate(Activity activity) {
    }

    public static void onDestroy(Activity activity) {
        SwipeBackPage page = findPage(activity);
        if (page != null) {
            pages.remove(page);
        }
    }

    public static SwipeBackPage getCurrentPage(Activity activity) {
        SwipeBackPage page = findPage(activity);
        if (page == null) {
            throw new IllegalStateException("SwipeBackHelper.onCreate was not called for " + activity);
        }
        return page;
    }

    private static SwipeBackPage findPage(Activity activity) {
        for (SwipeBackPage page : pages) {
            if (page.activity == activity) return page;
        }
        return null;
    }
}

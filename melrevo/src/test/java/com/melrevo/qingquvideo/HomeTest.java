/*
 * Runs the home page in a fresh MainActivity, checks the category strip and the video lists that
 * the pager holds, and checks that a re-ordered category list outlives the activity. home,
 * categoryNames and shownList read state out of the fragment tree; shownList is package-visible
 * and FavoriteTest uses it too. browseVideosByCategory goes through the first load, a load-more to
 * the end, and a refresh by tapping the Home tab again. It finishes once the browse report is
 * marked as accepted in the local SQLite table.
 */
package com.melrevo.qingquvideo;

import android.database.Cursor;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.widget.PopupWindow;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.melrevo.base.view.swipetoload.SwipeToLoadLayout;
import com.melrevo.qingquvideo.base.App;
import com.melrevo.qingquvideo.bean.VideoBean;
import com.melrevo.qingquvideo.bean.VideoCategoryBean;
import com.melrevo.qingquvideo.common.sqlite.MyDatabaseOpenHelper;
import com.melrevo.qingquvideo.ui.MainActivity;
import com.melrevo.qingquvideo.ui.main.HomeFragment;
import com.melrevo.qingquvideo.ui.main.home.VideoListFragment;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The home page's categories and their video lists, and choosing and re-ordering the categories. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    @Rule
    public AppTestRule app = new AppTestRule();

    @Before
    public void consented() {
        AppTestRule.consented();
    }

    private static HomeFragment home(MainActivity main) {
        // The first HomeFragment among the activity's fragments is returned, and having none fails
        // the test.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof HomeFragment) return (HomeFragment) f;
        }
        throw new AssertionError("no home page");
    }

    private static List<String> categoryNames(HomeFragment home) {
        RecyclerView strip = home.getView().findViewById(R.id.title_category_rv);
        List<String> names = new ArrayList<>();
        // The strip has no adapter until the categories arrive. An empty list then lets the waits
        // keep polling instead of failing on null.
        if (strip.getAdapter() == null) return names;
        for (Object c : ((BaseQuickAdapter<?, ?>) strip.getAdapter()).getData()) names.add(((VideoCategoryBean) c).getCategoryName());
        return names;
    }

    /** The video list shown now, inside the selected category. */
    static VideoListFragment shownList(Fragment parent) {
        // The search goes depth first through child fragments and enters only those with
        // getUserVisibleHint true. This skips the pager's hidden pages and finds a list nested one
        // or more levels down.
        for (Fragment f : parent.getChildFragmentManager().getFragments()) {
            if (f instanceof VideoListFragment && f.getUserVisibleHint()) return (VideoListFragment) f;
            if (f.getUserVisibleHint()) {
                VideoListFragment inner = shownList(f);
                if (inner != null) return inner;
            }
        }
        // null means no visible list exists yet, and callers wait on that.
        return null;
    }

    @Test
    public void browseVideosByCategory() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        HomeFragment home = home(main);
        AppTestRule.waitFor("the server's categories", () -> categoryNames(home).size() == 3);
        assertEquals("[推荐, 搞笑, 生活]", categoryNames(home).toString());

        // The second page is chosen only after the first page's list has videos, so the pager is
        // fully set up first.
        AppTestRule.waitFor("the first page's (推荐's) videos", () -> shownList(home) != null && shownList(home).getView() != null
                && !((BaseQuickAdapter<?, ?>) ((RecyclerView) shownList(home).getView().findViewById(com.melrevo.player.R.id.swipe_target)).getAdapter()).getData().isEmpty());
        ViewPager pages = home.getView().findViewById(R.id.home_video_viewPager);
        pages.setCurrentItem(1);
        AppTestRule.waitFor("the list of 搞笑/段子", () -> shownList(home) != null && shownList(home).getView() != null);
        VideoListFragment list = shownList(home);
        RecyclerView videos = list.getView().findViewById(com.melrevo.player.R.id.swipe_target);
        BaseQuickAdapter<?, ?> adapter = (BaseQuickAdapter<?, ?>) videos.getAdapter();
        AppTestRule.waitFor("its videos", () -> !adapter.getData().isEmpty());
        VideoBean first = (VideoBean) adapter.getData().get(0);
        assertFalse(first.getTitle().isEmpty());
        assertTrue(videos.getChildCount() > 0);

        // scrolled to its end, the list asks for page 2, which the server answers empty (all its videos are on page 1)
        videos.scrollToPosition(adapter.getItemCount() - 1);
        // After page 2 comes back empty, the adapter drops its load-more footer, and a count of 0
        // shows the list has reached its end.
        AppTestRule.waitFor("load-more to end", () -> adapter.getLoadMoreViewCount() == 0);

        // the home tab tapped again refreshes the list shown, asking page 1 once: the next load-more asks page 2
        SwipeToLoadLayout refresh = list.getView().findViewById(R.id.refresh);
        ((BottomNavigationView) main.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_home);
        // Tapping the tab already shown starts the refresh at once, within the same call.
        assertTrue(refresh.isRefreshing());
        AppTestRule.waitFor("the refresh's answer", () -> !refresh.isRefreshing());
        Thread.sleep(500);
        AppTestRule.waitFor("any other answer", () -> true);
        // A page number of 2 after the refresh means the list went back to page 1 and its next
        // load-more asks for page 2.
        assertEquals(2, list.getMPageNum());
        // The refresh reloads page 1, so the same video is first again.
        assertEquals(first.getId(), ((VideoBean) adapter.getData().get(0)).getId());

        AppTestRule.waitFor("the browse report to reach the server", () -> reported(first.getId()));
    }

    /** The browse table holds the video with status 3 (the server took the report). */
    private static boolean reported(int videoId) {
        // Bound arguments pick the row for this video from the category source page.
        try (Cursor c = MyDatabaseOpenHelper.Companion.getInstance(App.get()).getReadableDatabase().rawQuery(
                "SELECT reportStatus FROM BrowseVideoTable WHERE videoId = ? AND sourcePage = ?",
                new String[]{String.valueOf(videoId), "pqvideoApp-category"})) {
            // No row yet gives false, so the wait keeps polling until the report's status reads 3.
            return c.moveToFirst() && c.getInt(0) == 3;
        }
    }

    @Test
    public void reorderedCategoriesAreKept() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        HomeFragment home = home(main);
        AppTestRule.waitFor("the server's categories", () -> categoryNames(home).size() == 3);

        // The sort icon opens a popup window with a draggable grid of the categories.
        home.getView().findViewById(R.id.sort_category_iv).performClick();
        PopupWindow window = org.robolectric.Shadows.shadowOf(App.get()).getLatestPopupWindow();
        assertTrue(window.isShowing());
        RecyclerView grid = window.getContentView().findViewById(R.id.window_category_list);
        AppTestRule.waitFor("the category grid", () -> grid.findViewHolderForAdapterPosition(2) != null);
        // drag 生活 to the front
        com.chad.library.adapter.base.BaseItemDraggableAdapter<?, ?> sorter = (com.chad.library.adapter.base.BaseItemDraggableAdapter<?, ?>) grid.getAdapter();
        // Dragging from position 2 to position 0 moves the last category to the front: [推荐, 搞笑,
        // 生活] becomes [生活, 推荐, 搞笑].
        sorter.onItemDragMoving(grid.findViewHolderForAdapterPosition(2), grid.findViewHolderForAdapterPosition(0));
        // Closing the window is what hands the new order to the home strip.
        window.getContentView().findViewById(R.id.category_window_close).performClick();
        AppTestRule.waitFor("the new order", () -> categoryNames(home).get(0).equals("生活"));
        assertEquals("[生活, 推荐, 搞笑]", categoryNames(home).toString());

        main.finish();
        // The new activity is checked right after setup with no wait, so the order must already be
        // stored on the device.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("[生活, 推荐, 搞笑]", categoryNames(home(again)).toString());
    }
}

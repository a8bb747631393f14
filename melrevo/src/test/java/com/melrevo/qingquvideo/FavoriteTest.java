/*
 * Drives the app's favourite flows under Robolectric as seed user 1001: favouriting a home-list
 * video through the more menu, the group window and the group chooser, then reading the result
 * back from the Favorite tab's group strip and pages and from the server through Ui.call. homeList
 * must run first, since favourite and the later taps work on the RecyclerView it returns, and the
 * same list object is reused after switching tabs. Calls made straight through Ui.call change the
 * server behind the open screens' backs. This lets the tests check that the app follows the
 * server's answer rather than its own cached state.
 */
package com.melrevo.qingquvideo;

import android.app.Dialog;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.google.gson.JsonElement;
import com.melrevo.base.view.Option;
import com.melrevo.qingquvideo.bean.VideoBean;
import com.melrevo.qingquvideo.ui.FavoriteGroupChooseActivity;
import com.melrevo.qingquvideo.ui.MainActivity;
import com.melrevo.qingquvideo.ui.main.FavoriteFragment;
import com.melrevo.qingquvideo.ui.main.FavoriteGroupFragment;
import com.melrevo.qingquvideo.ui.main.HomeFragment;
import com.melrevo.qingquvideo.ui.main.home.adapter.FavoriteGroupPagerAdapter;
import com.melrevo.qingquvideo.view.GroupView;
import com.melrevo.qingquvideo.view.popwindow.FavoriteGroupChooseBottomWindow;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Favouriting into groups, and the Favorite tab's groups. Seed user 1001 has the groups 默认收藏夹 and 美食. */
@RunWith(RobolectricTestRunner.class)
public class FavoriteTest {
    @Rule
    public AppTestRule app = new AppTestRule();

    @After
    public void out() {
        // Each test logs in through Ui.startAs, and logging out after it keeps that login from
        // carrying into the next test.
        Ui.logout();
    }

    /** The first list of the home page (搞笑/段子), with its videos. */
    static RecyclerView homeList(MainActivity main) throws InterruptedException {
        // The home list is found in steps: the category strip, then the pager moved to its second
        // page, then the list inside that page, then its rows.
        HomeFragment home = Ui.tab(main, R.id.navigation_home, HomeFragment.class);
        RecyclerView strip = home.getView().findViewById(R.id.title_category_rv);
        // Moving the pager to item 1 waits for all three categories, because before they arrive
        // the pager has no second page to show.
        AppTestRule.waitFor("the categories", () -> strip.getAdapter() != null && strip.getAdapter().getItemCount() == 3);
        ((ViewPager) home.getView().findViewById(R.id.home_video_viewPager)).setCurrentItem(1);
        // HomeTest.shownList is null until the pager has made and shown the page's list fragment,
        // so both it and its view are checked on each poll.
        AppTestRule.waitFor("the list", () -> HomeTest.shownList(home) != null && HomeTest.shownList(home).getView() != null);
        RecyclerView videos = HomeTest.shownList(home).getView().findViewById(R.id.swipe_target);
        // Both adapter items and laid-out child views are required, because the later taps on row
        // 0 need a row view and not only data.
        AppTestRule.waitFor("its videos", () -> videos.getAdapter().getItemCount() > 0 && videos.getChildCount() > 0);
        return videos;
    }

    /**
     * Names come back in the order the GroupView holds them, so a toString of the result can be
     * compared with a literal such as [默认收藏夹, 旅行, 美食].
     */
    static List<String> groups(GroupView view) {
        List<String> names = new ArrayList<>();
        for (GroupView.GroupDataWrapper g : view.getData()) names.add(g.getGroupName());
        return names;
    }

    static List<Integer> ids(RecyclerView list) {
        List<Integer> ids = new ArrayList<>();
        // Only VideoBean entries are collected, so any other kind of row the adapter holds is left
        // out of the ids.
        for (Object o : ((BaseQuickAdapter<?, ?>) list.getAdapter()).getData()) if (o instanceof VideoBean) ids.add(((VideoBean) o).getId());
        return ids;
    }

    /** The videos the Favorite tab shows on a group's page (null before the page is there). */
    private static List<Integer> page(FavoriteFragment favorites, int position) {
        ViewPager pager = favorites.getView().findViewById(R.id.favorite_view_pager);
        // getCachedFragmentByPosition gives null for a page the pager hasn't made yet, and page
        // then returns null. The waits that compare with equals therefore keep polling instead of
        // failing on a null view.
        FavoriteGroupFragment page = ((FavoriteGroupPagerAdapter) pager.getAdapter()).getCachedFragmentByPosition(position);
        return page == null || page.getView() == null ? null : ids(page.getView().findViewById(R.id.swipe_target));
    }

    /** The more menu's 收藏, then the group window's link to the group chooser. */
    private static FavoriteGroupChooseActivity favourite(RecyclerView videos, String into) throws InterruptedException {
        // The flow always uses row 0. It taps that row's more button, then picks FAVORITE, which
        // is expected to put the video into the default group at once and show the bottom window.
        Ui.tapInRow(videos, 0, R.id.video_item_more);
        Ui.option(Option.FAVORITE);
        AppTestRule.waitFor("the group window", () -> Ui.popup() instanceof FavoriteGroupChooseBottomWindow && Ui.popup().isShowing());
        PopupWindow window = Ui.popup();
        // The window names the group the video went into, in parentheses, e.g. "(默认收藏夹)" for the
        // default group.
        assertEquals("(" + into + ")", ((TextView) window.getContentView().findViewById(R.id.window_choose_favorite_group_name)).getText().toString());
        window.getContentView().findViewById(R.id.window_choose_favorite_group_text).performClick();
        // The window's link starts FavoriteGroupChooseActivity, and that screen is taken as the
        // next one started.
        FavoriteGroupChooseActivity chooser = Ui.next(FavoriteGroupChooseActivity.class);
        RecyclerView list = chooser.findViewById(R.id.choose_favorite_group_list);
        // The chooser is returned only once its list has rows, so callers can tap them straight
        // away.
        AppTestRule.waitFor("the groups to choose", () -> list.getAdapter().getItemCount() > 0);
        return chooser;
    }

    @Test
    public void favouriteIntoANewAndAnExistingGroupThenUnfavourite() throws Exception {
        // Runs one video through the whole cycle: into the default group, moved into a new group,
        // taken back, and favourited again into an existing group.
        MainActivity main = Ui.startAs(1001);
        RecyclerView videos = homeList(main);
        int video = ids(videos).get(0);

        // into the default group, then over into a new one made in the chooser
        FavoriteGroupChooseActivity chooser = favourite(videos, "默认收藏夹");
        // Create opens an input popup. Saving the name 旅行 there both makes the group and moves the
        // favourite into it, and then the chooser finishes.
        chooser.findViewById(R.id.favorite_group_choose_create).performClick();
        PopupWindow input = Ui.popup();
        ((EditText) input.getContentView().findViewById(R.id.video_group_choose_input_edit)).setText("旅行");
        input.getContentView().findViewById(R.id.video_group_choose_input_save_button).performClick();
        AppTestRule.waitFor("the chooser to close", chooser::isFinishing);

        FavoriteFragment favorites = Ui.tab(main, R.id.navigation_favorite, FavoriteFragment.class);
        GroupView groupView = favorites.getView().findViewById(R.id.favorite_group_view);
        // Three groups are expected: the two seeded ones plus 旅行. The asserted order puts the new
        // group second, and that order fixes which page index belongs to which group below.
        AppTestRule.waitFor("the groups", () -> groups(groupView).size() == 3);
        assertEquals("[默认收藏夹, 旅行, 美食]", groups(groupView).toString());
        // With that order, page index 1 is 旅行, and it must hold exactly the favourited video.
        AppTestRule.waitFor("the new group's video", () -> Collections.singletonList(video).equals(page(favorites, 1)));
        RecyclerView grid = ((FavoriteGroupPagerAdapter) ((ViewPager) favorites.getView().findViewById(R.id.favorite_view_pager)).getAdapter())
                .getCachedFragmentByPosition(1).getView().findViewById(R.id.swipe_target);
        // The grid's first tile may not be bound yet when the page's data is there, so the test
        // waits for its view holder.
        AppTestRule.waitFor("its tile", () -> grid.findViewHolderForAdapterPosition(0) != null);
        android.view.View tile = grid.findViewHolderForAdapterPosition(0).itemView; // its cover, with the duration at its right, fits in whole
        // The container's right edge must lie inside the tile's padding; e.g. for a tile 360 wide
        // with right padding 8, the container may end at 352 at most.
        assertTrue(tile.findViewById(R.id.item_video_grid_container).getRight() <= tile.getWidth() - tile.getPaddingRight());
        // The default group's page is empty, so the video was moved into 旅行, not also left in the
        // default group.
        assertEquals(Collections.emptyList(), page(favorites, 0));

        // 取消收藏 from the list: gone from the tab
        Ui.tab(main, R.id.navigation_home, HomeFragment.class);
        // The same home RecyclerView from homeList is used again, so row 0 is still the video
        // favourited above.
        Ui.tapInRow(videos, 0, R.id.video_item_more);
        Ui.option(Option.UNFAVORITE);
        // The server's list for favoriteId 0 emptying is what marks the unfavourite as done on the
        // server.
        AppTestRule.waitFor("the unfavourite", () -> ((com.google.gson.JsonArray) favs(1001, 0)).size() == 0);
        // The Favorite tab's page for 旅行 must be empty as well, without the test refreshing it.
        assertEquals(Collections.emptyList(), page(favorites, 1));

        // again, and into the existing group 美食 picked in the chooser
        chooser = favourite(videos, "默认收藏夹");
        // Row 2 of the chooser is taken to be 美食, the third group, and page index 2 below is
        // checked to match it.
        Ui.tapRow(chooser.findViewById(R.id.choose_favorite_group_list), 2);
        AppTestRule.waitFor("the chooser to close", chooser::isFinishing);
        Ui.tab(main, R.id.navigation_favorite, FavoriteFragment.class);
        AppTestRule.waitFor("美食's video", () -> Collections.singletonList(video).equals(page(favorites, 2)));
        // Checks the server side too: the group with id 602 holds exactly one favourite.
        assertEquals(1, ((com.google.gson.JsonArray) favs(1001, 602)).size());
    }

    /** The server's 1003 (a favourite already) keeps the favourite shown; its 1004 (none to take back) keeps it taken back. */
    @Test
    public void aFavouriteTheServerAlreadyHasOrLacksStaysAsTapped() throws Exception {
        // The test starts as user 1001 and reads row 0 of the home list.
        RecyclerView videos = homeList(Ui.startAs(1001));
        // The VideoBean is read from the adapter's own data, so getFavorited below shows the state
        // the app keeps for that row.
        VideoBean video = (VideoBean) ((BaseQuickAdapter<?, ?>) videos.getAdapter()).getData().get(0);
        Ui.call(1001, "favoriteVideo", "videoId", video.getId()); // from another device

        Ui.tapInRow(videos, 0, R.id.video_item_more);
        Ui.option(Option.FAVORITE);
        // The toast text is how the test learns that the server's answer arrived, before the flag
        // is read.
        AppTestRule.waitFor("the server's answer", () -> "已经收藏过了".equals(ShadowToast.getTextOfLatestToast()));
        // Even when the server says it already had the favourite, the row stays marked as
        // favourited.
        assertTrue(video.getFavorited());

        // The server drops the favourite first, so the app's later unfavourite finds nothing to
        // take back.
        Ui.call(1001, "unFavoriteVideo", "videoId", video.getId());
        Ui.tapInRow(videos, 0, R.id.video_item_more);
        Ui.option(Option.UNFAVORITE);
        AppTestRule.waitFor("the server's answer", () -> "还没有收藏".equals(ShadowToast.getTextOfLatestToast()));
        // Even when the server says there was no favourite, the row stays marked as not
        // favourited.
        assertFalse(video.getFavorited());
    }

    /**
     * Asks for the first page, with lastTimestamp 0 and up to 20 videos, of one favourite group
     * for the given user.
     */
    private static JsonElement favs(int uid, int group) {
        try {
            return Ui.call(uid, "getFavoriteVideos", "lastTimestamp", 0, "pageSize", 20, "favoriteId", group);
        } catch (Exception e) {
            // Exceptions are rethrown unchecked, so favs can be called inside the condition
            // lambdas given to waitFor.
            throw new AssertionError(e);
        }
    }

    /** A group emptied on another device shows no videos after a pull to refresh. */
    @Test
    public void aGroupEmptiedElsewhereRefreshesEmpty() throws Exception {
        // Video 1 is favourited on the server before the app starts, so the tab's first load
        // already shows it on page 0.
        Ui.call(1001, "favoriteVideo", "videoId", 1);
        FavoriteFragment favorites = Ui.tab(Ui.startAs(1001), R.id.navigation_favorite, FavoriteFragment.class);
        AppTestRule.waitFor("the favourite", () -> Collections.singletonList(1).equals(page(favorites, 0)));

        // The server drops the favourite, and the page is then refreshed by calling onRefresh on
        // its fragment, as a pull would.
        Ui.call(1001, "unFavoriteVideo", "videoId", 1); // from another device
        ViewPager pager = favorites.getView().findViewById(R.id.favorite_view_pager);
        ((FavoriteGroupPagerAdapter) pager.getAdapter()).getCachedFragmentByPosition(0).onRefresh();
        // The cached page showed the video before, so it must now turn empty from the refresh
        // alone.
        AppTestRule.waitFor("the emptied group", () -> page(favorites, 0).isEmpty());
    }

    @Test
    public void renameAndDeleteAFavouriteGroup() throws Exception {
        MainActivity main = Ui.startAs(1001);
        FavoriteFragment favorites = Ui.tab(main, R.id.navigation_favorite, FavoriteFragment.class);
        GroupView groupView = favorites.getView().findViewById(R.id.favorite_group_view);
        // Seed user 1001 has two groups, so the chip strip is ready once both names are there.
        AppTestRule.waitFor("the groups", () -> groups(groupView).size() == 2);
        RecyclerView chips = groupView.findViewById(R.id.group_list_view);

        // Chip 1 is the second group, 美食, and its more icon opens the menu with EDIT and DELETE.
        Ui.tapInRow(chips, 1, R.id.group_item_more_icon);
        Ui.option(Option.EDIT);
        PopupWindow input = Ui.popup();
        EditText name = input.getContentView().findViewById(R.id.video_group_choose_input_edit);
        // The edit box opens filled with the group's current name.
        assertEquals("美食", name.getText().toString());
        name.setText("夜宵");
        input.getContentView().findViewById(R.id.video_group_choose_input_save_button).performClick();
        AppTestRule.waitFor("the new name", () -> groups(groupView).get(1).equals("夜宵"));
        // The new name must reach the server's group list as well as the strip.
        assertTrue(Ui.call(1001, "videoFavorite/loadUserVideoFavorites", "targetUid", 1001).toString().contains("夜宵"));

        Ui.tapInRow(chips, 1, R.id.group_item_more_icon);
        Ui.option(Option.DELETE);
        // Delete asks for confirmation first, and only the confirm button removes the group.
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.dialog_confirm_button).performClick();
        AppTestRule.waitFor("the group gone", () -> groups(groupView).size() == 1);
        assertEquals("[默认收藏夹]", groups(groupView).toString());
        // The server's group list shrinks to one entry as well.
        assertEquals(1, ((com.google.gson.JsonArray) Ui.call(1001, "videoFavorite/loadUserVideoFavorites", "targetUid", 1001)).size());
    }
}

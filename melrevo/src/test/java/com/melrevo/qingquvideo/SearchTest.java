/*
 * Exercises the search screen against a live backend whose base URL comes from the backend.url
 * system property. Before each test consent is set and the user database is refreshed; after each
 * test the session is reset with login(0). openSearch starts the main activity, taps its search
 * box and builds the SearchActivity from the captured intent. tab reads a category label with its
 * count, and list finds a fragment's recycler view. searchVideosAndUsers seeds videos through post
 * and checks counts, paging, detail and profile intents, following and the empty state.
 * historyAndHotWords checks that a tapped hot word lands in the stored history and that clearing
 * it empties both the adapter and the DAO.
 */
package com.melrevo.qingquvideo;

import android.app.Dialog;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.melrevo.qingquvideo.bean.HotSearchWord;
import com.melrevo.qingquvideo.bean.SearchUserBean;
import com.melrevo.qingquvideo.bean.VideoBean;
import com.melrevo.qingquvideo.database.AppDatabaseHelper;
import com.melrevo.qingquvideo.database.dao.SearchRecordDao;
import com.melrevo.qingquvideo.ui.MainActivity;
import com.melrevo.qingquvideo.ui.UserMainPageActivity;
import com.melrevo.qingquvideo.ui.VideoDetailActivity;
import com.melrevo.qingquvideo.ui.main.search.SearchActivity;
import com.melrevo.qingquvideo.ui.main.search.adapter.SearchPageAdapter;
import com.melrevo.qingquvideo.ui.main.search.fragment.SearchUserFragment;
import com.melrevo.qingquvideo.ui.main.search.fragment.SearchVideoFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Searching videos and users from the home page's search box; the search history and the hot words. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    @Rule
    public AppTestRule app = new AppTestRule();

    @Before
    public void consented() {
        AppTestRule.consented();
    }

    @Before
    public void freshDatabase() {
        AppDatabaseHelper.refreshUserDatabase(); // a helper on this test's app, whose files are new
    }

    @After
    public void loggedOut() {
        AppTestRule.login(0);
    }

    /** The app's start, then a tap on the home page's search box. */
    private static SearchActivity openSearch() throws Exception {
        // setup() carries the activity through create, start and resume, so its views exist once
        // it returns.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The click is made only once the search box has a listener, because clicking it earlier
        // would start nothing.
        AppTestRule.waitFor("the search box", () -> main.findViewById(R.id.search_layout) != null
                && main.findViewById(R.id.search_layout).hasOnClickListeners());
        main.findViewById(R.id.search_layout).performClick();
        // Robolectric records started activities instead of launching them. The search screen is
        // therefore built by hand from the recorded intent, which keeps any extras the main
        // activity put in it.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
    }

    /**
     * Labels combine the category and its result count, for example 视频(21), so tests wait on the
     * whole string.
     */
    private static String tab(SearchActivity search, int i) {
        return ((TabLayout) search.findViewById(R.id.search_category_tab_layout)).getTabAt(i).getText().toString();
    }

    /**
     * Scans the attached fragments for the first instance of the given type. If none is attached,
     * it throws an AssertionError naming the type.
     */
    private static <T extends Fragment> RecyclerView list(SearchActivity search, Class<T> type) {
        for (Fragment f : search.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return f.getView().findViewById(R.id.recycler_view);
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /**
     * setDoOutput with no explicit method turns the request into a POST. The form is sent as raw
     * UTF-8 bytes, and only the 200 status is checked, never the body.
     */
    private static void post(String path, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("backend.url") + "/appvideo/" + path).openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(form.getBytes(UTF_8));
        assertEquals(200, c.getResponseCode());
    }

    @Test
    public void searchVideosAndUsers() throws Exception {
        // 21 public videos by 1002, one more than the first page's 20. This makes page 2 hold one
        // video and page 3 come back empty.
        for (int i = 0; i < 21; i++) post("video/send", "token=token-1002&viewStatus=1&title=" + URLEncoder.encode("小红的日常" + i, "UTF-8"));
        post("video/send", "token=token-1002&viewStatus=5&title=" + URLEncoder.encode("小红的日常私密", "UTF-8")); // hers alone, never found by others
        AppTestRule.login(1003); // follows no one (the seed's 1001 follows 小红 already, so its tap would unfollow)

        SearchActivity search = openSearch();
        ((EditText) search.findViewById(R.id.search_text)).setText("猫咪"); // one page, its paging ends
        // The keyword is changed only after 猫咪's counts arrive, so the 小红 results replace a
        // finished search.
        AppTestRule.waitFor("the first keyword's counts", () -> tab(search, 0).equals("视频(1)"));
        ((EditText) search.findViewById(R.id.search_text)).setText("小红");
        // The count is 21, not 22, because the private video with viewStatus=5 is not found by
        // 1003.
        AppTestRule.waitFor("the counts on the tabs", () -> tab(search, 0).equals("视频(21)"));
        assertEquals("用户(1)", tab(search, 1));

        RecyclerView videos = list(search, SearchVideoFragment.class);
        BaseQuickAdapter<?, ?> videoAdapter = (BaseQuickAdapter<?, ?>) videos.getAdapter();
        assertEquals(20, videoAdapter.getData().size());
        // Scrolling to the last item triggers load-more: 20 plus the single video of page 2 gives
        // 21.
        videos.scrollToPosition(videoAdapter.getItemCount() - 1);
        AppTestRule.waitFor("the second page", () -> videoAdapter.getData().size() == 21);
        // The second scroll asks for page 3. Since it is empty, the last row becomes the end
        // footer with the text "No more" instead of another video.
        videos.scrollToPosition(videoAdapter.getItemCount() - 1);
        AppTestRule.waitFor("the end of the pages (page 3 is empty)", () -> {
            RecyclerView.ViewHolder last = videos.findViewHolderForAdapterPosition(videoAdapter.getItemCount() - 1);
            return last != null && last.itemView instanceof TextView && ((TextView) last.itemView).getText().toString().equals("No more");
        });
        // The list is scrolled back so that position 0 has a bound holder to click.
        videos.scrollToPosition(0);
        AppTestRule.waitFor("the first video", () -> videos.findViewHolderForAdapterPosition(0) != null);
        videos.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent detail = shadowOf(search).getNextStartedActivity();
        assertEquals(VideoDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The extra's default of -1 makes a missing videoId fail this comparison with the first
        // item's id.
        assertEquals(((VideoBean) videoAdapter.getData().get(0)).getId(), detail.getIntExtra("videoId", -1));

        RecyclerView users = list(search, SearchUserFragment.class);
        // The user list sits in the second tab's fragment, and its row may not be bound yet, hence
        // the wait.
        AppTestRule.waitFor("the user row", () -> users.findViewHolderForAdapterPosition(0) != null);
        SearchUserBean user = (SearchUserBean) ((BaseQuickAdapter<?, ?>) users.getAdapter()).getData().get(0);
        assertEquals(1002, user.getWxUserInfoSimpleVO().getUid());
        View row = users.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("小红", ((TextView) row.findViewById(R.id.search_user_nick_text)).getText().toString());
        // 1003 follows no one, so the button starts as 关注.
        assertEquals("关注", ((TextView) row.findViewById(R.id.custom_follow_text)).getText().toString());
        row.findViewById(R.id.search_user_follow_button).performClick();
        // The click first updates the bean's followed flag. The holder is then looked up again,
        // since rebinding the row can replace it, and must show 已关注.
        AppTestRule.waitFor("the follow", () -> user.getWxUserInfoSimpleVO().isFollowed());
        AppTestRule.waitFor("the button", () -> users.findViewHolderForAdapterPosition(0) != null && ((TextView) users
                .findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.custom_follow_text)).getText().toString().equals("已关注"));
        // A tap on the row opens the user's page, with 1002 passed as targetUid.
        users.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent page = shadowOf(search).getNextStartedActivity();
        assertEquals(UserMainPageActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(1002, page.getIntExtra("targetUid", -1));

        ((EditText) search.findViewById(R.id.search_text)).setText("没有这个词");
        // With no match, both tabs read zero.
        AppTestRule.waitFor("no match", () -> tab(search, 0).equals("视频(0)"));
        assertEquals("用户(0)", tab(search, 1));
        // The empty state is reached when the adapter's empty view is the list's only child.
        AppTestRule.waitFor("the empty state", () -> videos.getChildCount() == 1 && videos.getChildAt(0) == videoAdapter.getEmptyView());
    }

    @Test
    public void historyAndHotWords() throws Exception {
        SearchActivity search = openSearch();
        RecyclerView page = search.findViewById(R.id.search_page_recycler_view);
        SearchPageAdapter adapter = (SearchPageAdapter) page.getAdapter();
        // The page adapter mixes item types, so this waits until any hot word has arrived.
        AppTestRule.waitFor("the hot words", () -> adapter.getData().stream().anyMatch(w -> w instanceof HotSearchWord));
        int cat = 0;
        while (!(adapter.getData().get(cat) instanceof HotSearchWord && ((HotSearchWord) adapter.getData().get(cat)).getHotWord().equals("猫咪"))) cat++;
        // A final copy is needed because the lambda below cannot capture the changing loop
        // variable.
        final int at = cat;
        AppTestRule.waitFor("the hot word's row", () -> page.findViewHolderForAdapterPosition(at) != null);
        page.findViewHolderForAdapterPosition(at).itemView.performClick();
        // Tapping a hot word fills the search box with that word and runs the search, which yields
        // one video.
        assertEquals("猫咪", ((EditText) search.findViewById(R.id.search_text)).getText().toString());
        AppTestRule.waitFor("its results", () -> tab(search, 0).equals("视频(1)"));
        search.finish();

        AppDatabaseHelper.refreshUserDatabase(); // the next helper reads the file again, as after a restart
        SearchActivity again = openSearch();
        RecyclerView page2 = again.findViewById(R.id.search_page_recycler_view);
        SearchPageAdapter adapter2 = (SearchPageAdapter) page2.getAdapter();
        // After the refresh, the history row comes first in the new adapter, and its newest record
        // is the 猫咪 typed before.
        SearchPageAdapter.SearchRecordItem records = (SearchPageAdapter.SearchRecordItem) adapter2.getData().get(0);
        assertEquals("猫咪", records.getRecords().get(0));
        AppTestRule.waitFor("the history's row", () -> page2.findViewHolderForAdapterPosition(0) != null);
        // Clearing asks for confirmation first. Once confirmed, the history item leaves the
        // adapter and the stored records are empty too.
        page2.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.search_record_clear).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.dialog_confirm_button).performClick();
        assertFalse(adapter2.getData().stream().anyMatch(x -> x instanceof SearchPageAdapter.SearchRecordItem));
        assertTrue(SearchRecordDao.getSearchRecords().isEmpty());
    }
}

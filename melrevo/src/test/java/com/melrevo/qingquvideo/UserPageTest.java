/*
 * Checks a user's page reached from the Home list, logged in as 1001, whose own page is the one
 * viewed. The test first posts a second video into collection 501 through UserService and waits
 * for its id. With two videos on the page, the hot order and the lately order differ. It then taps
 * the nick on the first 段子 row and starts the recorded intent as UserMainPageActivity. It checks
 * the header, the collections and both sort orders, and ends with server calls showing that a
 * private video counts only for its owner.
 */
package com.melrevo.qingquvideo;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.melrevo.qingquvideo.api.UserService;
import com.melrevo.qingquvideo.base.App;
import com.melrevo.qingquvideo.ui.MainActivity;
import com.melrevo.qingquvideo.ui.UserMainPageActivity;
import com.melrevo.qingquvideo.ui.main.UserMainPageVideoListFragment;
import com.melrevo.qingquvideo.view.GroupView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A user's page from the Home list: header, collections, a collection's videos in hot and in lately order. */
@RunWith(RobolectricTestRunner.class)
public class UserPageTest {
    @Rule
    public AppTestRule app = new AppTestRule();

    @Before
    public void consented() {
        // Consent and the login as 1001 are stored before each test, so MainActivity starts
        // straight into the tabs.
        AppTestRule.consented();
        AppTestRule.login(1001);
    }

    @Test
    public void aUsersPageInHotThenLatelyOrder() throws Exception {
        // 阿明's collection 我的段子 holds video 5 (15 plays); a newer one, not yet played, joins it
        AtomicInteger posted = new AtomicInteger();
        // The new video joins collection 501 with no plays, so it comes after video 5 (15 plays)
        // when sorted by plays and before it when sorted by time.
        UserService.Companion.getInstance().sendVideo(10, 320, 180, 320, 180, "mp4", 1, null, "新段子", 0, null, 501)
                .subscribe(r -> posted.set(r.getData().getId()));
        // posted is set in the RxJava callback, so the test polls it; 0 means no answer has come
        // yet.
        AppTestRule.waitFor("the new video", () -> posted.get() > 0);

        MainActivity main = app.start(MainActivity.class, null);
        // Child 0 of 搞笑 is category 21 (段子), awaited until it shows 1 video.
        RecyclerView home = VideoDetailTest.funnyList(main, 0, 21, 1); // 段子: 阿明's video 5
        // The nick on row 0 asks for its author's page; the recorded intent is then started by
        // hand.
        home.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.video_item_nick).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(UserMainPageActivity.class.getName(), next.getComponent().getClassName());
        UserMainPageActivity page = app.start(UserMainPageActivity.class, next);

        TextView nick = page.findViewById(R.id.user_main_header_nick);
        AppTestRule.waitFor("his header", () -> nick.getText().toString().equals("阿明"));
        // The header counts 2 videos: video 5 and the one just posted.
        assertEquals("视频2 · 粉丝1", ((TextView) page.findViewById(R.id.user_main_header_summary)).getText().toString());
        GroupView groups = page.findViewById(R.id.user_main_video_group_view);
        // A selected collection shows that the collections have loaded.
        AppTestRule.waitFor("his collections", () -> groups.currentSelectedItem() != null);

        RecyclerView videos = shown(page);
        // Both the count of videos and a bound row 0 are awaited, since the sort label read next
        // is in row 0's view.
        AppTestRule.waitFor("his videos, most played first", () -> VideoDetailTest.ids(videos).size() == 2
                && videos.findViewHolderForAdapterPosition(0) != null);
        assertEquals("[5, " + posted.get() + "]", VideoDetailTest.ids(videos).toString());
        android.view.View tile = videos.findViewHolderForAdapterPosition(1).itemView; // its cover, with the duration at its right, fits in whole
        // The grid container's right edge must not pass the tile's inner right edge, that is its
        // width minus its right padding.
        assertTrue(tile.findViewById(R.id.item_video_grid_container).getRight() <= tile.getWidth() - tile.getPaddingRight());
        TextView sort = videos.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.all_video_sort_text);
        assertEquals("热门", sort.getText().toString());
        // Tapping the label switches it from 热门 to 最新, and the list reloads newest first.
        sort.performClick();
        AppTestRule.waitFor("his videos, newest first", () -> VideoDetailTest.ids(videos).toString().equals("[" + posted.get() + ", 5]"));
        assertEquals("最新", ((TextView) videos.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.all_video_sort_text)).getText().toString());

        // his other collection, opened after, is newest first too and says so
        ((ViewPager) page.findViewById(R.id.user_main_video_viewPager)).setCurrentItem(1);
        // shown(page) != videos makes the wait read the second page's own list, not the first list
        // while it is still the visible one.
        AppTestRule.waitFor("我的段子, newest first", () -> shown(page) != videos && VideoDetailTest.ids(shown(page)).toString().equals("[" + posted.get() + ", 5]")
                && shown(page).findViewHolderForAdapterPosition(0) != null);
        assertEquals("最新", ((TextView) shown(page).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.all_video_sort_text)).getText().toString());

        // a 私密 video is its owner's alone: 小红 gets neither it nor its count, on his page or in his collection
        Ui.call(1001, "video/send", "title", "私密", "viewStatus", 5, "videoCollectionId", 501);
        // The owner's own header counts 3 videos, the private one included.
        assertTrue(Ui.call(1001, "getHomepagehead").toString().contains("\"videos\":3,"));
        // Asked by 1002 about 1001, the same header counts 2, so the private video is left out.
        assertTrue(Ui.call(1002, "getHomepagehead", "targetUid", 1001).toString().contains("\"videos\":2,"));
        assertEquals(2, Ui.call(1002, "getUserHotVideos", "targetUid", 1001).getAsJsonArray().size());
        assertEquals(2, Ui.call(1002, "video/loadHotVideosByCollectionId", "targetUid", 1001, "videoCollectionId", 501).getAsJsonArray().size());
    }

    /** The list of the collection shown. */
    private static RecyclerView shown(UserMainPageActivity page) {
        // The first video-list fragment with a user-visible hint is the collection the ViewPager
        // shows; get() throws NoSuchElementException while none is visible.
        return page.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof UserMainPageVideoListFragment && f.getUserVisibleHint())
                .findFirst().get().getView().findViewById(R.id.recycler_view);
    }
}

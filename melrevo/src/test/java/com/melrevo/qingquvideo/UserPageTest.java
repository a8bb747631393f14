package com.melrevo.qingquvideo;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.melrevo.base.util.PrefUtils;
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

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Job 4: a user's page from the Home list: header, collections, videos in hot and in lately order. */
@RunWith(RobolectricTestRunner.class)
public class UserPageTest {
    @Rule
    public AppTestRule app = new AppTestRule();

    @Before
    public void consented() {
        PrefUtils.putBoolean(App.get(), "AGREE_USER_PROTOCOL", true);
        PrefUtils.putBoolean(App.get(), "ALERT_OPEN_NOTICE_HINT", true);
        AppTestRule.login(1001);
    }

    @Test
    public void aUsersPageInHotThenLatelyOrder() throws Exception {
        MainActivity main = app.start(MainActivity.class, null);
        RecyclerView home = VideoDetailTest.petsList(main); // row 0: 小红's video 1
        home.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.video_item_nick).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(UserMainPageActivity.class.getName(), next.getComponent().getClassName());
        UserMainPageActivity page = app.start(UserMainPageActivity.class, next);

        TextView nick = page.findViewById(R.id.user_main_header_nick);
        AppTestRule.waitFor("her header", () -> nick.getText().toString().equals("小红"));
        assertEquals("视频2 · 粉丝1", ((TextView) page.findViewById(R.id.user_main_header_summary)).getText().toString());
        GroupView groups = page.findViewById(R.id.user_main_video_group_view);
        AppTestRule.waitFor("her collections", () -> groups.currentSelectedItem() != null);
        assertEquals("全部视频", groups.currentSelectedItem().getGroupName());

        UserMainPageVideoListFragment all = (UserMainPageVideoListFragment) page.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof UserMainPageVideoListFragment && f.getUserVisibleHint()).findFirst().get();
        RecyclerView videos = all.getView().findViewById(R.id.recycler_view);
        AppTestRule.waitFor("her videos, most played first", () -> VideoDetailTest.ids(videos).size() == 2
                && videos.findViewHolderForAdapterPosition(0) != null);
        assertEquals("[3, 1]", VideoDetailTest.ids(videos).toString());
        TextView sort = videos.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.all_video_sort_text);
        assertEquals("热门", sort.getText().toString());
        sort.performClick();
        AppTestRule.waitFor("her videos, newest first", () -> VideoDetailTest.ids(videos).toString().equals("[1, 3]"));
        assertEquals("最新", ((TextView) videos.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.all_video_sort_text)).getText().toString());
    }
}

/*
 * Checks the Follow tab and how follow state shows across screens, with the app started as seed
 * users through AppTestRule.login and app.start. followTab selects the tab and waits for its view,
 * list reads a fragment's video list, and followText reads a follow button's label, which switches
 * between 关注 and 已关注. Each next screen is taken from the Robolectric shadow's started-activity
 * queue and started with that same intent, so it runs with the extras the app put in. elsewhere
 * follows and unfollows straight through RequestService, so the open screens learn the new state
 * only from the server's answer to their next tap.
 */
package com.melrevo.qingquvideo;

import android.content.Intent;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.melrevo.qingquvideo.api.RequestService;
import com.melrevo.qingquvideo.base.App;
import com.melrevo.qingquvideo.bean.RecommendUserBean;
import com.melrevo.qingquvideo.bean.RecommendUserTagBean;
import com.melrevo.qingquvideo.bean.UserIdolVO;
import com.melrevo.qingquvideo.bean.VideoListTimeItem;
import com.melrevo.qingquvideo.event.user.LoginEvent;
import com.melrevo.qingquvideo.ui.MainActivity;
import com.melrevo.qingquvideo.ui.RecommendUserActivity;
import com.melrevo.qingquvideo.ui.UserMainPageActivity;
import com.melrevo.qingquvideo.ui.UserVideoUpdateActivity;
import com.melrevo.qingquvideo.ui.VideoDetailActivity;
import com.melrevo.qingquvideo.ui.main.FollowFragment;
import com.melrevo.qingquvideo.ui.main.mine.RecommendUserFragment;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Follow tab and one user's updates, recommended users, following and unfollowing everywhere. */
@RunWith(RobolectricTestRunner.class)
public class FollowTest {
    @Rule
    public AppTestRule app = new AppTestRule();

    @Before
    public void consented() {
        AppTestRule.consented();
    }

    private static FollowFragment followTab(MainActivity main) throws InterruptedException {
        ((BottomNavigationView) main.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_follow);
        // The navigation adds the fragment later, so the tab is looked up only once a
        // FollowFragment with a view exists.
        AppTestRule.waitFor("the Follow tab", () -> main.getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof FollowFragment && f.getView() != null));
        return VideoDetailTest.tab(main, FollowFragment.class);
    }

    private static RecyclerView list(Fragment f) {
        // Several screens use the same swipe_target id for their main list, so this helper serves
        // each fragment here.
        return f.getView().findViewById(R.id.swipe_target);
    }

    private static String followText(View button) {
        return ((TextView) button.findViewById(R.id.custom_follow_text)).getText().toString();
    }

    @Test
    public void followTabLoggedOutThenLoggedIn() throws Exception {
        // uid 0 starts the app logged out, and the tab then shows its login button.
        AppTestRule.login(0);
        MainActivity main = app.start(MainActivity.class, null);
        FollowFragment follow = followTab(main);
        assertEquals(View.VISIBLE, follow.getView().findViewById(R.id.follow_login_button).getVisibility());

        AppTestRule.login(1001); // 阿明 follows 小红 and 老王
        // The tab was built while logged out, so the login is announced with a LoginEvent on
        // EventBus for the open tab to load the followed users' videos.
        EventBus.getDefault().post(new LoginEvent());
        RecyclerView videos = list(follow);
        AppTestRule.waitFor("the followed users' videos", () -> VideoDetailTest.ids(videos).size() == 5);
        assertEquals("[1, 2, 3, 4, 6]", VideoDetailTest.ids(videos).toString());
        // Row 0 is a time header and not a video; VideoDetailTest.ids still counts five videos.
        assertTrue(((BaseQuickAdapter<?, ?>) videos.getAdapter()).getData().get(0) instanceof VideoListTimeItem);

        RecyclerView idols = follow.getView().findViewById(R.id.follow_fragment_avatar_list);
        // The wait also requires row 1's view holder, because either row may need clicking next.
        AppTestRule.waitFor("the idol strip", () -> idols.getAdapter().getItemCount() == 2 && idols.findViewHolderForAdapterPosition(1) != null);
        List<?> strip = ((BaseQuickAdapter<?, ?>) idols.getAdapter()).getData();
        // The strip's order isn't fixed, so the index is chosen by uid: if entry 0 is user 1002 it
        // is used, otherwise entry 1.
        int xiaohong = ((UserIdolVO) strip.get(0)).getUid() == 1002 ? 0 : 1;
        idols.findViewHolderForAdapterPosition(xiaohong).itemView.performClick();

        // The click only queues an intent. The test reads it from the shadow and starts
        // UserVideoUpdateActivity with it itself.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(UserVideoUpdateActivity.class.getName(), next.getComponent().getClassName());
        UserVideoUpdateActivity updates = app.start(UserVideoUpdateActivity.class, next);
        RecyclerView hers = updates.findViewById(R.id.swipe_target);
        AppTestRule.waitFor("小红's updates", () -> VideoDetailTest.ids(hers).size() == 2);
        assertEquals("[1, 3]", VideoDetailTest.ids(hers).toString());
    }

    @Test
    public void followARecommendedUser() throws Exception {
        // With nobody followed, the tab shows its empty container with the go-follow link.
        AppTestRule.login(1003); // 老王 follows nobody
        MainActivity main = app.start(MainActivity.class, null);
        FollowFragment follow = followTab(main);
        View goFollow = follow.getView().findViewById(R.id.video_empty_go_follow_text);
        AppTestRule.waitFor("the empty follow list", () -> follow.getView().findViewById(R.id.empty_container).getVisibility() == View.VISIBLE);
        goFollow.performClick();

        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(RecommendUserActivity.class.getName(), next.getComponent().getClassName());
        RecommendUserActivity recommend = app.start(RecommendUserActivity.class, next);
        RecyclerView tags = recommend.findViewById(R.id.recommend_user_tag_list);
        // Two tags are expected, and the first, 搞笑, is the page shown first.
        AppTestRule.waitFor("the tags", () -> tags.getAdapter().getItemCount() == 2);
        assertEquals("搞笑", ((RecommendUserTagBean) ((BaseQuickAdapter<?, ?>) tags.getAdapter()).getData().get(0)).getTagName());

        // Of the recommend pages, only the one shown has getUserVisibleHint true, and that is the
        // page for the first tag.
        RecommendUserFragment page = (RecommendUserFragment) recommend.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof RecommendUserFragment && f.getUserVisibleHint()).findFirst().get();
        RecyclerView users = page.getView().findViewById(R.id.recommend_user_list);
        // The wait needs the data and also row 0's view holder, since the follow button is read
        // from that row's view.
        AppTestRule.waitFor("the users tagged 搞笑", () -> ((BaseQuickAdapter<?, ?>) users.getAdapter()).getData().size() == 2
                && users.findViewHolderForAdapterPosition(0) != null);
        RecommendUserBean first = (RecommendUserBean) ((BaseQuickAdapter<?, ?>) users.getAdapter()).getData().get(0);
        // The first user recommended under 搞笑 is 1001.
        assertEquals(1001, first.getWxUserInfoSimpleVO().getUid());
        View button = users.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.recommend_follow_button);
        assertEquals("关注", followText(button));
        button.performClick();
        // Row 0 is looked up again on each poll, because the adapter may rebind the row when the
        // follow state changes.
        AppTestRule.waitFor("the follow", () -> followText(users.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.recommend_follow_button)).equals("已关注"));

        // the server holds it: the Follow tab, refreshed, shows 阿明's video
        follow.onTabClickRefresh();
        // A refresh brings in the followed user's only video, so the list reads [5].
        AppTestRule.waitFor("阿明's video in the Follow tab", () -> VideoDetailTest.ids(list(follow)).toString().equals("[5]"));
    }

    /** Follows and unfollows straight through the app's API, past its pages (another device would). */
    private static void elsewhere(boolean follow, int uid) throws InterruptedException {
        // The flag is set in the subscribe callback, and the wait polls it, so elsewhere returns
        // only after the server has answered.
        AtomicBoolean done = new AtomicBoolean();
        (follow ? RequestService.Companion.getInstance().followUser(uid, "pqvideoApp-undefined")
                : RequestService.Companion.getInstance().unFollowUser(uid)).subscribe(r -> done.set(true));
        AppTestRule.waitFor("the follow elsewhere", done::get);
    }

    @Test
    public void followAndUnfollowShowEverywhere() throws Exception {
        // User 1003 follows nobody at the start, so the home row's follow button is visible.
        AppTestRule.login(1003);
        MainActivity main = app.start(MainActivity.class, null);
        RecyclerView home = VideoDetailTest.petsList(main); // row 0: 小红's video 1
        View homeFollow = home.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.video_item_follow_button);
        assertEquals(View.VISIBLE, homeFollow.getVisibility());
        // Tapping the row's operation area opens the video detail, which is started from the
        // queued intent.
        home.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.operation_layout).performClick();
        VideoDetailActivity detail = app.start(VideoDetailActivity.class, shadowOf(main).getNextStartedActivity());
        View detailFollow = detail.findViewById(R.id.video_detail_follow);
        assertEquals("关注", followText(detailFollow));

        detailFollow.performClick();
        AppTestRule.waitFor("followed on the detail page", () -> followText(detailFollow).equals("已关注"));
        // A follow made on the detail page must also hide the follow button in the home list's
        // row.
        AppTestRule.waitFor("followed in the Home list", () -> home.findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.video_item_follow_button).getVisibility() == View.GONE);
        FollowFragment follow = followTab(main);
        // Once followed, the Follow tab holds that user's two videos, 1 and 3.
        AppTestRule.waitFor("小红's videos in the Follow tab", () -> VideoDetailTest.ids(list(follow)).toString().equals("[1, 3]"));

        // The avatar on the detail page opens the author's page, which must already show the
        // follow made on the detail page.
        detail.findViewById(R.id.video_detail_avatar).performClick();
        UserMainPageActivity page = app.start(UserMainPageActivity.class, shadowOf(detail).getNextStartedActivity());
        View pageFollow = page.findViewById(R.id.user_main_header_follow);
        AppTestRule.waitFor("her page, followed", () -> followText(pageFollow).equals("已关注"));
        pageFollow.performClick();
        AppTestRule.waitFor("unfollowed on her page", () -> followText(pageFollow).equals("关注"));
        // The unfollow on her page is read on the detail page right away, with no wait of its own.
        assertEquals("关注", followText(detailFollow));
        follow.onTabClickRefresh();
        // The Follow tab is refreshed by hand, and with the follow gone its list empties.
        AppTestRule.waitFor("the Follow tab empty again", () -> VideoDetailTest.ids(list(follow)).isEmpty());

        // the pages are behind the server: 2001 (already followed) and 2002 (not followed) show the server's state
        elsewhere(true, 1002);
        detailFollow.performClick();
        AppTestRule.waitFor("2001: followed", () -> followText(detailFollow).equals("已关注"));
        assertEquals("已关注", followText(pageFollow));
        // Reversed: the server drops the follow first, the detail page's tap asks to unfollow, and
        // both pages must show 关注.
        elsewhere(false, 1002);
        detailFollow.performClick();
        AppTestRule.waitFor("2002: not followed", () -> followText(detailFollow).equals("关注"));
        assertEquals("关注", followText(pageFollow));
    }
}

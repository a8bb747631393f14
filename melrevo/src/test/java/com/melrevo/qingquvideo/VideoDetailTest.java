/*
 * Drives playback from the Home list and from a push into VideoDetailActivity, as user 1001 on a
 * simulated Wi-Fi connection. The static helpers find the visible VideoListFragment by walking
 * nested fragment managers, select a 搞笑 subcategory and wait until its list holds the expected
 * videos. UserPageTest reuses funnyList and ids. url reads the player's private mUrl by
 * reflection, and played searches the play reports the rule's server collected. Both tests start
 * activities by hand from the intents the app recorded. They then check the player, the author's
 * other videos, the play report and the favourite and share entries.
 */
package com.melrevo.qingquvideo;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.melrevo.player.CommonVideoPlayer;
import com.melrevo.qingquvideo.base.App;
import com.melrevo.qingquvideo.bean.VideoBean;
import com.melrevo.qingquvideo.bean.VideoCategoryBean;
import com.melrevo.qingquvideo.push.PushKt;
import com.melrevo.qingquvideo.ui.MainActivity;
import com.melrevo.qingquvideo.ui.UserMainPageActivity;
import com.melrevo.qingquvideo.ui.VideoDetailActivity;
import com.melrevo.qingquvideo.ui.main.HomeFragment;
import com.melrevo.qingquvideo.ui.main.home.VideoListFragment;
import com.shuyu.gsyvideoplayer.GSYVideoManager;
import com.shuyu.gsyvideoplayer.video.base.GSYBaseVideoPlayer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A video's detail page, opened from the Home list (and from a push), plays it and shows the author's other videos. */
@RunWith(RobolectricTestRunner.class)
public class VideoDetailTest {
    @Rule
    public AppTestRule app = new AppTestRule();

    @Before
    public void consentedOnWifi() {
        AppTestRule.consented();
        ConnectivityManager cm = (ConnectivityManager) App.get().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Before each test a connected Wi-Fi network is made the active one, with both its
        // detailed state and its state set to connected.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        AppTestRule.login(1001);
    }

    /** The video list shown now below the Home tab, inside the given fragment. */
    static VideoListFragment shownList(Fragment parent) {
        // Depth-first over child fragments: a visible VideoListFragment is returned at once,
        // another visible fragment is searched inside, and hidden ones are skipped. Returns null
        // when nothing matches.
        for (Fragment f : parent.getChildFragmentManager().getFragments()) {
            if (f instanceof VideoListFragment && f.getUserVisibleHint()) return (VideoListFragment) f;
            if (f.getUserVisibleHint()) {
                VideoListFragment inner = shownList(f);
                if (inner != null) return inner;
            }
        }
        return null;
    }

    /** The main screen's tab of that class. */
    static <T extends Fragment> T tab(MainActivity main, Class<T> type) {
        // Unlike Ui.tab, this selects nothing; the tab's fragment must already exist.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) if (type.isInstance(f)) return type.cast(f);
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** Home → 搞笑 → 萌宠: the list of videos 1 (小红), 2 and 6 (老王), newest first. */
    static RecyclerView petsList(MainActivity main) throws InterruptedException {
        // Child 1 is 萌宠, category 22, awaited until it shows 3 videos.
        return funnyList(main, 1, 22, 3);
    }

    /** Home → 搞笑 → its child category at that place (段子 21 with 阿明's video 5, 萌宠 22), once it shows that many videos. */
    static RecyclerView funnyList(MainActivity main, int child, int categoryId, int videos) throws InterruptedException {
        Fragment home = tab(main, HomeFragment.class);
        // The Home ViewPager needs an adapter with 3 category pages before page 1 (搞笑) can be
        // selected.
        AppTestRule.waitFor("the categories", () -> home.getView() != null
                && ((ViewPager) home.getView().findViewById(R.id.home_video_viewPager)).getAdapter() != null
                && ((ViewPager) home.getView().findViewById(R.id.home_video_viewPager)).getAdapter().getCount() == 3);
        ((ViewPager) home.getView().findViewById(R.id.home_video_viewPager)).setCurrentItem(1);
        AppTestRule.waitFor("the 搞笑 pages", () -> shownList(home) != null && shownList(home).getView() != null);
        // The 搞笑 page's own ViewPager is reached through the parent fragment of the list currently
        // shown.
        Fragment category = shownList(home).getParentFragment();
        ((ViewPager) category.getView().findViewById(R.id.type_video_viewPager)).setCurrentItem(child);
        // Right after setCurrentItem, the previously shown child's list may still be the visible
        // one, so the wait checks the category id in the shown list's arguments.
        AppTestRule.waitFor("the list of " + categoryId, () -> shownList(home) != null && shownList(home).getView() != null
                && ((VideoCategoryBean) shownList(home).getArguments().getParcelable("videoCategory")).getCategoryId() == categoryId);
        RecyclerView list = shownList(home).getView().findViewById(com.melrevo.player.R.id.swipe_target);
        // Demanding the exact count rejects a partly loaded page, and a bound row 0 lets callers
        // tap it at once.
        AppTestRule.waitFor("its videos", () -> list.getAdapter() != null && ((BaseQuickAdapter<?, ?>) list.getAdapter()).getData().size() == videos
                && list.findViewHolderForAdapterPosition(0) != null);
        return list;
    }

    static List<Integer> ids(RecyclerView list) {
        List<Integer> ids = new ArrayList<>();
        // Entries that are not VideoBean are skipped, so only the videos' ids are returned, in
        // list order.
        for (Object o : ((BaseQuickAdapter<?, ?>) list.getAdapter()).getData()) if (o instanceof VideoBean) ids.add(((VideoBean) o).getId());
        return ids;
    }

    static String url(CommonVideoPlayer player) throws Exception {
        // The field is looked up on GSYBaseVideoPlayer, the class that declares it, because
        // getDeclaredField does not search superclasses.
        java.lang.reflect.Field f = GSYBaseVideoPlayer.class.getDeclaredField("mUrl");
        f.setAccessible(true);
        return (String) f.get(player);
    }

    private boolean played(int videoId) {
        // True if any play report carries this id, compared as a string.
        for (Map<String, String> p : app.server().reports("play")) if (String.valueOf(videoId).equals(p.get("videoId"))) return true;
        return false;
    }

    @Test
    public void openFromTheHomeList() throws Exception {
        MainActivity main = app.start(MainActivity.class, null);
        RecyclerView list = petsList(main);
        VideoBean cat = (VideoBean) ((BaseQuickAdapter<?, ?>) list.getAdapter()).getData().get(0);
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        CommonVideoPlayer inList = row.findViewById(R.id.video_item_player);
        // one title (the cover's, then the player's own once it plays), the duration clear of the full-screen icon
        assertEquals(View.INVISIBLE, inList.getTitleTextView().getVisibility());
        assertTrue(inList.findViewById(R.id.player_cover_duration).getRight() <= inList.getFullscreenButton().getLeft());
        inList.getCoverImage().performClick();
        AppTestRule.waitFor("the row to play", inList::isInPlayingState);
        assertEquals(View.VISIBLE, inList.getTitleTextView().getVisibility());
        // The row's operation layout asks for the detail screen while the row is still playing.
        row.findViewById(R.id.operation_layout).performClick();

        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(VideoDetailActivity.class.getName(), next.getComponent().getClassName());
        VideoDetailActivity detail = app.start(VideoDetailActivity.class, next);
        assertEquals("猫咪跳舞", ((TextView) detail.findViewById(R.id.video_detail_title_text)).getText().toString());
        assertEquals("小红", ((TextView) detail.findViewById(R.id.video_detail_nick)).getText().toString());
        // the playback goes on in the detail's player (SwitchUtil's hand-over)
        CommonVideoPlayer player = detail.findViewById(R.id.video_detail_player);
        // The detail player is already playing and is the manager's listener, so the playback was
        // handed over rather than restarted.
        assertTrue(player.isInPlayingState());
        assertSame(player, GSYVideoManager.instance().listener());
        assertEquals(cat.getVideoPath(), url(player));
        // The video's URL points at the media path of the rule's server.
        assertTrue(url(player).startsWith(app.server().url() + "/media/"));

        RecyclerView others = detail.findViewById(R.id.video_detail_list);
        // Video 3 is the only other video of 小红's.
        AppTestRule.waitFor("小红's other videos", () -> ids(others).size() == 1);
        assertEquals("[3]", ids(others).toString());
        AppTestRule.waitFor("the play record on the server", () -> played(1));

        // one favourite counts once (the detail's video came from the list's row)
        TextView favourites = detail.findViewById(R.id.video_detail_wechat_favorite_count);
        // The count is read before the tap, and one tap must raise it by exactly one.
        int before = Integer.parseInt(favourites.getText().toString());
        detail.findViewById(R.id.video_detail_favorite_icon).performClick();
        assertEquals(String.valueOf(before + 1), favourites.getText().toString());

        // the author's avatar opens the author's page
        detail.findViewById(R.id.video_detail_avatar).performClick();
        Intent page = shadowOf(detail).getNextStartedActivity();
        assertEquals(UserMainPageActivity.class.getName(), page.getComponent().getClassName());
        // The author's page is asked for with targetUid 1002, 小红's id.
        assertEquals(1002, page.getIntExtra("targetUid", -1));
    }

    @Test
    public void openFromAPushByIds() throws Exception {
        // The push names video 2 by id; the detail fetches it, so the title is waited for rather
        // than read at once.
        PushKt.startVideoDetailFromPush(App.get(), 2, 1003, true);
        Intent next = shadowOf(App.get()).getNextStartedActivity();
        VideoDetailActivity detail = app.start(VideoDetailActivity.class, next);
        AppTestRule.waitFor("the video fetched by its id", () -> "狗狗接飞盘".equals(
                ((TextView) detail.findViewById(R.id.video_detail_title_text)).getText().toString()));
        CommonVideoPlayer player = detail.findViewById(R.id.video_detail_player);
        AppTestRule.waitFor("the player to play once the video arrived", player::isInPlayingState);
        RecyclerView others = detail.findViewById(R.id.video_detail_list);
        AppTestRule.waitFor("老王's other videos, most played first", () -> ids(others).size() == 2);
        // 6 before 4 is the most-played-first order.
        assertEquals("[6, 4]", ids(others).toString());
        AppTestRule.waitFor("the play record on the server", () -> played(2));

        // fullscreen (ExpandOrientationUtils turns the page to landscape); back leaves it and keeps the page
        player.getFullscreenButton().performClick();
        assertTrue(GSYVideoManager.isFullState(detail));
        // In full screen, back leaves full screen instead of finishing the page.
        detail.onBackPressed();
        assertFalse(GSYVideoManager.isFullState(detail));
        assertFalse(detail.isFinishing());

        // the favourite and share entries
        TextView favourites = detail.findViewById(R.id.video_detail_wechat_favorite_count);
        assertEquals("0", favourites.getText().toString());
        detail.findViewById(R.id.video_detail_favorite_icon).performClick();
        // A popup showing after the favourite tap is the sign that the server accepted it.
        AppTestRule.waitFor("the favourite's group window (the server took it)", () -> shadowOf(App.get()).getLatestPopupWindow() != null
                && shadowOf(App.get()).getLatestPopupWindow().isShowing());
        android.widget.PopupWindow groups = shadowOf(App.get()).getLatestPopupWindow();
        detail.findViewById(R.id.video_detail_share_icon).performClick();
        // Share opens a popup other than the groups window, and the favourite count now reads 1.
        assertTrue(shadowOf(App.get()).getLatestPopupWindow() != groups && shadowOf(App.get()).getLatestPopupWindow().isShowing());
        assertEquals("1", favourites.getText().toString());
    }
}

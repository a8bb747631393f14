/*
 * Drives the MyVideo tab of the main activity under Robolectric, signed in as seed user 1001.
 * myVideos opens the tab and waits for the collection chips. page digs the recycler view out of a
 * pager page. type fills and saves the name popup. The single test first switches the all-videos
 * page between list and grid. It then creates a collection from the upload screen, renames and
 * deletes collections through each chip's more icon, and checks the result against the server. The
 * JUnit rule wraps each test, and the @After logout ends the session it opened.
 */
package com.melrevo.qingquvideo;

import android.app.Dialog;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.widget.EditText;
import android.widget.PopupWindow;

import com.melrevo.base.view.Option;
import com.melrevo.qingquvideo.ui.MainActivity;
import com.melrevo.qingquvideo.ui.UploadVideoActivity;
import com.melrevo.qingquvideo.ui.main.MyVideoFragment;
import com.melrevo.qingquvideo.ui.main.home.adapter.MyVideoVideoPagerAdapter;
import com.melrevo.qingquvideo.ui.main.upload.MyVideoListFragment;
import com.melrevo.qingquvideo.view.GroupView;
import com.melrevo.qingquvideo.view.popwindow.VideoGroupChoosePopWindow;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** My collections on the MyVideo tab, and a collection's videos as a list and as a grid. Seed user 1001 has 我的段子 with video 5. */
@RunWith(RobolectricTestRunner.class)
public class MyVideoTest {
    @Rule
    public AppTestRule app = new AppTestRule();

    @After
    public void out() {
        // Runs after every test, pass or fail, so the next test starts without a signed-in user.
        Ui.logout();
    }

    /**
     * Collections arrive asynchronously, so this waits for exactly two chips before checking their
     * order: 全部视频 comes first, then the seed's 我的段子. Callers get the fragment only once that list
     * is settled.
     */
    static MyVideoFragment myVideos(MainActivity main) throws InterruptedException {
        MyVideoFragment mine = Ui.tab(main, R.id.navigation_my_video, MyVideoFragment.class);
        GroupView groups = mine.getView().findViewById(R.id.my_video_group_view);
        AppTestRule.waitFor("the collections", () -> FavoriteTest.groups(groups).size() == 2);
        assertEquals("[全部视频, 我的段子]", FavoriteTest.groups(groups).toString());
        return mine;
    }

    /** The list of a collection's page (null before the page is there). */
    static RecyclerView page(MyVideoFragment mine, int position) {
        ViewPager pager = mine.getView().findViewById(R.id.my_video_viewPager);
        // The adapter returns null for a page it has not built yet, and a built page has no view
        // before its layout is inflated. Both cases yield null, which callers poll on.
        MyVideoListFragment page = ((MyVideoVideoPagerAdapter) pager.getAdapter()).getCachedFragmentByPosition(position);
        return page == null || page.getView() == null ? null : page.getView().findViewById(R.id.recycler_view);
    }

    /** A name typed into the input window just shown, saved. */
    static void type(String name) {
        PopupWindow input = Ui.popup();
        ((EditText) input.getContentView().findViewById(R.id.video_group_choose_input_edit)).setText(name);
        input.getContentView().findViewById(R.id.video_group_choose_input_save_button).performClick();
    }

    @Test
    public void createRenameDeleteCollectionsAndShowAsListOrGrid() throws Exception {
        MainActivity main = Ui.startAs(1001);
        MyVideoFragment mine = myVideos(main);
        GroupView groups = mine.getView().findViewById(R.id.my_video_group_view);
        // page(mine, 0) is called twice because it can be null until the pager builds page 0. The
        // wait also needs the list to hold exactly video 5, the seed's one video.
        AppTestRule.waitFor("all videos", () -> page(mine, 0) != null && FavoriteTest.ids(page(mine, 0)).equals(Collections.singletonList(5)));
        // Kept as one reference because the later waits poll this same view's layout manager as it
        // is swapped.
        RecyclerView all = page(mine, 0);

        assertTrue(all.getLayoutManager() instanceof LinearLayoutManager);
        // The sort icon in the first row toggles the layout. The ids are then checked again so
        // that swapping managers is seen to keep the same data.
        Ui.tapInRow(all, 0, R.id.video_sort_title_icon);
        AppTestRule.waitFor("the grid", () -> all.getLayoutManager() instanceof StaggeredGridLayoutManager);
        assertEquals(Collections.singletonList(5), FavoriteTest.ids(all));
        Ui.tapInRow(all, 0, R.id.video_sort_title_icon);
        AppTestRule.waitFor("the list again", () -> all.getLayoutManager() instanceof LinearLayoutManager);
        assertEquals(Collections.singletonList(5), FavoriteTest.ids(all));

        // a new collection, made where a video is uploaded
        mine.getView().findViewById(R.id.choose_video_container).performClick();
        // The collection is created from the upload screen that the container click opened, not
        // from the MyVideo tab.
        UploadVideoActivity upload = Ui.next(UploadVideoActivity.class);
        upload.findViewById(R.id.upload_video_group_container).performClick();
        AppTestRule.waitFor("the collection window", () -> Ui.popup() instanceof VideoGroupChoosePopWindow);
        Ui.popup().getContentView().findViewById(R.id.video_group_choose_create).performClick();
        type("新合集");
        // The wait is on the chip count reaching three. The assertion then shows that 新合集 is
        // placed between 全部视频 and 我的段子, not appended at the end.
        AppTestRule.waitFor("the new collection", () -> FavoriteTest.groups(groups).size() == 3);
        assertEquals("[全部视频, 新合集, 我的段子]", FavoriteTest.groups(groups).toString());
        // The upload screen is closed before the chips on the main activity are tapped again.
        upload.finish();

        RecyclerView chips = groups.findViewById(R.id.group_list_view);
        // Row 1 is 新合集 by the order asserted above. The EDIT option then reuses the same name
        // popup that type fills.
        Ui.tapInRow(chips, 1, R.id.group_item_more_icon);
        Ui.option(Option.EDIT);
        type("旅行合集");
        AppTestRule.waitFor("the new name", () -> FavoriteTest.groups(groups).get(1).equals("旅行合集"));

        // After the rename, row 2 is still 我的段子. Deleting it goes through a confirmation dialog,
        // taken as the latest one shown.
        Ui.tapInRow(chips, 2, R.id.group_item_more_icon);
        Ui.option(Option.DELETE);
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.dialog_confirm_button).performClick();
        AppTestRule.waitFor("我的段子 gone", () -> FavoriteTest.groups(groups).size() == 2);
        assertEquals("[全部视频, 旅行合集]", FavoriteTest.groups(groups).toString());
        // The server's own list is checked, so the rename and the deletion must have been stored
        // and not only shown. The absence of 新合集 confirms the rename replaced it rather than
        // adding a fourth collection.
        String onServer = Ui.call(1001, "videoCollection/loadUserVideoCollections", "targetUid", 1001).toString();
        assertTrue(onServer, onServer.contains("旅行合集") && !onServer.contains("我的段子") && !onServer.contains("新合集"));
    }
}

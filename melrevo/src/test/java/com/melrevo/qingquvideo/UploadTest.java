/*
 * End-to-end tests of a user's own videos, run as seed users 1001 and 1002. Each test starts
 * MainActivity through Ui.startAs and drives it by tapping views, popups and list rows. It waits
 * on asynchronous work with AppTestRule.waitFor, then checks the outcome both in the UI and by
 * asking the backend directly with Ui.call, or through the reports the rule's server keeps.
 * chooseCoverVisibilityCollection serves both the upload test and the edit test on an
 * UploadVideoActivity. Every test ends with a logout in the @After step.
 */
package com.melrevo.qingquvideo;

import android.app.Activity;
import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.melrevo.base.view.Option;
import com.melrevo.qingquvideo.api.RequestService;
import com.melrevo.qingquvideo.bean.VideoBean;
import com.melrevo.qingquvideo.bean.VideoFrameEntity;
import com.melrevo.qingquvideo.ui.MainActivity;
import com.melrevo.qingquvideo.ui.UploadVideoActivity;
import com.melrevo.qingquvideo.ui.main.MyVideoFragment;
import com.melrevo.qingquvideo.view.popwindow.ChooseVideoCoverWindow;
import com.melrevo.qingquvideo.view.popwindow.ReportBottomMenu;
import com.melrevo.qingquvideo.view.popwindow.ReportInputDialog;
import com.melrevo.qingquvideo.view.popwindow.VideoGroupChoosePopWindow;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Upload a video, edit one, delete one, report one. */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {
    @Rule
    public AppTestRule app = new AppTestRule();

    @After
    public void out() {
        // Runs after every test, whether it passed or failed, so no test inherits the stored uid
        // of the one before.
        Ui.logout();
    }

    /** Picks a cover (a frame, or at 0 a picture from the album), the visibility and the collection on the upload screen; returns the cover. */
    private static String chooseCoverVisibilityCollection(UploadVideoActivity upload, int frame, int visibilityId, int collection)
            throws Exception {
        upload.findViewById(R.id.upload_video_container).performClick();
        // The window is awaited by its type because Ui.popup returns whichever popup was shown
        // last, and an older one may still be the latest.
        AppTestRule.waitFor("the cover window", () -> Ui.popup() instanceof ChooseVideoCoverWindow);
        RecyclerView frames = Ui.popup().getContentView().findViewById(R.id.choose_video_cover_list);
        String cover;
        // Row 0 of the cover list is the album entry and frames follow it, so frame serves as the
        // row index both in the adapter data and in the list.
        if (frame == 0) { // 从相册: a picture of the device, uploaded as the cover
            // The picture is put in the album before the picker opens, so that the picker lists
            // it.
            File picture = Ui.deviceImage("cover.png");
            Ui.tapRow(frames, 0);
            // Ui.pick returns every name the picker listed, so a one-element list shows that only
            // images were offered.
            assertEquals(Collections.singletonList("cover.png"), Ui.pick(upload, "cover.png")); // the pictures, not the video
            // The cover path contains /oss/ only after the upload has finished; String.valueOf
            // keeps the check working while the path is still null.
            AppTestRule.waitFor("the cover's upload", () -> String.valueOf(upload.getMSelectedVideoCoverPath()).contains("/oss/"));
            cover = upload.getMSelectedVideoCoverPath();
            // The bytes served at the cover's URL must equal the local picture byte for byte.
            assertArrayEquals(Files.readAllBytes(picture.toPath()), Ui.get(cover));
        } else {
            // The expected cover is read from the adapter's data at the same index before the tap,
            // so it is the frame URL the app will send.
            cover = ((VideoFrameEntity) ((BaseQuickAdapter<?, ?>) frames.getAdapter()).getData().get(frame)).getFrameUrl();
            Ui.tapRow(frames, frame);
        }

        upload.findViewById(R.id.upload_video_visibility_container).performClick();
        // The visibility popup is used straight after the tap, with no wait; visibilityId picks
        // the option inside it.
        Ui.popup().getContentView().findViewById(visibilityId).performClick();

        upload.findViewById(R.id.upload_video_group_container).performClick();
        AppTestRule.waitFor("the collection window", () -> Ui.popup() instanceof VideoGroupChoosePopWindow);
        // collection is a row index in the collection list; in these tests row 1 shows 我的段子 and
        // row 0 shows 全部视频.
        Ui.tapRow(Ui.popup().getContentView().findViewById(R.id.video_group_choose_list), collection);
        return cover;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void uploadAVideoWithTitleCoverVisibilityAndCollection() throws Exception {
        MainActivity main = Ui.startAs(1001);
        MyVideoFragment mine = MyVideoTest.myVideos(main);
        // The tap only asks for UploadVideoActivity; the album is filled next, before Ui.pick
        // builds the picker that lists it.
        mine.getView().findViewById(R.id.choose_video_container).performClick();
        File clip = Ui.deviceVideo();
        Ui.deviceImage("cover.png");
        UploadVideoActivity upload = Ui.next(UploadVideoActivity.class);
        // cover.png is in the album too, yet only clip.mp4 is listed, because this picker offers
        // videos only.
        assertEquals(Collections.singletonList("clip.mp4"), Ui.pick(upload, "clip.mp4")); // the videos, not the picture
        TextView publish = upload.findViewById(R.id.upload_video_button);
        // The publish button turns enabled once the picked video has been uploaded, so its state
        // is the signal to wait on.
        AppTestRule.waitFor("the video's upload", publish::isEnabled);

        // the title field takes 30 characters, no more
        EditText title = upload.findViewById(R.id.upload_video_title_input);
        // Three runs of ten characters plus 5 more makes 35 characters typed; the field keeps the
        // first 30 and the counter reads 30/30.
        title.setText("一二三四五六七八九十一二三四五六七八九十一二三四五六七八九十多出来的字");
        assertEquals("一二三四五六七八九十一二三四五六七八九十一二三四五六七八九十", title.getText().toString());
        assertEquals("30/30", text(upload, R.id.upload_video_title_edit_length_text));

        // Frame 1 as cover, the private option, and collection row 1 (我的段子).
        String cover = chooseCoverVisibilityCollection(upload, 1, R.id.video_visibility_private_container, 1);
        assertEquals("私密", text(upload, R.id.upload_video_visibility_text));
        assertEquals("我的段子", text(upload, R.id.upload_video_group_name_text));
        publish.performClick();
        // The upload screen finishing is the sign that the video was sent.
        AppTestRule.waitFor("the video sent", upload::isFinishing);

        // Collection 501 is read through the lately-ordered call, and the new video is expected
        // first in it.
        JsonArray inCollection = (JsonArray) Ui.call(1001, "video/loadLatelyVideosByCollectionId", "videoCollectionId", 501,
                "targetUid", 1001, "lastTimestamp", 0, "pageSize", 20);
        JsonObject sent = inCollection.get(0).getAsJsonObject();
        assertEquals(title.getText().toString(), sent.get("title").getAsString());
        // totalTime matches the 3 s clip from Ui.deviceVideo; viewStatus 5 is what the private
        // choice is stored as, as UserPageTest also sends it.
        assertEquals(3, sent.get("totalTime").getAsInt());
        assertEquals(320, sent.get("width").getAsInt());
        assertEquals(5, sent.get("viewStatus").getAsInt());
        assertEquals(cover, sent.getAsJsonObject("coverImg").get("coverImgPath").getAsString());
        // The file served at videoPath must be the local clip byte for byte.
        assertArrayEquals(Files.readAllBytes(clip.toPath()), Ui.get(sent.get("videoPath").getAsString()));

        int id = sent.get("id").getAsInt();
        // The id must appear on page 1 of the MyVideo tab (the 我的段子 collection, which the edit
        // test also reads) and on page 0.
        AppTestRule.waitFor("it in my videos", () -> FavoriteTest.ids(MyVideoTest.page(mine, 1)).contains(id));
        assertTrue(FavoriteTest.ids(MyVideoTest.page(mine, 0)).contains(id));

        // others' 推荐 feed leaves it out
        Ui.logout();
        List<Integer> feed = new ArrayList<>();
        // Logged out, category 55 (the 推荐 feed) is fetched straight through RequestService. Its
        // ids arrive in the subscribe callback, so the test waits for the list to be non-empty.
        RequestService.Companion.getInstance().getCategoryVideoList("55", 1, 20).subscribe(r -> r.getData().forEach(v -> feed.add(v.getId())));
        AppTestRule.waitFor("the 推荐 feed", () -> !feed.isEmpty());
        // A private video must not show up among other users' recommendations.
        assertFalse(feed.contains(id));
    }

    /** The row's more menu on the MyVideo tab's list of all my videos (row 1: video 5, under the title row). */
    private static RecyclerView myVideoWithMenu(MyVideoFragment mine, Option option) throws InterruptedException {
        // The test requires the all-videos page to hold exactly video 5, the seed state. Row 1 is
        // video 5 because row 0 is the title row.
        AppTestRule.waitFor("all videos", () -> MyVideoTest.page(mine, 0) != null && FavoriteTest.ids(MyVideoTest.page(mine, 0)).equals(Collections.singletonList(5)));
        RecyclerView all = MyVideoTest.page(mine, 0);
        Ui.tapInRow(all, 1, R.id.video_item_more);
        Ui.option(option);
        return all;
    }

    @Test
    public void editTitleCoverVisibilityAndCollection() throws Exception {
        Ui.deviceVideo();
        MyVideoFragment mine = MyVideoTest.myVideos(Ui.startAs(1001));
        RecyclerView all = myVideoWithMenu(mine, Option.EDIT_VIDEO);
        UploadVideoActivity edit = Ui.next(UploadVideoActivity.class);
        // The collection name arriving shows that the video's details have loaded, so the title is
        // checked only after it.
        AppTestRule.waitFor("the video's details", () -> text(edit, R.id.upload_video_group_name_text).equals("我的段子"));
        assertEquals("今天的笑话", ((EditText) edit.findViewById(R.id.upload_video_title_input)).getText().toString());

        ((EditText) edit.findViewById(R.id.upload_video_title_input)).setText("改过的笑话");
        // Frame 0 takes the album-picture branch; with the visible option and row 0 the video
        // leaves its collection.
        String cover = chooseCoverVisibilityCollection(edit, 0, R.id.video_visibility_visible_container, 0);
        assertEquals("全部视频", text(edit, R.id.upload_video_group_name_text));
        edit.findViewById(R.id.upload_video_button).performClick();
        AppTestRule.waitFor("the update", edit::isFinishing);

        JsonObject detail = (JsonObject) Ui.call(1001, "getVideoSimpleDetail", "videoId", 5);
        assertEquals("改过的笑话", detail.get("title").getAsString());
        // In this test the visible choice is stored as status 4, and leaving the collection as
        // collection id 0.
        assertEquals(4, detail.get("status").getAsInt());
        assertEquals(0, detail.get("videoCollectionId").getAsInt());
        assertEquals(cover, detail.getAsJsonObject("coverImg").get("coverImgPath").getAsString());
        // The list refreshes asynchronously, so the row's bean is polled for the new title; index
        // 1 because row 0 is the title row.
        AppTestRule.waitFor("the new title in my videos", () ->
                ((VideoBean) ((BaseQuickAdapter<?, ?>) all.getAdapter()).getData().get(1)).getTitle().equals("改过的笑话"));
        AppTestRule.waitFor("gone from 我的段子", () -> FavoriteTest.ids(MyVideoTest.page(mine, 1)).isEmpty());
    }

    @Test
    public void deleteOneOfMyVideos() throws Exception {
        MyVideoFragment mine = MyVideoTest.myVideos(Ui.startAs(1001));
        RecyclerView all = myVideoWithMenu(mine, Option.DELETE);
        // Choosing delete shows a confirm dialog, which is therefore the latest dialog.
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.dialog_confirm_button).performClick();
        AppTestRule.waitFor("the row gone", () -> FavoriteTest.ids(all).isEmpty());
        // For a deleted id the server answers with code 404, so Ui.call returns the whole answer,
        // not its data.
        assertEquals(404, ((JsonObject) Ui.call(1001, "getVideoBeanById", "videoId", 5)).get("code").getAsInt());
    }

    @Test
    public void reportAnothersVideoWithAReasonAndWithOwnWords() throws Exception {
        // Logged in as 1002, the first Home row is video 5, which belongs to 1001.
        RecyclerView videos = FavoriteTest.homeList(Ui.startAs(1002));
        assertEquals(5, (int) FavoriteTest.ids(videos).get(0)); // 1001's

        Ui.tapInRow(videos, 0, R.id.video_item_more);
        Ui.option(Option.REPORT);
        AppTestRule.waitFor("the reasons", () -> Ui.popup() instanceof ReportBottomMenu && Ui.popup().isShowing());
        RecyclerView reasons = Ui.popup().getContentView().findViewById(R.id.recyclerview);
        Ui.tapRow(reasons, 5); // after a spacer, 3 reasons, a spacer: 侵权
        // Reports are read from the records of the rule's server and counted by the kind "video".
        AppTestRule.waitFor("the report", () -> app.server().reports("video").size() == 1);
        assertEquals(Arrays.asList("5", "侵权"), pick(app.server().reports("video").get(0)));

        Ui.tapInRow(videos, 0, R.id.video_item_more);
        Ui.option(Option.REPORT);
        AppTestRule.waitFor("the reasons", () -> Ui.popup() instanceof ReportBottomMenu && Ui.popup().isShowing());
        // Row 6 opens a free-text dialog instead of reporting at once.
        Ui.tapRow(Ui.popup().getContentView().findViewById(R.id.recyclerview), 6); // 其他原因
        Dialog input = ShadowDialog.getLatestDialog();
        assertTrue(input instanceof ReportInputDialog);
        ((EditText) input.findViewById(R.id.edit_report)).setText("搬运了别人的视频");
        input.findViewById(R.id.edit_submit).performClick();
        AppTestRule.waitFor("the second report", () -> app.server().reports("video").size() == 2);
        // The typed words are sent as the report's reason.
        assertEquals(Arrays.asList("5", "搬运了别人的视频"), pick(app.server().reports("video").get(1)));
    }

    /**
     * Reduces a report to its videoId and reason, in that order, so a single list comparison
     * checks both.
     */
    private static List<String> pick(Map<String, String> report) {
        return Arrays.asList(report.get("videoId"), report.get("reason"));
    }
}

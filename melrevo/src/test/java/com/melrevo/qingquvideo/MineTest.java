/*
 * Exercises the Mine tab and the flows around it. These are a WeChat login and logout, profile
 * edits with an album picture cropped by UCrop and uploaded, cancelling the account, the play
 * history, sharing to WeChat and saving the share image, and opening videos from links and push
 * messages. start logs in and opens MainActivity on a chosen tab, tab waits for that tab's
 * fragment, and started drains the app's started-activity queue until the wanted screen shows up.
 * open then builds that screen from the very intent the app sent. Server-side effects are checked
 * through app.server()'s recorded reports, Ui.call and plain HTTP reads with get.
 */
package com.melrevo.qingquvideo;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.melrevo.base.view.Option;
import com.melrevo.qingquvideo.api.RequestService;
import com.melrevo.qingquvideo.api.UserService;
import com.melrevo.qingquvideo.base.App;
import com.melrevo.qingquvideo.bean.VideoBean;
import com.melrevo.qingquvideo.bean.VideoListTimeItem;
import com.melrevo.qingquvideo.common.CommonKtKt;
import com.melrevo.qingquvideo.common.LoginUtilKt;
import com.melrevo.qingquvideo.database.dao.UserDao;
import com.melrevo.qingquvideo.ui.EditUserInfoActivity;
import com.melrevo.qingquvideo.ui.LoginActivity;
import com.melrevo.qingquvideo.ui.MainActivity;
import com.melrevo.qingquvideo.ui.UserMainPageActivity;
import com.melrevo.qingquvideo.ui.VideoDetailActivity;
import com.melrevo.qingquvideo.ui.VideoRecordListActivity;
import com.melrevo.qingquvideo.ui.main.FollowFragment;
import com.melrevo.qingquvideo.ui.main.MineFragment;
import com.melrevo.qingquvideo.view.NavigationTitleBar;
import com.melrevo.qingquvideo.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.UCropActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Log in through WeChat and out, edit my profile, cancel the account, play history, share, deep links
 * and push.
 */
@RunWith(RobolectricTestRunner.class)
public class MineTest {
    @Rule
    public AppTestRule app = new AppTestRule();

    @Before
    public void consented() throws Exception {
        AppTestRule.consented();
        // the app's WeChat API (a lazy top-level value, made with the App of the test that first used it) is made
        // again for this test's App, as a process of its own would have it
        Field api = LoginUtilKt.class.getDeclaredField("sWxApi$delegate");
        // sWxApi$delegate is the Kotlin lazy delegate behind the top-level WeChat API value, and
        // it is static, so reflection reads it with a null target.
        api.setAccessible(true);
        Field value = api.get(null).getClass().getDeclaredField("_value");
        value.setAccessible(true);
        // Writing into the delegate's _value field swaps in a fresh initWxApi() result. If the
        // delegate's class has no such field, getDeclaredField throws and every test in the class
        // fails in setup.
        value.set(api.get(null), LoginUtilKt.initWxApi());
    }

    /** The app started as the user (0: logged out) with the given tab shown. */
    @SuppressWarnings("unchecked")
    private static <T extends Fragment> T start(int uid, int tab, Class<T> page) throws InterruptedException {
        // The login has to come before the activity is built, so MainActivity starts as that user.
        AppTestRule.login(uid);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationView) main.findViewById(R.id.navigation)).setSelectedItemId(tab);
        // tab returns only an instance of the class passed in, so the unchecked cast holds.
        return (T) tab(main, page);
    }

    private static Fragment tab(MainActivity main, Class<?> page) throws InterruptedException {
        // A one-element array lets the lambda store what it finds, since a captured local must be
        // effectively final.
        Fragment[] found = new Fragment[1];
        AppTestRule.waitFor(page.getSimpleName(), () -> {
            // The last matching fragment with a view is kept, and the wait ends once one exists.
            for (Fragment f : main.getSupportFragmentManager().getFragments()) if (page.isInstance(f) && f.getView() != null) found[0] = f;
            return found[0] != null;
        });
        return found[0];
    }

    private static String nickName(MineFragment mine) {
        return ((TextView) mine.getView().findViewById(R.id.mine_user_nick_name)).getText().toString();
    }

    /** Waits for the next screen of that class to be started (passing over others, such as a permission request). */
    private static Intent started(Class<? extends Activity> screen) throws InterruptedException {
        Intent[] found = new Intent[1];
        AppTestRule.waitFor(screen.getSimpleName(), () -> {
            // Intents are taken off the queue until a match is found or the queue is empty. Those
            // before the match are thrown away and those after it stay queued. E.g. a queue of
            // [permission request, LoginActivity] loses the first and returns the second.
            for (Intent i; found[0] == null && (i = shadowOf(App.get()).getNextStartedActivity()) != null; ) {
                // An intent with no component, such as an implicit one, is skipped.
                if (i.getComponent() != null && i.getComponent().getClassName().equals(screen.getName())) found[0] = i;
            }
            return found[0] != null;
        });
        return found[0];
    }

    private static <T extends Activity> T open(Class<T> screen) throws InterruptedException {
        return Robolectric.buildActivity(screen, started(screen)).setup().get();
    }

    private static byte[] get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            // The whole response body is read with okio, and try-with-resources closes the stream.
            return okio.Okio.buffer(okio.Okio.source(in)).readByteArray();
        }
    }

    @Test
    public void logInThroughWeChatThenLogOut() throws Exception {
        // Starting logged out on the Follow tab keeps its login button in hand, so the test can
        // check later that the login hides it.
        FollowFragment follow = start(0, R.id.navigation_follow, FollowFragment.class);
        View followLogin = follow.getView().findViewById(R.id.follow_login_button);
        assertEquals(View.VISIBLE, followLogin.getVisibility());
        ((BottomNavigationView) follow.getActivity().findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_mine);
        MineFragment mine = (MineFragment) tab((MainActivity) follow.getActivity(), MineFragment.class);
        assertEquals("点击登录", nickName(mine));
        assertEquals("v1.7.5", ((TextView) mine.getView().findViewById(R.id.version_text)).getText().toString());

        // Tapping the avatar while logged out starts LoginActivity.
        mine.getView().findViewById(R.id.mine_user_avatar_image).performClick();
        LoginActivity login = open(LoginActivity.class);
        login.findViewById(R.id.login_button).performClick();
        open(WXEntryActivity.class); // WeChat agreed and answers with a code
        // The login screen finishes once the code from the WeChat callback has been turned into a
        // login.
        AppTestRule.waitFor("the login", login::isFinishing);
        assertTrue(LoginUtilKt.isLogin());
        assertTrue(nickName(mine), nickName(mine).startsWith("微信用户"));
        assertEquals(View.VISIBLE, mine.getView().findViewById(R.id.mine_logout_layout).getVisibility());
        assertEquals(View.GONE, followLogin.getVisibility());
        // The logged-in user kept in memory and the one stored by UserDao must agree.
        assertEquals(LoginUtilKt.getCurrentUser().getUid(), UserDao.getCurrentUser().getUid());

        // The token is kept before logout, because afterwards there is no current user to read it
        // from.
        String token = LoginUtilKt.getCurrentUser().getAccessToken();
        mine.getView().findViewById(R.id.mine_logout_layout).performClick();
        // Logout asks for confirmation first, and the local state changes as soon as it is
        // confirmed.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm_button).performClick();
        assertFalse(LoginUtilKt.isLogin());
        assertEquals("点击登录", nickName(mine));
        assertEquals(View.VISIBLE, followLogin.getVisibility());
        // The server-side logout may come after the local one, so the test waits until the old
        // token gets a 401 answer.
        AppTestRule.waitFor("the server's logout (the token no longer answers)", () -> {
            try {
                return Ui.call(token, "getUserIdols").toString().contains("\"code\":401");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void editNicknameAndAvatar() throws Exception {
        MineFragment mine = start(1001, R.id.navigation_mine, MineFragment.class);
        mine.getView().findViewById(R.id.mine_edit_text).performClick();
        EditUserInfoActivity edit = open(EditUserInfoActivity.class);
        EditText nick = edit.findViewById(R.id.edit_nickname_input);
        TextView save = ((NavigationTitleBar) edit.findViewById(R.id.edit_navigation_bar)).getRightTextView();

        // an empty nickname can't be saved
        nick.setText("");
        save.performClick();
        // The length counter reads 0/20 and the screen stays open, so the empty name was not
        // saved.
        assertEquals("0/20", ((TextView) edit.findViewById(R.id.edit_nickname_length_text)).getText().toString());
        assertFalse(edit.isFinishing());

        // the avatar: a picture from the album, cropped square, uploaded to OSS
        File photo = Ui.deviceImage("photo.png");
        edit.findViewById(R.id.edit_user_avatar).performClick();
        Ui.pick(edit, "photo.png");
        // Picking the photo starts UCropActivity for a result, and that intent carries the input
        // and output URIs.
        ShadowActivity.IntentForResult crop = shadowOf(edit).getNextStartedActivityForResult();
        assertEquals(UCropActivity.class.getName(), crop.intent.getComponent().getClassName());
        Uri input = crop.intent.getParcelableExtra(UCrop.EXTRA_INPUT_URI);
        // The input URI is resolved through the content resolver, and its DATA column must be the
        // picked file's path.
        try (Cursor c = edit.getContentResolver().query(input, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(photo.getPath(), c.getString(0)); // the picked picture is cropped
        }
        Uri cropped = crop.intent.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
        // UCropActivity never runs here, so the test writes the crop output itself by copying the
        // original bytes. The upload must then carry exactly those bytes.
        Files.copy(photo.toPath(), new File(cropped.getPath()).toPath());
        // RESULT_OK is delivered with the output URI, as a finished crop would, and this starts
        // the upload.
        shadowOf(edit).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, cropped));
        // getNewAvatarUrl stays empty until the upload has answered with a URL.
        AppTestRule.waitFor("the avatar upload", () -> !edit.getNewAvatarUrl().isEmpty());
        // The file at the returned URL must match the picture byte for byte.
        assertArrayEquals(Files.readAllBytes(photo.toPath()), get(edit.getNewAvatarUrl()));

        nick.setText("明明");
        save.performClick();
        AppTestRule.waitFor("the saved profile", edit::isFinishing);
        assertEquals("明明", nickName(mine));
        // The homepage header is fetched with user 1001's token, and it must carry both the new
        // nickname and the uploaded avatar URL.
        String head = new String(get(app.server().url() + "/appvideo/getHomepagehead?token=token-1001"), StandardCharsets.UTF_8);
        assertTrue(head, head.contains("\"nickName\":\"明明\"") && head.contains(edit.getNewAvatarUrl()));
    }

    @Test
    public void cancelTheAccount() throws Exception {
        MineFragment mine = start(1002, R.id.navigation_mine, MineFragment.class);
        mine.getView().findViewById(R.id.mine_edit_text).performClick();
        EditUserInfoActivity edit = open(EditUserInfoActivity.class);

        // Cancelling runs through the more popup, its logout item and an AlertDialog, and only the
        // dialog's positive button goes ahead.
        edit.findViewById(R.id.logout_text).performClick();
        PopupWindow more = shadowOf(App.get()).getLatestPopupWindow();
        more.getContentView().findViewById(R.id.logout_layout).performClick();
        AlertDialog sure = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        sure.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestRule.waitFor("the account to be cancelled", edit::isFinishing);

        assertFalse(LoginUtilKt.isLogin());
        assertEquals("点击登录", nickName(mine));
        assertEquals(View.GONE, mine.getView().findViewById(R.id.mine_logout_layout).getVisibility());
        // The server recorded a mockData report, and the first one must carry these two fields.
        Map<String, String> mock = app.server().reports("mockData").get(0);
        assertEquals("UNION_ID", mock.get("mockType"));
        assertEquals("token-1002", mock.get("loginToken"));
        // the server dropped the account: its token fails, and its WeChat ids log in as a new user
        assertTrue(Ui.call(1002, "getUserIdols").toString().contains("\"code\":401"));
        // and with it its page, its videos from every list (search, 老王's play history) and its follows (阿明 follows 老王 only)
        assertTrue(Ui.call(1001, "getHomepagehead", "targetUid", 1002).toString().contains("\"code\":404"));
        assertTrue(Ui.call(1001, "searchVideo", "keyword", "猫咪").toString().contains("\"count\":0"));
        assertEquals("[]", Ui.call(1003, "videoPlayRecordList", "lastTimestamp", 0, "pageSize", 20).toString());
        assertTrue(Ui.call(1001, "getHomepagehead").toString().contains("\"idols\":1,"));
        // A one-element array lets the subscribe callback hand the uid back to the test.
        int[] again = new int[1];
        UserService.Companion.getInstance().login("u-seed-1002", "o-seed-1002", "小红", "").subscribe(r -> again[0] = r.getData().getUid());
        AppTestRule.waitFor("the new login", () -> again[0] > 0);
        // Logging in with the cancelled account's WeChat ids makes a new user, so the uid differs
        // from 1002.
        assertTrue(again[0] != 1002);
    }

    @Test
    public void playHistoryNewestFirstWithTimeHeaders() throws Exception {
        AppTestRule.login(1003); // played video 3 a year ago
        // Video 1 is played now as user 1003, and the test waits for the server's play report
        // before the tab loads the history.
        CommonKtKt.addVideoPlayRecord(1, "pqvideoApp-category", "", -1);
        AppTestRule.waitFor("the play record", () -> !app.server().reports("play").isEmpty());

        MineFragment mine = start(1003, R.id.navigation_mine, MineFragment.class);
        RecyclerView strip = mine.getView().findViewById(R.id.swipe_target);
        // The strip shows two videos, with the one just played, 1, first.
        AppTestRule.waitFor("the history strip", () -> ((BaseQuickAdapter<?, ?>) strip.getAdapter()).getData().size() == 2);
        assertEquals(1, ((VideoBean) ((BaseQuickAdapter<?, ?>) strip.getAdapter()).getData().get(0)).getId());

        mine.getView().findViewById(R.id.mine_browse_record_layout).performClick();
        VideoRecordListActivity records = open(VideoRecordListActivity.class);
        BaseQuickAdapter<?, ?> list = (BaseQuickAdapter<?, ?>) ((RecyclerView) records.findViewById(R.id.swipe_target)).getAdapter();
        // Four rows means two time headers, each followed by one video.
        AppTestRule.waitFor("the play history", () -> list.getData().size() == 4);
        List<String> shown = new ArrayList<>();
        for (Object o : list.getData()) {
            // Headers are listed by their text and videos by id, so one string shows both the
            // order and the grouping.
            shown.add(o instanceof VideoListTimeItem ? ((VideoListTimeItem) o).getTimeDesc() : String.valueOf(((VideoBean) o).getId()));
        }
        assertEquals("[今天, 1, 7天前, 3]", shown.toString());
    }

    /** WeChat answers the share as sent, through the app's callback screen. */
    private static void weChatAnswered() throws InterruptedException {
        Intent answer = started(WXEntryActivity.class);
        // The callback intent must carry the send-message command type.
        assertEquals(ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX, answer.getIntExtra("_wxapi_command_type", 0));
        // WXEntryActivity finishes on its own once it has handled the answer.
        assertTrue(Robolectric.buildActivity(WXEntryActivity.class, answer).setup().get().isFinishing());
    }

    /** Opens the user page's share menu and taps one of its options. */
    private static void share(UserMainPageActivity page, Option option) throws InterruptedException {
        // The share button is tapped again on every poll until the popup shows, because a tap made
        // before the page is ready shows nothing.
        AppTestRule.waitFor("the share menu", () -> {
            page.findViewById(R.id.user_page_share).performClick();
            return shadowOf(App.get()).getLatestPopupWindow() != null && shadowOf(App.get()).getLatestPopupWindow().isShowing();
        });
        RecyclerView options = shadowOf(App.get()).getLatestPopupWindow().getContentView().findViewById(R.id.option_list);
        // The option's row is found by its index in the menu's data, so the order of the menu
        // doesn't matter.
        int at = ((BaseQuickAdapter<?, ?>) options.getAdapter()).getData().indexOf(option);
        AppTestRule.waitFor("the option " + option, () -> options.findViewHolderForAdapterPosition(at) != null);
        options.findViewHolderForAdapterPosition(at).itemView.performClick();
    }

    private boolean reported(String kind, String key, String value) {
        // True if any report of that kind has the given value under the key.
        return app.server().reports(kind).stream().anyMatch(r -> value.equals(r.get(key)));
    }

    @Test
    public void shareVideoAndUserThenSaveTheShareImage() throws Exception {
        // The write permission is granted up front, so saving the share image doesn't stop at a
        // permission prompt.
        shadowOf(App.get()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        FollowFragment follow = start(1001, R.id.navigation_follow, FollowFragment.class);
        RecyclerView videos = follow.getView().findViewById(R.id.swipe_target);
        List<?> rows = ((BaseQuickAdapter<?, ?>) videos.getAdapter()).getData();
        AppTestRule.waitFor("the followed users' videos", () -> rows.size() > 1);
        // Row 0 may be a time header, and then the first video is at row 1.
        int at = rows.get(0) instanceof VideoBean ? 0 : 1;
        // The two share counts are read before sharing, so the reload can show that each went up
        // by one.
        int id = ((VideoBean) rows.get(at)).getId(), moments = ((VideoBean) rows.get(at)).getShareCount(), friends = ((VideoBean) rows.get(at)).getShareCountFriend();
        AppTestRule.waitFor("the video's row", () -> videos.findViewHolderForAdapterPosition(at) != null);
        View row = videos.findViewHolderForAdapterPosition(at).itemView;

        row.findViewById(R.id.video_item_share_wechat).performClick();
        weChatAnswered();
        AppTestRule.waitFor("the WeChat share report", () -> reported("shareWechat", "videoId", String.valueOf(id)));
        row.findViewById(R.id.video_item_share_moments).performClick();
        weChatAnswered();
        assertTrue(reported("action", "businessType", "videoShareH5"));
        // each counted where the app shows it, so a reload keeps them
        VideoBean[] reloaded = new VideoBean[1];
        RequestService.Companion.getInstance().getVideoDetail(id).subscribe(r -> reloaded[0] = r.getData());
        AppTestRule.waitFor("the video reloaded", () -> reloaded[0] != null);
        // A WeChat friend share raises getShareCountFriend and a moments share raises
        // getShareCount, one each, e.g. 4 and 7 become 5 and 8.
        assertEquals(friends + 1, reloaded[0].getShareCountFriend());
        assertEquals(moments + 1, reloaded[0].getShareCount());

        row.findViewById(R.id.video_item_avatar_container).performClick();
        UserMainPageActivity page = open(UserMainPageActivity.class);
        share(page, Option.ShARE_WECHAT);
        weChatAnswered();
        share(page, Option.ShARE_MONENTS);
        weChatAnswered();

        share(page, Option.SHARE_SAVE);
        // Saving the image broadcasts a media scan of the file, and the last such broadcast gives
        // the saved file's path.
        Intent[] scan = new Intent[1];
        AppTestRule.waitFor("the saved image", () -> {
            for (Intent i : shadowOf(App.get()).getBroadcastIntents()) if (Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(i.getAction())) scan[0] = i;
            return scan[0] != null;
        });
        assertTrue(new File(scan[0].getData().getPath()).length() > 0);
    }

    @Test
    public void aLinkWhoseVideoIdIsNoNumberOpensOnlyTheMainScreen() throws Exception {
        // The link with the non-number id goes first. started returns the first
        // VideoDetailActivity in the queue, so if that link had started one, its videoId of 0
        // would be found and the check would fail.
        Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("melrevo://com.melrevo.qingquvideo/launch?type=2&videoId=abc&targetUid=1002"))).setup();
        Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("melrevo://com.melrevo.qingquvideo/launch?type=2&videoId=3&targetUid=1002"))).setup();
        assertEquals(3, started(VideoDetailActivity.class).getIntExtra("videoId", 0));
    }

    @Test
    public void linkAndPushOpenTheVideoAndThePushTokenReachesTheServer() throws Exception {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("melrevo://com.melrevo.qingquvideo/launch?type=2&videoId=3&targetUid=1002"))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        // Resolving the browsable link through the package manager checks that MainActivity is the
        // screen that catches it.
        assertEquals(MainActivity.class.getName(), App.get().getPackageManager().resolveActivity(link, 0).activityInfo.name);
        Robolectric.buildActivity(MainActivity.class, link).setup();
        Intent web = started(VideoDetailActivity.class);
        assertEquals(3, web.getIntExtra("videoId", 0));
        assertEquals(1002, web.getIntExtra("userId", 0));
        assertEquals("pqvideoApp-videoDetail_Web", web.getStringExtra("pageSource"));

        // Sending the push SDK's notification-opened broadcast hands the app a JSON extra naming
        // video 4 by user 1003.
        App.get().sendBroadcast(new Intent("cn.jpush.android.intent.NOTIFICATION_OPENED").addCategory(App.get().getPackageName())
                .putExtra("cn.jpush.android.EXTRA", "{\"type\":1,\"videoId\":4,\"targetUid\":1003}"));
        Intent pushed = started(VideoDetailActivity.class);
        assertEquals(4, pushed.getIntExtra("videoId", 0));
        assertEquals(1003, pushed.getIntExtra("userId", 0));
        assertEquals("pqvideoApp-videoDetail_push", pushed.getStringExtra("pageSource"));
        // The screen is started from outside an activity, and Android requires
        // FLAG_ACTIVITY_NEW_TASK for that.
        assertTrue((pushed.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // the app asked HMS for its token at its start; HMS's broadcast hands it to the app's receiver
        AppTestRule.waitFor("the push token", () -> reported("pushDevice", "brand", "HW_TYPE"));
    }
}

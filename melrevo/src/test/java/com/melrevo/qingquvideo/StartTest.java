/*
 * Drives the app's first and later starts under Robolectric and checks what the user sees. The
 * first test builds MainActivity three times against the same stored preferences. A declined
 * consent dialog finishes the activity and leaves AGREE_USER_PROTOCOL false, and an accepted one
 * sets it. The third start, with notifications disabled, shows the push prompt and then the
 * five-tab bottom navigation. The second test launches twice: the first launch saves a splash
 * picture, and the second starts FlashActivity with that picture's path, which finishes and opens
 * MainActivity.
 */
package com.melrevo.qingquvideo;

import android.Manifest;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.design.widget.BottomNavigationView;
import android.view.Menu;
import android.widget.TextView;

import com.melrevo.base.util.PrefUtils;
import com.melrevo.qingquvideo.base.App;
import com.melrevo.qingquvideo.common.CommonKtKt;
import com.melrevo.qingquvideo.ui.FlashActivity;
import com.melrevo.qingquvideo.ui.MainActivity;
import com.melrevo.qingquvideo.ui.main.FavoriteFragment;
import com.melrevo.qingquvideo.ui.main.FollowFragment;
import com.melrevo.qingquvideo.ui.main.HomeFragment;
import com.melrevo.qingquvideo.ui.main.MineFragment;
import com.melrevo.qingquvideo.ui.main.MyVideoFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The first start asks for consent (declining closes the app), then the notification prompt, then the tabs; a later start shows the splash picture. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Rule
    public AppTestRule app = new AppTestRule();

    @Test
    public void consentThenNotificationPromptThenFiveTabs() throws Exception {
        App context = App.get();
        // The third start is expected to show the push prompt, so notifications begin disabled.
        shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);

        ActivityController<MainActivity> declined = Robolectric.buildActivity(MainActivity.class).setup();
        // In a fresh test no other dialog has been shown yet, so the latest dialog is the consent
        // one.
        Dialog consent = ShadowDialog.getLatestDialog();
        assertEquals("服务协议与隐私政策", ((TextView) consent.findViewById(R.id.dialog_title_text)).getText().toString());
        consent.findViewById(R.id.dialog_cancel_button).performClick();
        assertTrue(declined.get().isFinishing());
        // Declining stores nothing, so the flag still reads as the default false.
        assertFalse(PrefUtils.getBoolean(context, "AGREE_USER_PROTOCOL", false));

        // The first start left the flag unset, so a second fresh start shows the consent dialog
        // again.
        Robolectric.buildActivity(MainActivity.class).setup();
        Dialog accepted = ShadowDialog.getLatestDialog();
        accepted.findViewById(R.id.dialog_confirm_button).performClick();
        assertTrue(PrefUtils.getBoolean(context, "AGREE_USER_PROTOCOL", false));

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Consent is stored by now, so the wait is for any dialog other than the accepted one; the
        // prompt may appear only after setup returns.
        AppTestRule.waitFor("the notification prompt", () -> ShadowDialog.getLatestDialog() != accepted);
        Dialog notice = ShadowDialog.getLatestDialog();
        assertEquals("打开推送通知？", ((TextView) notice.findViewById(R.id.dialog_title_text)).getText().toString());
        notice.findViewById(R.id.dialog_cancel_button).performClick();

        BottomNavigationView navigation = main.findViewById(R.id.navigation);
        Menu menu = navigation.getMenu();
        assertEquals(5, menu.size());
        // tabs and ids are parallel arrays: index i names both the fragment class and its menu
        // item.
        Class<?>[] tabs = {HomeFragment.class, FollowFragment.class, MyVideoFragment.class, FavoriteFragment.class, MineFragment.class};
        int[] ids = {R.id.navigation_home, R.id.navigation_follow, R.id.navigation_my_video, R.id.navigation_favorite, R.id.navigation_mine};
        // Going from the last tab back to the first makes each selection differ from the one
        // before, and the walk ends on home.
        for (int i = tabs.length - 1; i >= 0; i--) {
            navigation.setSelectedItemId(ids[i]);
            // The condition is already true, so this waitFor only lets the selection's fragment
            // change settle before the check, as Ui.tab does.
            AppTestRule.waitFor("tab " + i, () -> true);
            for (android.support.v4.app.Fragment f : main.getSupportFragmentManager().getFragments()) {
                for (int t = 0; t < tabs.length; t++) {
                    // Only the selected tab's fragment may be added, not hidden and with a view.
                    // For example, at i = 2 the MyVideoFragment must pass this check, and a
                    // HomeFragment, if one exists, must fail it.
                    if (tabs[t].isInstance(f)) assertEquals(tabs[t].getSimpleName(), t == i, f.isAdded() && !f.isHidden() && f.getView() != null);
                }
            }
        }
    }

    @Test
    public void aLaterStartShowsTheSavedSplashPictureThenTheApp() throws Exception {
        AppTestRule.consented();
        // The storage permission is granted before either launch; the test then waits for the
        // picture file on disk.
        shadowOf(App.get()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(App.get(), MainActivity.class);
        // The first launch shows no splash; it is only expected to save splash picture 1 under the
        // app's splash directory, ready for the next start.
        app.start(MainActivity.class, launcher);
        File picture = new File(CommonKtKt.getSplashDirectory(App.get()), CommonKtKt.getSplashImageName(1));
        AppTestRule.waitFor("the splash picture saved for the next start", picture::exists);

        app.start(MainActivity.class, launcher);
        Intent splash = null;
        // Started intents are drained in order until one targets FlashActivity; others are
        // skipped, and the loop also ends when the queue runs empty.
        for (Intent i; splash == null && (i = shadowOf(App.get()).getNextStartedActivity()) != null; ) {
            if (FlashActivity.class.getName().equals(i.getComponent().getClassName())) splash = i;
        }
        assertNotNull("no splash screen", splash);
        assertEquals(picture.getPath(), splash.getStringExtra("splashImageFilePath"));
        // Robolectric records started activities without launching them, so the splash intent is
        // started by hand.
        FlashActivity flash = app.start(FlashActivity.class, splash);
        AppTestRule.waitFor("the app after the picture", flash::isFinishing);
        // Once it finishes, the splash screen's next started screen must be MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(flash).getNextStartedActivity().getComponent().getClassName());
    }
}

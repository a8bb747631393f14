package com.melrevo.qingquvideo;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.melrevo.qingquvideo.common.LoginUtilKt;
import com.melrevo.qingquvideo.database.dao.UserDao;
import com.melrevo.qingquvideo.database.model.UserModel;
import com.melrevo.base.util.PrefUtils;
import com.melrevo.qingquvideo.base.App;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import apprunner.AppRunner;
import stubs.server.BackendServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The stand-in backend for one test, and waiting on the main looper for the app's answers. */
public class AppTestRule extends ExternalResource {
    private BackendServer server;

    @Override
    protected void before() throws Throwable {
        server = BackendServer.start(0);
        System.setProperty("backend.url", server.url());
        // the OSS host of the server's upload tokens is reached through its OSS proxy
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.ossProxyPort()));
    }

    @Override
    protected void after() {
        for (int i = started.size() - 1; i >= 0; i--) started.get(i).pause().stop().destroy();
        server.stop();
    }

    private final List<ActivityController<?>> started = new ArrayList<>();

    /**
     * Starts an activity as the system would (its intent a copy made through a parcel, so the new screen's extras are
     * objects of its own, not the caller's); it is destroyed after the test, so no page of it outlives the test.
     */
    public <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = (intent == null ? Robolectric.buildActivity(type) : Robolectric.buildActivity(type, AppRunner.delivered(intent))).setup();
        started.add(controller);
        return controller.get();
    }

    /** The privacy terms accepted and the notification prompt answered, as after the first start. */
    public static void consented() {
        PrefUtils.putBoolean(App.get(), "AGREE_USER_PROTOCOL", true);
        PrefUtils.putBoolean(App.get(), "ALERT_OPEN_NOTICE_HINT", true);
    }

    /** Runs the main looper (and its clock, for posted frames and delays) until the condition holds (at most 10 s). */
    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) return;
            Thread.sleep(50);
        }
        assertTrue("timed out waiting for " + what, condition.getAsBoolean());
    }

    public BackendServer server() {
        return server;
    }

    /** Stores a seed user as logged in, as the app keeps it after login (uid 0: logged out). */
    public static void login(int uid) {
        UserModel user = null;
        if (uid > 0) {
            user = new UserModel();
            user.setUid(uid);
            user.setAccessToken("token-" + uid);
            UserDao.updateCurrentUser(user);
        } else {
            UserDao.clearCurrentUser();
        }
        LoginUtilKt.setCurrentUser(user);
    }
}

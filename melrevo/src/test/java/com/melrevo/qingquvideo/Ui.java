package com.melrevo.qingquvideo;

import android.app.Activity;
import apprunner.Album;
import android.content.Intent;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.melrevo.base.view.Option;
import com.melrevo.qingquvideo.base.App;
import com.melrevo.qingquvideo.ui.MainActivity;
import com.zhihu.matisse.ui.MatisseActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Driving the app as a user does: a stored login, tabs, popups, list rows, the next screen; and asking the server. */
final class Ui {
    private Ui() { }

    /** Stores the seed user as the app does after its login, and consents, then starts the app. */
    static MainActivity startAs(int uid) {
        AppTestRule.login(uid);
        AppTestRule.consented();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static void logout() {
        AppTestRule.login(0);
    }

    static <T extends Fragment> T tab(MainActivity main, int navigationId, Class<T> type) throws InterruptedException {
        ((BottomNavigationView) main.findViewById(R.id.navigation)).setSelectedItemId(navigationId);
        AppTestRule.waitFor("the tab", () -> true);
        for (Fragment f : main.getSupportFragmentManager().getFragments()) if (type.isInstance(f)) return type.cast(f);
        throw new AssertionError("no " + type.getSimpleName());
    }

    static PopupWindow popup() {
        return shadowOf(App.get()).getLatestPopupWindow();
    }

    static RecyclerView.ViewHolder row(RecyclerView list, int position) throws InterruptedException {
        AppTestRule.waitFor("row " + position, () -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position);
    }

    static void tapRow(RecyclerView list, int position) throws InterruptedException {
        row(list, position).itemView.performClick();
    }

    static void tapInRow(RecyclerView list, int position, int viewId) throws InterruptedException {
        row(list, position).itemView.findViewById(viewId).performClick();
    }

    /** Taps an option of the bottom options menu just shown. */
    static void option(Option option) throws InterruptedException {
        RecyclerView options = popup().getContentView().findViewById(com.melrevo.base.R.id.option_list);
        int position = ((BaseQuickAdapter<?, ?>) options.getAdapter()).getData().indexOf(option);
        tapRow(options, position);
    }

    /** The screen the app asked for last, started. */
    static <A extends Activity> A next(Class<A> type) {
        Intent intent = shadowOf(App.get()).getNextStartedActivity();
        assertNotNull("no screen started", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** A 3 s video in the device's album as clip.mp4 (its metadata the device's MediaMetadataRetriever reads from it). */
    static File deviceVideo() throws Exception {
        return Album.video("clip.mp4", 3);
    }

    /** A picture in the device's album under the name. */
    static File deviceImage(String name) throws Exception {
        return Album.picture(name, 64, 96);
    }

    /** On the picker the caller opened, the media it lists; the one named is tapped and its pick handed back to the caller. */
    static List<String> pick(Activity caller, String name) {
        Intent intent = shadowOf(caller).getNextStartedActivityForResult().intent;
        ActivityController<MatisseActivity> picker = Robolectric.buildActivity(MatisseActivity.class, intent).setup();
        ViewGroup rows = (ViewGroup) ((ViewGroup) picker.get().<ViewGroup>findViewById(android.R.id.content).getChildAt(0)).getChildAt(0);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            names.add(((TextView) rows.getChildAt(i)).getText().toString());
            if (names.get(i).equals(name)) rows.getChildAt(i).performClick();
        }
        assertTrue(name + " not among " + names, picker.get().isFinishing());
        shadowOf(caller).receiveResult(intent, shadowOf(picker.get()).getResultCode(), shadowOf(picker.get()).getResultIntent());
        picker.pause().stop().destroy();
        return names;
    }

    /** The payload of a melrevo API call, asked as the seed user uid. */
    static JsonElement call(int uid, String path, Object... params) throws Exception {
        return call("token-" + uid, path, params);
    }

    /** The payload of a melrevo API call asked with that token (the whole answer when its code is not 0). */
    static JsonElement call(String token, String path, Object... params) throws Exception {
        StringBuilder form = new StringBuilder("token=" + token);
        for (int i = 0; i < params.length; i += 2) {
            form.append('&').append(params[i]).append('=').append(URLEncoder.encode(String.valueOf(params[i + 1]), "UTF-8"));
        }
        HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("backend.url") + "/appvideo/" + path).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream os = c.getOutputStream()) { os.write(form.toString().getBytes(StandardCharsets.UTF_8)); }
        JsonObject answer;
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            answer = JsonParser.parseString(new String(readAll(in), StandardCharsets.UTF_8)).getAsJsonObject();
        }
        return answer.get("code").getAsInt() == 0 ? answer.get("data") : answer;
    }

    static byte[] get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) { return readAll(in); }
    }

    private static byte[] readAll(InputStream in) throws java.io.IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }
}

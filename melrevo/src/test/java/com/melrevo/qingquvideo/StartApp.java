package com.melrevo.qingquvideo;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import apprunner.AppRunner;
import com.melrevo.qingquvideo.base.App;
import com.melrevo.qingquvideo.ui.MainActivity;
import com.zhihu.matisse.ui.MatisseActivity;
import java.util.HashMap;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;

/** Starts the app from its launcher for a person (README, "Start an app"); not part of `mvn test`. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h800dp") // a phone-sized screen
public class StartApp {
    @Test
    public void start() throws Exception {
        // the device's album: a video (clip.mp4) and a picture (cover.png) in the MediaStore, for the picker
        Ui.deviceVideo();
        Ui.deviceImage("cover.png");
        App.get().registerActivityLifecycleCallbacks(new PickResults());
        AppRunner.run(MainActivity.class);
    }

    /** The runner doesn't hand a closed screen's result back: the picker's pick goes to the screen that opened it. */
    private static final class PickResults implements Application.ActivityLifecycleCallbacks {
        private final Map<Activity, Activity> callers = new HashMap<>();
        private Activity resumed;

        @Override public void onActivityCreated(Activity a, Bundle b) { if (a instanceof MatisseActivity) callers.put(a, resumed); }
        @Override public void onActivityResumed(Activity a) { resumed = a; }
        @Override public void onActivityDestroyed(Activity a) {
            Activity caller = callers.remove(a);
            if (caller != null) shadowOf(caller).receiveResult(a.getIntent(), shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
        }
        @Override public void onActivityStarted(Activity a) { }
        @Override public void onActivityPaused(Activity a) { }
        @Override public void onActivityStopped(Activity a) { }
        @Override public void onActivitySaveInstanceState(Activity a, Bundle b) { }
    }
}

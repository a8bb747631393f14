package com.cytelix.piaoquanvideoplus;

import apprunner.Album;
import apprunner.AppRunner;
import com.cytelix.piaoquanvideoplus.activity.SplashActivity;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Starts the app from its launcher for a person (README, "Start an app"); not part of `mvn test`. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h800dp") // a phone-sized screen
public class StartApp {
    @Test
    public void start() throws Exception {
        // the device's album: two pictures, a video long enough for the upload (at least 5 s) and one too short
        Album.picture("photo1.jpg", 640, 480);
        Album.picture("photo2.png", 480, 640);
        Album.video("clip.mp4", 8);
        Album.video("short.mp4", 3);
        // the device's id as an earlier install left it beside the app's files: start-device (see -Ddebug.devices)
        File mid = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null).getParentFile(), ".piaoquan_mid");
        Files.write(mid.toPath(), "start-device".getBytes(StandardCharsets.UTF_8));
        AppRunner.run(SplashActivity.class);
    }
}

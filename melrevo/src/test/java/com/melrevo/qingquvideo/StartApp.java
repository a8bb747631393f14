package com.melrevo.qingquvideo;

import apprunner.AppRunner;
import com.melrevo.qingquvideo.ui.MainActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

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
        AppRunner.run(MainActivity.class);
    }
}

package com.melrevo.qingquvideo.util;

import android.os.Environment;

import com.melrevo.qingquvideo.base.App;

import java.io.File;

/**
 * Where the app saves what the user downloads (share images).
 */
public class AppConfig {
    private static final AppConfig instance = new AppConfig();

    public static AppConfig getInstance() {
        return instance;
    }

    /**
     * A new file name with the given extension (".jpg") in the pictures folder.
     */
    public String getDownloadImagePath(String extension) {
        File dir = App.get().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir == null) dir = App.get().getFilesDir();
        dir.mkdirs();
        return new File(dir, System.currentTimeMillis() + extension).getPath();
    }
}

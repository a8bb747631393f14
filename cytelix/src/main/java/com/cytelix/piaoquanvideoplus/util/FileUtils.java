package com.cytelix.piaoquanvideoplus.util;

import com.cytelix.piaoquanvideoplus.App;

import java.io.File;

/** The app's working folders. */
public class FileUtils {
    private static String dir(String name) {
        File dir = new File(App.get().getExternalFilesDir(null) != null ? App.get().getExternalFilesDir(null) : App.get().getFilesDir(), name);
        if (!dir.exists()) dir.mkdirs();
        return dir.getAbsolutePath();
    }

    public static String getUploadDir() {
        return dir("upload");
    }

    public static String getUploadTaskDir(String uploadId) {
        return dir("upload" + File.separator + uploadId);
    }

    private static String getCreateTempDir() {
        return dir("createTemp");
    }

    /** Removes what an unfinished video creation left behind. */
    public static void clearCreateTempFile() {
        File dir = new File(getCreateTempDir());
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isDirectory()) deleteDirectory(f);
                else f.delete();
            }
        }
    }

    public static boolean deleteDirectory(File dir) {
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isDirectory()) deleteDirectory(f);
                else f.delete();
            }
        }
        return dir.delete();
    }
}

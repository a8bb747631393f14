package com.cytelix.piaoquanvideoplus.util;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import com.cytelix.piaoquanvideoplus.App;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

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

    public static String getEditCoverDir() {
        return dir("editCover");
    }

    public static String getCreateVideoMuxerOutputDir() {
        return dir("createMuxer");
    }

    /** Deletes every file of dir except keepPath. */
    public static void deleteOtherAllFiles(String dir, String keepPath) {
        File[] files = new File(dir).listFiles();
        if (files == null) return;
        for (File f : files) {
            if (f.isFile() && !f.getAbsolutePath().equals(keepPath)) f.delete();
        }
    }

    public static Bitmap rotateBitmap(Bitmap bitmap, int degree) {
        if (degree % 360 == 0) return bitmap;
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    public interface SaveListener {
        void onSave(String path);
    }

    /** Writes the bitmap as a JPEG to file; the listener gets its path, or null when it could not be written. */
    public static void saveBitmap(Bitmap bitmap, File file, SaveListener listener) {
        String path = null;
        try (FileOutputStream out = new FileOutputStream(file)) {
            if (bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)) path = file.getAbsolutePath();
        } catch (IOException e) {
            android.util.Log.e("FileUtils", "saveBitmap: " + e);
        }
        if (listener != null) listener.onSave(path);
    }

    /** Where online materials of the video editor are downloaded to. */
    public static String getMaterialDownloadDir() {
        return dir("material");
    }

    /** The file's size in bytes (0 if it doesn't exist). */
    public static long getFileSize(String path) {
        return path == null ? 0 : new File(path).length();
    }

    /** Renames the file to newName in its folder. */
    public static boolean rename(String oldPath, String newName) {
        File file = new File(oldPath);
        return file.renameTo(new File(file.getParentFile(), newName));
    }

    /** Where videos a decoder can't open are re-encoded to. */
    public static String getFixVideo() {
        return dir("fixVideo");
    }

    public static String getCreateVideoMp3OutputDir() {
        return dir("createMp3");
    }

    /** The synthesised sentence voices of the parts being made (inside the creation temp folder). */
    public static String getTempSpeechDir() {
        return dir("createTemp" + File.separator + "speech");
    }

    /** Where draft materials are downloaded to. */
    public static String getOssDownloadDir() {
        return dir("ossDownload");
    }

    /** Deletes what is at path and creates an empty file there (with its folders); false when it can't. */
    public static boolean deleteOldFileAndCreateFile(String path) {
        File file = new File(path);
        try {
            if (file.exists()) file.delete();
            if (file.getParentFile() != null) file.getParentFile().mkdirs();
            return file.createNewFile();
        } catch (IOException e) {
            return false;
        }
    }

    /** Writes the bitmap as a PNG to file; its path, or null when it could not be written. */
    public static String saveBitmap(Bitmap bitmap, File file) {
        try (FileOutputStream out = new FileOutputStream(file)) {
            return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out) ? file.getAbsolutePath() : null;
        } catch (IOException e) {
            return null;
        }
    }
}

package com.cytelix.piaoquanvideoplus.util;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * The device id (mid) sent with every request: kept in memory, in the preferences, and once
 * storage may be written, in a file outside the app's private data so that it outlives a reinstall.
 */
public class MidUtils {
    private static final String KEY_MID = "KEY_UNIQUE_MID";
    private static final String FILE_NAME = ".piaoquan_mid";
    private static String sMid;

    public static synchronized String getUniqueID(Context context) {
        if (!TextUtils.isEmpty(sMid)) return sMid;
        String mid = PrefUtils.getString(context, KEY_MID, "");
        if (TextUtils.isEmpty(mid)) mid = readFile(context);
        if (TextUtils.isEmpty(mid)) mid = UUID.randomUUID().toString().replace("-", "");
        PrefUtils.putString(context, KEY_MID, mid);
        sMid = mid;
        return mid;
    }

    public static void saveUniqueFileIfNecessary(Context context) {
        File file = midFile(context);
        if (file == null || file.exists()) return;
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(getUniqueID(context).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Forgets the id held in memory (a changed account reads it again). */
    public static synchronized void clearMemoryMid() {
        sMid = null;
    }

    private static File midFile(Context context) {
        File dir = context.getExternalFilesDir(null);
        return dir == null ? null : new File(dir.getParentFile(), FILE_NAME);
    }

    private static String readFile(Context context) {
        File file = midFile(context);
        if (file == null || !file.exists()) return "";
        try (FileInputStream in = new FileInputStream(file)) {
            byte[] bytes = new byte[(int) file.length()];
            int n = in.read(bytes);
            return new String(bytes, 0, Math.max(n, 0), StandardCharsets.UTF_8).trim();
        } catch (Exception e) {
            return "";
        }
    }
}

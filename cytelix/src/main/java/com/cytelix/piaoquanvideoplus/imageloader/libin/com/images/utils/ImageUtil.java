package com.cytelix.piaoquanvideoplus.imageloader.libin.com.images.utils;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

/** Bitmap helpers of the share: scaling and encoding. */
public class ImageUtil {
    /** The bitmap scaled down (keeping its sides' ratio) until its PNG takes at most maxKb KB, or null. */
    public static Bitmap getZoomImage(Bitmap bitmap, double maxKb) {
        if (bitmap == null) return null;
        Bitmap result = bitmap;
        double kb = bitmapToByteArray(result, false).length / 1024.0;
        while (kb > maxKb && (result.getWidth() > 1 || result.getHeight() > 1)) {
            double scale = Math.sqrt(maxKb / kb);
            Bitmap scaled = Bitmap.createScaledBitmap(result, Math.max(1, (int) (result.getWidth() * scale)), Math.max(1, (int) (result.getHeight() * scale)), true);
            if (result != bitmap && scaled != result) result.recycle();
            result = scaled;
            kb = bitmapToByteArray(result, false).length / 1024.0;
        }
        return result;
    }

    /** The bitmap as PNG bytes; needRecycle recycles it afterwards. */
    public static byte[] bitmapToByteArray(Bitmap bitmap, boolean needRecycle) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
        if (needRecycle) bitmap.recycle();
        return output.toByteArray();
    }
}

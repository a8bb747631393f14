package com.cytelix.piaoquanvideoplus.imageloader.libin.com.images.utils;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

/** Bitmap helpers of the share: scaling and encoding. */
public class ImageUtil {
    /** The bitmap scaled down (keeping its sides' ratio) until its PNG takes at most maxKb KB, or null. */
    public static Bitmap getZoomImage(Bitmap bitmap, double maxKb) {
        if (bitmap == null) return null;
        double kb = bitmapToByteArray(bitmap, false).length / 1024.0;
        if (kb <= maxKb) return bitmap;
        double scale = Math.sqrt(maxKb / kb);
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, (int) (bitmap.getWidth() * scale)), Math.max(1, (int) (bitmap.getHeight() * scale)), true);
    }

    /** The bitmap as PNG bytes; needRecycle recycles it afterwards. */
    public static byte[] bitmapToByteArray(Bitmap bitmap, boolean needRecycle) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
        if (needRecycle) bitmap.recycle();
        return output.toByteArray();
    }
}

// Stand-in for the libin image loader's ImageUtil: scales a bitmap down until its JPEG (quality 100) fits a size in kB.
package imageloader.libin.com.images.utils;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public class ImageUtil {

    /** The bitmap itself when its JPEG is at most maxKb, else a copy scaled by the square root of the size ratio. */
    public static Bitmap getZoomImage(Bitmap bitmap, double maxKb) {
        if (bitmap == null) {
            return null;
        }
        Bitmap result = bitmap;
        for (int i = 0; i < 10; i++) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            result.compress(Bitmap.CompressFormat.JPEG, 100, out);
            double kb = out.size() / 1024.0;
            if (kb <= maxKb || result.getWidth() <= 1 || result.getHeight() <= 1) {
                return result;
            }
            double scale = Math.sqrt(maxKb / kb);
            int width = Math.max(1, (int) (result.getWidth() * scale));
            int height = Math.max(1, (int) (result.getHeight() * scale));
            result = Bitmap.createScaledBitmap(result, width, height, true);
        }
        return result;
    }
}

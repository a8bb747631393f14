// Stand-in for the imageloader library's ImageLoader: displayImage hands the url to Glide 3 for the ImageView;
// the getRetry() loader tries a failed load again (up to three times).
package imageloader;

import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

public class ImageLoader {

    private static final ImageLoader instance = new ImageLoader(0);
    private static final ImageLoader retry = new ImageLoader(3);

    private final int retries;

    private ImageLoader(int retries) {
        this.retries = retries;
    }

    public static ImageLoader getInstance() {
        return instance;
    }

    public static ImageLoader getRetry() {
        return retry;
    }

    public void displayImage(String url, ImageView imageView) {
        load(url, imageView, retries);
    }

    private static void load(final String url, final ImageView imageView, final int retriesLeft) {
        Glide.with(imageView.getContext()).load(url)
                .listener(new RequestListener<String, GlideDrawable>() {
                    @Override
                    public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                        if (retriesLeft > 0) {
                            imageView.post(new Runnable() {
                                @Override
                                public void run() {
                                    load(url, imageView, retriesLeft - 1);
                                }
                            });
                            return true;
                        }
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        return false;
                    }
                })
                .into(imageView);
    }
}

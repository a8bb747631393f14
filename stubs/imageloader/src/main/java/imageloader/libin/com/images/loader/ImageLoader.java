// Stand-in for the libin image loader's ImageLoader: with(context) starts a request (url, placeholder, circle crop)
// that into(view) hands to Glide 3; a view that is not an ImageView gets the picture as its background.
package imageloader.libin.com.images.loader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.BitmapRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import imageloader.libin.com.images.utils.CircleTransform;

public class ImageLoader {

    public static ConfigBuilder with(Context context) {
        return new ConfigBuilder(context);
    }

    public static class ConfigBuilder {
        private final Context context;
        private String url;
        private int placeHolderResId;
        private boolean circle;

        ConfigBuilder(Context context) {
            this.context = context;
        }

        public ConfigBuilder url(String url) {
            this.url = url;
            return this;
        }

        public ConfigBuilder placeHolder(int placeHolderResId) {
            this.placeHolderResId = placeHolderResId;
            return this;
        }

        public ConfigBuilder asCircle() {
            this.circle = true;
            return this;
        }

        public void into(final View view) {
            BitmapRequestBuilder<String, Bitmap> request = Glide.with(context).load(url).asBitmap();
            if (placeHolderResId != 0) {
                request = request.placeholder(placeHolderResId).error(placeHolderResId);
            }
            if (circle) {
                request = request.transform(new CircleTransform(context));
            }
            if (view instanceof ImageView) {
                request.into((ImageView) view);
            } else {
                if (placeHolderResId != 0) view.setBackgroundResource(placeHolderResId);
                request.into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                        view.setBackground(new BitmapDrawable(view.getResources(), resource));
                    }
                });
            }
        }
    }
}

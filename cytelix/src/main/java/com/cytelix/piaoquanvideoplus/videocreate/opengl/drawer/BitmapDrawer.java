/*
 * Draws one fixed bitmap, uploaded on the first draw after a texture is set. Release only drops
 * the reference and does not recycle it.
 */
package com.cytelix.piaoquanvideoplus.videocreate.opengl.drawer;

import android.graphics.Bitmap;

/** Draws one image. */
public class BitmapDrawer extends BaseDrawer {
    private Bitmap mBitmap;

    public BitmapDrawer(Bitmap bitmap) {
        super(BITMAP_COORDINATE);
        mBitmap = bitmap;
    }

    @Override
    protected Bitmap currentBitmap() {
        return mBitmap;
    }

    @Override
    public void release() {
        super.release();
        mBitmap = null;
    }
}

package com.cytelix.piaoquanvideoplus.videocreate.opengl.drawer;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

/** Draws one image. */
public class BitmapDrawer extends BaseDrawer {
    private Bitmap mBitmap;
    private boolean mUploaded;

    public BitmapDrawer(Bitmap bitmap) {
        super(BITMAP_COORDINATE);
        mBitmap = bitmap;
    }

    @Override
    protected int getTextureTarget() {
        return GLES20.GL_TEXTURE_2D;
    }

    @Override
    protected String getFragmentShader() {
        return FRAGMENT_SHADER_2D;
    }

    @Override
    protected boolean updateTexture() {
        if (mBitmap == null || mBitmap.isRecycled()) return false;
        if (!mUploaded) {
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, mBitmap, 0);
            mUploaded = true;
        }
        return true;
    }

    @Override
    public void setTextureID(int textureId) {
        super.setTextureID(textureId);
        mUploaded = false;
    }

    @Override
    public void release() {
        super.release();
        mBitmap = null;
    }
}

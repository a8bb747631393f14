/*
 * Samples an external OES texture through a SurfaceTexture built on the texture id. Each draw
 * calls updateTexImage to latch the newest decoded frame into that texture. Its texture
 * coordinates are the reverse of the bitmap ones.
 */
package com.cytelix.piaoquanvideoplus.videocreate.opengl.drawer;

import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;

import com.cytelix.piaoquanvideoplus.videocreate.util.DrawUtils;

/** Draws the frames a decoder renders into its SurfaceTexture. */
public class VideoDrawer extends BaseDrawer {
    /**
     * External textures need this extension and the samplerExternalOES type; a plain sampler2D
     * cannot read them.
     */
    private static final String FRAGMENT_SHADER_OES = "#extension GL_OES_EGL_image_external : require\n"
            + "precision mediump float;\n"
            + "uniform samplerExternalOES uTexture;\n"
            + "varying vec2 vCoordinate;\n"
            + "void main() {\n"
            + "  gl_FragColor = texture2D(uTexture, vCoordinate);\n"
            + "}";
    /** Frames of a SurfaceTexture have their first row at the bottom. */
    private static final float[] VIDEO_COORDINATE = {0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f};

    private SurfaceTexture mSurfaceTexture;

    public VideoDrawer() {
        super(VIDEO_COORDINATE);
    }

    @Override
    protected int getTextureTarget() {
        return GLES11Ext.GL_TEXTURE_EXTERNAL_OES;
    }

    @Override
    protected String getFragmentShader() {
        return FRAGMENT_SHADER_OES;
    }

    @Override
    protected boolean updateTexture() {
        if (mSurfaceTexture == null) return false;
        // Needs the GL context current on this thread; the draw uses the most recent frame queued
        // by the decoder.
        mSurfaceTexture.updateTexImage();
        return true;
    }

    /** The decoder's output surface is made on this texture. */
    @Override
    public void setTextureID(int textureId) {
        super.setTextureID(textureId);
        // A surface texture built on an earlier texture is released first, so only one is ever
        // held.
        if (mSurfaceTexture != null) mSurfaceTexture.release();
        mSurfaceTexture = new SurfaceTexture(textureId);
    }

    public SurfaceTexture getSurfaceTexture() {
        return mSurfaceTexture;
    }

    /** Switches between fitting inside and covering the world. */
    public void changeScaleType() {
        setScaleType(mScaleType == DrawUtils.ScaleType.CENTER_INSIDE
                ? DrawUtils.ScaleType.CENTER_CROP : DrawUtils.ScaleType.CENTER_INSIDE);
    }

    @Override
    public void release() {
        // The GL texture is deleted first, then the surface texture that was built on it is
        // released.
        super.release();
        if (mSurfaceTexture != null) {
            mSurfaceTexture.release();
            mSurfaceTexture = null;
        }
    }
}

/*
 * Draws one textured quad with a single shader program that is built lazily on the first draw and
 * reused until release. Each draw binds the texture, lets the subclass fill it through
 * updateTexture, rebuilds the matrix from the world size, picture size, scale type and rotation,
 * then draws two triangles. The setters only store values; they take effect at the next draw. A
 * texture id of -1 and a program of -1 both mean "none", and release returns the drawer to that
 * state so a later setTextureID and draw can start over.
 */
package com.cytelix.piaoquanvideoplus.videocreate.opengl.drawer;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.opengl.Matrix;

import com.cytelix.piaoquanvideoplus.videocreate.opengl.OpenGLTools;
import com.cytelix.piaoquanvideoplus.videocreate.util.DrawUtils;
import com.cytelix.piaoquanvideoplus.videocreate.util.Rotation;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * A textured quad fitted into the world by scale type and rotation. Subclasses say which texture target
 * and fragment shader they sample, and fill the texture before each draw.
 */
public abstract class BaseDrawer implements IDrawer {
    /**
     * Positions are transformed by uMatrix; texture coordinates pass through unchanged to the
     * fragment shader.
     */
    private static final String VERTEX_SHADER = "attribute vec4 aPosition;\n"
            + "attribute vec2 aCoordinate;\n"
            + "uniform mat4 uMatrix;\n"
            + "varying vec2 vCoordinate;\n"
            + "void main() {\n"
            + "  gl_Position = uMatrix * aPosition;\n"
            + "  vCoordinate = aCoordinate;\n"
            + "}";
    static final String FRAGMENT_SHADER_2D = "precision mediump float;\n"
            + "uniform sampler2D uTexture;\n"
            + "varying vec2 vCoordinate;\n"
            + "void main() {\n"
            + "  gl_FragColor = texture2D(uTexture, vCoordinate);\n"
            + "}";

    /**
     * A full-surface quad in triangle-strip order: bottom-left, bottom-right, top-left, top-right.
     * Each pair lines up with the same pair in the coordinate array.
     */
    private static final float[] VERTEX = {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f};
    /** Bitmaps have their first row at the top. */
    static final float[] BITMAP_COORDINATE = {0f, 1f, 1f, 1f, 0f, 0f, 1f, 0f};

    protected int mWorldWidth;
    protected int mWorldHeight;
    protected int mViewWidth;
    protected int mViewHeight;
    /**
     * -1 means no texture yet; draw does nothing until setTextureID gives one.
     */
    protected int mTextureId = -1;
    protected DrawUtils.ScaleType mScaleType = DrawUtils.ScaleType.CENTER_INSIDE;
    protected Rotation mRotation = Rotation.NORMAL;
    protected final float[] mMatrix = new float[16];

    /**
     * Created on the first draw, so that the GL context is current on the calling thread.
     */
    private int mProgram = -1;
    private final FloatBuffer mVertexBuffer = floatBuffer(VERTEX);
    private final FloatBuffer mCoordinateBuffer;

    protected BaseDrawer(float[] textureCoordinate) {
        mCoordinateBuffer = floatBuffer(textureCoordinate);
        Matrix.setIdentityM(mMatrix, 0);
    }

    /**
     * A direct buffer in native byte order, 4 bytes per float, rewound to position 0 so that
     * glVertexAttribPointer reads from the first value.
     */
    private static FloatBuffer floatBuffer(float[] values) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }

    /**
     * The bitmap last uploaded into the current texture, compared by identity so that the same
     * bitmap is uploaded only once. It is cleared when the texture changes or on release, so the
     * next draw uploads again.
     */
    private Bitmap mUploadedBitmap;

    /** GL_TEXTURE_2D, or GL_TEXTURE_EXTERNAL_OES for video frames. */
    protected int getTextureTarget() {
        return GLES20.GL_TEXTURE_2D;
    }

    protected String getFragmentShader() {
        return FRAGMENT_SHADER_2D;
    }

    /** The picture of a 2D texture; null while there is none. */
    protected Bitmap currentBitmap() {
        return null;
    }

    /** Fills the bound texture with the current picture (uploaded once per bitmap); false when there is nothing to draw yet. */
    protected boolean updateTexture() {
        Bitmap bitmap = currentBitmap();
        if (bitmap == null || bitmap.isRecycled()) return false;
        if (bitmap != mUploadedBitmap) {
            // This fills whatever texture draw has just bound to GL_TEXTURE_2D, so it must run
            // after that bind.
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
            mUploadedBitmap = bitmap;
        }
        return true;
    }

    @Override
    public void draw() {
        if (mTextureId == -1) return;
        if (mProgram == -1) {
            mProgram = OpenGLTools.createProgram(VERTEX_SHADER, getFragmentShader());
        }
        GLES20.glUseProgram(mProgram);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(getTextureTarget(), mTextureId);
        // The parameters belong to the bound texture, so they are set again after every bind.
        OpenGLTools.setTextureParameters(getTextureTarget());
        // Nothing is drawn until the subclass has content, such as a GIF whose first frame is not
        // decoded yet.
        if (!updateTexture()) return;
        computeMatrix();
        int position = GLES20.glGetAttribLocation(mProgram, "aPosition");
        int coordinate = GLES20.glGetAttribLocation(mProgram, "aCoordinate");
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(mProgram, "uMatrix"), 1, false, mMatrix, 0);
        // Sampler unit 0 matches the glActiveTexture(GL_TEXTURE0) call above.
        GLES20.glUniform1i(GLES20.glGetUniformLocation(mProgram, "uTexture"), 0);
        GLES20.glEnableVertexAttribArray(position);
        GLES20.glEnableVertexAttribArray(coordinate);
        // Two floats per vertex, tightly packed (stride 0).
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, mVertexBuffer);
        GLES20.glVertexAttribPointer(coordinate, 2, GLES20.GL_FLOAT, false, 0, mCoordinateBuffer);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(position);
        GLES20.glDisableVertexAttribArray(coordinate);
        GLES20.glBindTexture(getTextureTarget(), 0);
    }

    /** Scales the quad so the picture fits inside (or covers) the world with its own aspect, after its rotation. */
    protected void computeMatrix() {
        // Reset on every draw, so the scales never build up from one draw to the next.
        Matrix.setIdentityM(mMatrix, 0);
        // While any size is unset, the identity matrix stretches the picture over the whole
        // surface.
        if (mWorldWidth <= 0 || mWorldHeight <= 0 || mViewWidth <= 0 || mViewHeight <= 0) return;
        // A quarter turn swaps the picture's sides, so its aspect is inverted.
        boolean turned = mRotation == Rotation.ROTATION_90 || mRotation == Rotation.ROTATION_270;
        float viewRatio = turned ? (float) mViewHeight / mViewWidth : (float) mViewWidth / mViewHeight;
        float worldRatio = (float) mWorldWidth / mWorldHeight;
        float scaleX = 1f;
        float scaleY = 1f;
        // Example: world 1080x1920 (ratio 0.5625) and view 1920x1080 (ratio 1.778) with no
        // rotation, so wider is true. Fit inside gives scaleY = 0.5625 / 1.778 = 0.316, a band the
        // full width of the surface. CENTER_CROP gives scaleX = 3.16, which fills the height and
        // overflows the sides.
        boolean wider = viewRatio > worldRatio;
        if (mScaleType == DrawUtils.ScaleType.CENTER_CROP) {
            if (wider) scaleX = viewRatio / worldRatio; else scaleY = worldRatio / viewRatio;
        } else {
            if (wider) scaleY = worldRatio / viewRatio; else scaleX = viewRatio / worldRatio;
        }
        Matrix.scaleM(mMatrix, 0, scaleX, scaleY, 1f);
        // scaleM and then rotateM make the matrix S·R, so each vertex is rotated first and then
        // scaled into the world's aspect.
        Matrix.rotateM(mMatrix, 0, -mRotation.getDegrees(), 0f, 0f, 1f);
    }

    @Override
    public void release() {
        // Resetting to -1 makes draw return early until a new texture is set. The program is built
        // again lazily when that happens.
        if (mTextureId != -1) {
            GLES20.glDeleteTextures(1, new int[]{mTextureId}, 0);
            mTextureId = -1;
        }
        if (mProgram != -1) {
            GLES20.glDeleteProgram(mProgram);
            mProgram = -1;
        }
        mUploadedBitmap = null;
    }

    @Override
    public void setWorldSize(int worldWidth, int worldHeight) {
        mWorldWidth = worldWidth;
        mWorldHeight = worldHeight;
    }

    @Override
    public void setViewSize(int viewWidth, int viewHeight) {
        mViewWidth = viewWidth;
        mViewHeight = viewHeight;
    }

    @Override
    public void setTextureID(int textureId) {
        mTextureId = textureId;
        mUploadedBitmap = null;
    }

    @Override
    public void setScaleType(DrawUtils.ScaleType scaleType) {
        mScaleType = scaleType;
    }

    public DrawUtils.ScaleType getScaleType() {
        return mScaleType;
    }

    @Override
    public void setRotation(Rotation rotation) {
        mRotation = rotation;
    }

    public Rotation getRotation() {
        return mRotation;
    }

    @Override
    public int getMViewWidth() {
        return mViewWidth;
    }

    @Override
    public int getMViewHeight() {
        return mViewHeight;
    }
}

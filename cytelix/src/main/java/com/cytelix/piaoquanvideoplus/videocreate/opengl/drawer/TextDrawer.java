package com.cytelix.piaoquanvideoplus.videocreate.opengl.drawer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.opengl.Matrix;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.cytelix.piaoquanvideoplus.videocreate.util.DrawUtils;

/** Draws a subtitle: white text with a dark shadow across the world's width, in its middle or near its bottom. */
public class TextDrawer extends BaseDrawer {
    private final String mText;
    private final DrawUtils.TextGravity mGravity;
    private Bitmap mBitmap;

    public TextDrawer(String text, DrawUtils.TextGravity gravity) {
        super(BITMAP_COORDINATE);
        mText = text == null ? "" : text;
        mGravity = gravity;
    }

    public String getDrawText() {
        return mText;
    }

    /** Lays the text out for this width; the view size becomes the text's size. */
    @Override
    public void setWorldSize(int worldWidth, int worldHeight) {
        super.setWorldSize(worldWidth, worldHeight);
        if (worldWidth <= 0 || worldHeight <= 0) return;
        TextPaint paint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setTextSize(worldWidth / 16f);
        paint.setShadowLayer(4f, 0f, 0f, Color.BLACK);
        int padding = worldWidth / 20;
        StaticLayout layout = StaticLayout.Builder.obtain(mText, 0, mText.length(), paint, worldWidth - 2 * padding)
                .setAlignment(Layout.Alignment.ALIGN_CENTER).build();
        Bitmap bitmap = Bitmap.createBitmap(worldWidth, Math.max(1, layout.getHeight() + padding), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.translate(padding, padding / 2f);
        layout.draw(canvas);
        mBitmap = bitmap;
        setViewSize(bitmap.getWidth(), bitmap.getHeight());
    }

    @Override
    protected Bitmap currentBitmap() {
        return mBitmap;
    }

    /** The full width, the text's own height; centred, or its bottom a tenth above the world's bottom. */
    @Override
    protected void computeMatrix() {
        Matrix.setIdentityM(mMatrix, 0);
        if (mWorldHeight <= 0) return;
        float scaleY = (float) mViewHeight / mWorldHeight;
        float offsetY = mGravity == DrawUtils.TextGravity.BOTTOM ? -1f + 0.2f + scaleY : 0f;
        Matrix.translateM(mMatrix, 0, 0f, offsetY, 0f);
        Matrix.scaleM(mMatrix, 0, 1f, scaleY, 1f);
    }

    @Override
    public void release() {
        super.release();
        if (mBitmap != null) mBitmap.recycle();
        mBitmap = null;
    }
}

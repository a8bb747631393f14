package com.cytelix.piaoquanvideoplus.videocreate.opengl.drawer;

import com.cytelix.piaoquanvideoplus.videocreate.util.DrawUtils;
import com.cytelix.piaoquanvideoplus.videocreate.util.Rotation;

/** Draws one picture (image, GIF frame, video frame or subtitle) into the current GL surface. */
public interface IDrawer {
    /** Draws into the bound surface; runs on the GL thread. */
    void draw();

    /** Frees the textures and the program. */
    void release();

    /** Size of the surface drawn into. */
    void setWorldSize(int worldWidth, int worldHeight);

    /** Size of the picture itself. */
    void setViewSize(int viewWidth, int viewHeight);

    void setTextureID(int textureId);

    void setScaleType(DrawUtils.ScaleType scaleType);

    void setRotation(Rotation rotation);

    int getMViewWidth();

    int getMViewHeight();

    /** Told once the drawer has something to draw. */
    interface OnDrawerListener {
        void onReady();
    }
}

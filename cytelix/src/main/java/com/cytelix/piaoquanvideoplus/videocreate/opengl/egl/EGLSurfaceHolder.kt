/*
 * Order of use: init, then createEGLSurface with an encoder's or window's surface, then
 * makeCurrent on the drawing thread. For each frame: draw, setTimestamp, then swapBuffers. release
 * tears down all four handles and resets them, so init can be called again.
 */
package com.cytelix.piaoquanvideoplus.videocreate.opengl.egl

import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLContext
import android.opengl.EGLDisplay
import android.opengl.EGLExt
import android.opengl.EGLSurface
import android.util.Log

/** An EGL display, context and window surface for drawing off a GLSurfaceView (e.g. into an encoder's input surface). */
class EGLSurfaceHolder {
    private val TAG = "EGLSurfaceHolder"
    private var mDisplay: EGLDisplay = EGL14.EGL_NO_DISPLAY
    private var mContext: EGLContext = EGL14.EGL_NO_CONTEXT
    private var mConfig: EGLConfig? = null
    private var mSurface: EGLSurface = EGL14.EGL_NO_SURFACE

    /** flags: extra surface type bits such as EGLExt.EGL_RECORDABLE_ANDROID. */
    fun init(shareContext: EGLContext?, flags: Int) {
        mDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
        val version = IntArray(2)
        // The version array receives the major number at index 0 and the minor number at index 1.
        if (!EGL14.eglInitialize(mDisplay, version, 0, version, 1)) Log.e(TAG, "eglInitialize failed")
        val attributes = mutableListOf(EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8, EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT)
        // Only the recordable flag is recognised; it asks for a config whose surfaces can feed a
        // MediaCodec input surface.
        if (flags == EGLExt.EGL_RECORDABLE_ANDROID) attributes.addAll(listOf(EGLExt.EGL_RECORDABLE_ANDROID, 1))
        attributes.add(EGL14.EGL_NONE)
        val configs = arrayOfNulls<EGLConfig>(1)
        val count = IntArray(1)
        // Asks for a single config and keeps the first match.
        EGL14.eglChooseConfig(mDisplay, attributes.toIntArray(), 0, configs, 0, 1, count, 0)
        mConfig = configs[0]
        // A share context lets textures made in another context, for example a preview's, be drawn
        // here; the new context is OpenGL ES 2.
        mContext = EGL14.eglCreateContext(mDisplay, mConfig, shareContext ?: EGL14.EGL_NO_CONTEXT,
                intArrayOf(EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE), 0) ?: EGL14.EGL_NO_CONTEXT
    }

    fun createEGLSurface(surface: Any?) {
        // Any earlier surface is destroyed first, so the holder owns at most one window surface.
        if (mSurface != EGL14.EGL_NO_SURFACE) EGL14.eglDestroySurface(mDisplay, mSurface)
        mSurface = EGL14.eglCreateWindowSurface(mDisplay, mConfig, surface, intArrayOf(EGL14.EGL_NONE), 0)
                ?: EGL14.EGL_NO_SURFACE
    }

    fun makeCurrent() {
        // Binds the context and surface to the calling thread; GL calls on that thread draw into
        // this surface afterwards.
        EGL14.eglMakeCurrent(mDisplay, mSurface, mSurface, mContext)
    }

    /** Presentation time of the next swapped frame, in µs. */
    fun setTimestamp(timeUs: Long) {
        // EGL takes nanoseconds, so 33 333 µs becomes 33 333 000 ns.
        EGLExt.eglPresentationTimeANDROID(mDisplay, mSurface, timeUs * 1000)
    }

    fun swapBuffers() {
        EGL14.eglSwapBuffers(mDisplay, mSurface)
    }

    /** Destroys the surface and context and terminates the display. */
    fun release() {
        if (mDisplay != EGL14.EGL_NO_DISPLAY) {
            // Unbinds the context from this thread before its surface and context are destroyed.
            EGL14.eglMakeCurrent(mDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT)
            if (mSurface != EGL14.EGL_NO_SURFACE) EGL14.eglDestroySurface(mDisplay, mSurface)
            if (mContext != EGL14.EGL_NO_CONTEXT) EGL14.eglDestroyContext(mDisplay, mContext)
            EGL14.eglReleaseThread()
            EGL14.eglTerminate(mDisplay)
        }
        // Reset even when nothing was initialised, so a repeated release does nothing.
        mSurface = EGL14.EGL_NO_SURFACE
        mContext = EGL14.EGL_NO_CONTEXT
        mDisplay = EGL14.EGL_NO_DISPLAY
        mConfig = null
    }

}

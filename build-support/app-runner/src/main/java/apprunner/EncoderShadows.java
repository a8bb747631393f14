package apprunner;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEGL14;

import java.nio.ByteBuffer;

/**
 * The device's part of the export (for the start and the tests): the frames drawn into the encoder's surface end at the last presentation
 * time given to EGL, and the muxer then holds a real H.264 video of that length (black: the picture is not real).
 */
public class EncoderShadows {
    static volatile long lastFrameNs = -1;

    @Implements(EGLExt.class)
    public static class Presentation {
        @Implementation
        protected static boolean eglPresentationTimeANDROID(EGLDisplay display, EGLSurface surface, long nsecs) {
            lastFrameNs = Math.max(lastFrameNs, nsecs);
            return true;
        }
    }

    /** EGL's "no display/context/surface" handles (0), which the device's EGL14 sets when it loads. */
    @Implements(EGL14.class)
    public static class Egl extends ShadowEGL14 {
        @Implementation
        protected static void __staticInitializer__() throws Exception {
            EGL14.EGL_NO_DISPLAY = handle(EGLDisplay.class);
            EGL14.EGL_NO_CONTEXT = handle(EGLContext.class);
            EGL14.EGL_NO_SURFACE = handle(EGLSurface.class);
        }

        private static <T> T handle(Class<T> type) throws Exception {
            java.lang.reflect.Constructor<T> c = type.getDeclaredConstructor(long.class);
            c.setAccessible(true);
            return c.newInstance(0L);
        }
    }

    @Implements(MediaMuxer.class)
    public static class Muxer {
        private String path;

        @Implementation
        protected void __constructor__(String path, int format) {
            this.path = path;
            lastFrameNs = -1;
        }

        @Implementation
        protected int addTrack(MediaFormat format) {
            return 0;
        }

        @Implementation
        protected void start() {
        }

        @Implementation
        protected void writeSampleData(int trackIndex, ByteBuffer byteBuf, MediaCodec.BufferInfo bufferInfo) {
        }

        /** Writes the video (25 fps, up to the last frame's end) when frames were drawn. */
        @Implementation
        protected void stop() throws Exception {
            if (lastFrameNs < 0) throw new IllegalStateException("Can't stop due to wrong state.");
            String seconds = String.valueOf((lastFrameNs + 40_000_000L) / 1e9);
            Process p = new ProcessBuilder("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "color=size=320x320:rate=25:color=black",
                    "-t", seconds, "-c:v", "libx264", "-pix_fmt", "yuv420p", "-f", "mp4", path).redirectErrorStream(true).start();
            while (p.getInputStream().read() != -1) {
            }
            if (p.waitFor() != 0) throw new IllegalStateException("no video written");
        }

        @Implementation
        protected void release() {
        }
    }
}

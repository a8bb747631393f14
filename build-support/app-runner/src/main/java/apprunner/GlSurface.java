package apprunner;

import android.opengl.GLSurfaceView;
import android.view.ViewTreeObserver;
import java.lang.reflect.Proxy;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowGLSurfaceView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * The device's GLSurfaceView: once the view is laid out, its renderer hears on a GL thread that its surface exists and
 * its size, as a device's GL thread tells it; there is no real surface, so nothing it draws is shown.
 */
@Implements(GLSurfaceView.class)
public class GlSurface extends ShadowGLSurfaceView {
    @RealObject private GLSurfaceView view;

    @Implementation
    protected void setRenderer(GLSurfaceView.Renderer renderer) {
        reflector(Real.class, view).setRenderer(renderer);
        ViewTreeObserver.OnGlobalLayoutListener surface = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (view.getWidth() == 0 || view.getHeight() == 0) return;
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                int w = view.getWidth(), h = view.getHeight();
                GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[]{GL10.class}, (p, m, a) -> null);
                new Thread(() -> {
                    renderer.onSurfaceCreated(gl, new EGLConfig() { });
                    renderer.onSurfaceChanged(gl, w, h);
                }, "GLThread").start();
            }
        };
        view.getViewTreeObserver().addOnGlobalLayoutListener(surface);
    }

    @ForType(GLSurfaceView.class)
    interface Real {
        @Direct
        void setRenderer(GLSurfaceView.Renderer renderer);
    }
}

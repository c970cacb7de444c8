package device;

import android.graphics.PixelFormat;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import java.lang.ref.WeakReference;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowGLES20;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stands in for the device's GL: the render thread of a GLSurfaceView and the GPU driver's
 * answers. EGL cannot load in the JVM, so no GL pixels are drawn; the renderer's callbacks run as
 * on a device. Joined through src/test/resources/robolectric.properties (shadows).
 */
public final class GlDevice {
    private GlDevice() {
    }

    /**
     * The view's render thread (GLSurfaceView's GLThread) without EGL. It keeps the platform
     * thread's state, which the view's surface, size, queueEvent, requestRender, pause and exit
     * calls set, and does with it what the device's thread does: once the view has its surface and
     * size it calls the renderer's onSurfaceCreated and onSurfaceChanged, then frame by frame runs
     * the queued events and onDrawFrame (about 60 frames a second when continuous, else on
     * request). A view in a window gets its surface, as from the window system, once it is
     * attached and laid out; the wallpaper's view gets it from its engine.
     */
    @Implements(className = "android.opengl.GLSurfaceView$GLThread", isInAndroidSdk = false)
    public static class RenderThread {
        @RealObject
        private Thread thread;
        private boolean created;
        private boolean surfaceAsked;

        @Implementation
        @SuppressWarnings("unchecked")
        protected void guardedRun() throws InterruptedException {
            Object lock = ReflectionHelpers.getStaticField(GLSurfaceView.class, "sGLThreadManager");
            GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class}, (p, m, a) -> null);
            EGLConfig config = new EGLConfig() {
            };
            while (true) {
                Runnable event = null;
                boolean sizeChanged = false;
                int width = 0;
                int height = 0;
                GLSurfaceView view = ((WeakReference<GLSurfaceView>) get("mGLSurfaceViewWeakRef")).get();
                synchronized (lock) {
                    while (true) {
                        if (this.<Boolean>get("mShouldExit") || view == null) return;
                        ArrayList<Runnable> queue = get("mEventQueue");
                        if (!queue.isEmpty()) {
                            event = queue.remove(0);
                            break;
                        }
                        boolean paused = get("mRequestPaused");
                        boolean hasSurface = get("mHasSurface");
                        if (paused != this.<Boolean>get("mPaused") || hasSurface == this.<Boolean>get("mWaitingForSurface")) {
                            set("mPaused", paused);
                            set("mWaitingForSurface", !hasSurface);
                            set("mFinishedCreatingEglSurface", hasSurface);
                            lock.notifyAll();
                        }
                        if (!hasSurface) askForSurface(view);
                        width = get("mWidth");
                        height = get("mHeight");
                        boolean continuous = this.<Integer>get("mRenderMode") == GLSurfaceView.RENDERMODE_CONTINUOUSLY;
                        if (!paused && hasSurface && width > 0 && height > 0 && (continuous || this.<Boolean>get("mRequestRender"))) {
                            set("mRequestRender", false);
                            sizeChanged = get("mSizeChanged");
                            set("mSizeChanged", false);
                            break;
                        }
                        lock.wait(16);
                    }
                }
                if (event != null) {
                    event.run();
                    continue;
                }
                GLSurfaceView.Renderer renderer = ReflectionHelpers.getField(view, "mRenderer");
                if (!created) {
                    created = true;
                    renderer.onSurfaceCreated(gl, config);
                }
                if (sizeChanged) renderer.onSurfaceChanged(gl, width, height);
                renderer.onDrawFrame(gl);
                synchronized (lock) {
                    set("mRenderComplete", true);
                    lock.notifyAll();
                    lock.wait(16);
                }
            }
        }

        private void askForSurface(GLSurfaceView view) {
            if (surfaceAsked || !view.isAttachedToWindow() || view.getWidth() <= 0 || view.getHeight() <= 0) return;
            surfaceAsked = true;
            view.post(() -> {
                view.surfaceCreated(view.getHolder());
                view.surfaceChanged(view.getHolder(), PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
            });
        }

        private <T> T get(String name) {
            return ReflectionHelpers.getField(thread, name);
        }

        private void set(String name, Object value) {
            ReflectionHelpers.setField(thread, name, value);
        }
    }

    /**
     * The GPU driver's answers to the renderer's queries: an OpenGL ES 2.0 device with no
     * extensions and 4096-pixel textures. Everything else is Robolectric's GLES20 shadow.
     */
    @Implements(GLES20.class)
    public static class Driver extends ShadowGLES20 {
        @Implementation
        protected static String glGetString(int name) {
            return name == GLES20.GL_VERSION ? "OpenGL ES 2.0" : "";
        }

        @Implementation
        protected static void glGetIntegerv(int name, int[] params, int offset) {
            if (name == GLES20.GL_MAX_TEXTURE_SIZE) params[offset] = 4096;
        }
    }
}

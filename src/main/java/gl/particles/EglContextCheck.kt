/*
 * Reports whether the calling thread currently has no EGL context bound.
 */
package gl.particles

import android.opengl.EGL14
import android.opengl.EGLContext

class EglContextCheck(private val native: EGLContext) {
    val isNoContext: Boolean
        get() = EGL14.eglGetCurrentContext() === EGL14.EGL_NO_CONTEXT
}

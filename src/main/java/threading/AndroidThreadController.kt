package threading

import android.opengl.GLSurfaceView
import rs.lib.thread.AbstractGLThreadController

/**
 * The thread controller of a [GLSurfaceView]'s render thread: work is queued on the view's GL
 * thread with [GLSurfaceView.queueEvent].
 */
class AndroidThreadController(private val view: GLSurfaceView) : AbstractGLThreadController() {
    override fun queue(runnable: Runnable) {
        view.queueEvent(runnable)
    }
}

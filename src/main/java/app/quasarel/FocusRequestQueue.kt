package app.quasarel

import rs.lib.mp.event.EventDispatcher2
import rs.lib.mp.thread.ThreadControllerRegistry

/**
 * Focus requests made before the window is ready: tasks queued by [enqueue] wait here, and [drain]
 * (called where the window becomes ready, on the GL thread) runs them in order on the main thread,
 * where they touch the views, then tells the listeners there that focus may be taken.
 */
class FocusRequestQueue {
    private val tasks = ArrayList<() -> Unit>()
    private val onRequest = EventDispatcher2()

    fun enqueue(task: () -> Unit) {
        tasks.add(task)
    }

    fun addListener(listener: () -> Unit) {
        onRequest.add(listener)
    }

    fun removeListener(listener: () -> Unit) {
        onRequest.unlisten(listener)
    }

    fun drain() {
        ThreadControllerRegistry.mainThreadController.post {
            // A task may enqueue another one, which then runs in this same pass.
            while (tasks.isNotEmpty()) {
                tasks.removeAt(0).invoke()
            }
            onRequest.fire()
        }
    }
}

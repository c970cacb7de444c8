/*
 * Gates an event dispatcher on an active flag and the lifecycle. Events dispatch when the owner
 * starts while active, or when the listener becomes active while already started. All listeners
 * are removed on stop.
 */
package yo.ui

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import rs.lib.mp.event.EventDispatcher2

class YoActivityCallbackListener(
    private val lifecycle: Lifecycle,
) : DefaultLifecycleObserver {

    val events = EventDispatcher2()

    private var started = false

    override fun onStart(owner: LifecycleOwner) {
        if (!started) {
            return
        }
        resumeEvents()
    }

    override fun onStop(owner: LifecycleOwner) {
        suspendEvents()
    }

    fun setActive(
        active: Boolean,
    ) {
        // True only on an inactive-to-active change, so repeated setActive(true) calls do not
        // dispatch again.
        val activityStarted = !started && active
        started = active
        if (activityStarted && lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
            resumeEvents()
        }
    }

    private fun suspendEvents() {
        events.removeAll()
    }

    private fun resumeEvents() {
        events.dispatch()
    }

    companion object
}

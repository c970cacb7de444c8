/*
 * Starts the held Task2 action when the script starts, then finishes the script. If a timer is
 * held, the script waits for that timer's event before it runs the action.
 */
package app.script

import rs.lib.mp.task.Task2
import app.time.Timer
import rs.lib.mp.event.ObjectEventListener

/**
 *
 * Script that runs an action and then finishes.
 */
class CallbackScript(private var action: Task2?): MotionTween() {
    private var timer: Timer? = null

    private val timerListener = object : ObjectEventListener<Timer> {
        override fun onEvent(value: Timer) {
            runAndFinish()
        }
    }

    private fun runAndFinish() {
        action?.start()
        // If the action's start cancelled this script, cancel() has already ended the run, and a
        // second finish() would only log an unexpected call.
        if (cancelled) return
        finish()
    }

    override fun onStart() {
        val u = timer
        if (u == null) {
            runAndFinish()
            return
        }
        u.reset()
        u.start()
    }
}

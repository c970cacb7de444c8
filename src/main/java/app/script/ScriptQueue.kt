/*
 * Runs queued scripts one after another. Each step removes the head entry, waits out its delay on
 * a Timer if the delay is non-zero, then starts the script with the queue's enabled state and
 * listens for its finish. A normal finish moves on to the next entry, and an empty queue finishes
 * the whole script. A child that ends cancelled cancels the queue.
 */
package app.script

import app.time.Timer
import rs.lib.mp.event.ObjectEventListener

class ScriptQueue : MotionTween() {

    private var current: MotionTween? = null
    private var timer: Timer? = null
    private val queue = ArrayList<ScriptEntry>()

    val queueSize: Int
        get() = queue.size

    fun enqueue(script: MotionTween?, delayMs: Long = 0) {
        val entry = ScriptEntry(script, delayMs)
        queue.add(entry)
    }

    private fun startCurrent() {
        val c = checkNotNull(current)
        c.enabled = enabled
        c.finishDispatcher.addListener(currentListener)
        c.start()
    }

    private fun startNext() {
        // Entries are removed as they run, so starting the queue again only covers what is left,
        // and an empty queue finishes at once.
        if (queue.size == 0) {
            finish()
            return
        }
        val entry = queue.removeAt(0)
        current = entry.script
        val delay = entry.delay
        if (delay == 0L) {
            startCurrent()
            return
        }
        var delayTimer = timer
        if (delayTimer == null) {
            // One timer is created lazily and reused, with its delay overwritten per entry, for
            // example 500 for an entry queued with delayMs 500.
            delayTimer = Timer(1000, 1)
            timer = delayTimer
        }
        delayTimer.dispatcher.addListener(timerListener)
        delayTimer.delay = delay
        delayTimer.reset()
        delayTimer.start()
    }

    private val currentListener = object : ObjectEventListener<MotionTween.FinishEvent> {
        override fun onEvent(value: MotionTween.FinishEvent) {
            // The listener is removed and current cleared before cancel(), so onCancel finds no
            // child to cancel again.
            if (value.script.cancelled) {
                val c = current
                c?.finishDispatcher?.removeListener(this)
                current = null
                cancel()
                return
            }
            if (!running) return
            startNext()
        }
    }

    private val timerListener = object : ObjectEventListener<Timer> {
        override fun onEvent(value: Timer) {
            // The listener is removed on each event so the next delayed entry adds it exactly
            // once.
            checkNotNull(timer).dispatcher.removeListener(this)
            startCurrent()
        }
    }

    override fun onCancel() {
        val c = current ?: return
        // The listener is detached before the child is cancelled, so the child's finish event does
        // not re-enter the queue.
        c.finishDispatcher.removeListener(currentListener)
        current = null
        c.cancel()
    }

    override fun onFinish() {
        val delayTimer = timer
        if (delayTimer != null) {
            delayTimer.stop()
            delayTimer.dispatcher.removeListener(timerListener)
            timer = null
        }
    }

    override fun onEnabledChanged(enabled: Boolean) {
        timer?.enabled = enabled
        current?.enabled = enabled
    }

    override fun onStart() {
        startNext()
    }

    private class ScriptEntry(var script: MotionTween?, var delay: Long)
}

/*
 * Task that finishes itself on the first tick of its timer, which is built with durationMillis,
 * and records the measured elapsed time in its label; finishing by any path stops the timer and
 * detaches the listener.
 */
package rs.lib.mp.task

import rs.lib.mp.event.ObjectEventListener
import app.time.Timer
import app.core.Clock

class DebugTimerTask(durationMillis: Long) : Task2() {
    val durationMillis: Long
    private var startTime: Long = 0
    private val timer = Timer(durationMillis, 1)

    private val timerListener = object : ObjectEventListener<Timer> {
        override fun onEvent(value: Timer) { onTimer(value) }
    }

    init {
        this.durationMillis = durationMillis
        timer.onTick.addListener(this.timerListener)
        this.progressable = true
    }

    override fun doFinish(e: TaskEvent) {
        timer.stop()
        timer.onTick.removeListener(this.timerListener)
    }

    override fun doStart() {
        startTime = Clock.currentTimeMillis()
        timer.start()
    }

    private fun onTimer(e: Timer) {
        // Elapsed time comes from Clock rather than from the timer: with durationMillis 500, a
        // start at 1000 and a tick at 1520 give the label debug, time=520/500.
        val time = Clock.currentTimeMillis() - startTime
        this.label = "debug, time=" + time + "/" + this.durationMillis
        this.done()
    }

    override fun toString(): String {
        return super.toString() + ", millis=" + this.durationMillis
    }
}

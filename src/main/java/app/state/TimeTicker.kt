/*
 * While running, fires tickSignal 500 ms after each minute boundary on the main-thread clock. Each
 * tick queues the next one. stop() removes the pending callback, and the running check drops a
 * tick that arrives after stop.
 */
package app.state

import app.log3.AppLog
import app.core.Clock
import app.time.TimeUtils
import rs.lib.mp.event.EventDispatcher2

/**
 * Fires [tickSignal] once a minute while running.
 */
class TimeTicker {
    @JvmField
    val tickSignal = EventDispatcher2()

    val isRunning: Boolean
        get() = running
    private var running = false

    private val tickAction: () -> Unit = tickAction@{
        val log = "TimeTicker"
        AppLog.log(log, "onTick")
        if (!running) {
            return@tickAction
        }
        tickSignal.fire()
        queueNextTick()
    }

    fun start() {
        val log = "TimeTicker"
        AppLog.log(log, "start")
        // Starting twice throws.
        check(!running)
        if (running) return
        running = true
        queueNextTick()
    }

    fun stop() {
        val log = "TimeTicker"
        AppLog.log(log, "stop")
        check(running)
        if (!running) return
        running = false
        Clock.mainThreadInstance().removeCallback(tickAction)
    }

    private fun queueNextTick() {
        val now = Clock.currentTimeMs()
        val log = "TimeTicker"

        // With now = 125300 and a truncated value of 120000, delay = 120000 + 60000 + 500 - 125300
        // = 55200 ms.
        val delay = TimeUtils.truncateToMinute(now) + 60000L + 500L - now
        AppLog.log(log, "queueNextTick: next after $delay ms")
        Clock.mainThreadInstance().postDelayed(tickAction, delay)
    }
}

package app.widget.clock

import android.content.Context
import app.time.TimeServices
import app.time.Timer
import rs.lib.mp.event.EventDispatcher2
import rs.lib.mp.event.ObjectEventListener
import v4.AppContext

class TickTimer {
    private val context: Context = AppContext.instance.get().context
    @JvmField
    var tickEvent: EventDispatcher2 = EventDispatcher2()
    private var intervalMs = 1000L
    private var timer: Timer? = null

    /**
     * The same lambda instance is needed so cancel removes exactly what start added to the ticker.
     */
    private val tickAction = { tickEvent.dispatch() }

    private val timerListener: ObjectEventListener<Any?> = object : ObjectEventListener<Any?> {
        override fun onEvent(e: Any?) {
            onTimer(e as Timer)
        }

        // The timer is stopped, the listeners dispatched, then restarted with the interval they
        // just set, so a reschedule done in a tick takes effect on the next run. A timer
        // cancelled or replaced during the tick is not restarted.
        private fun onTimer(value: Timer) {
            timer?.let {
                val t = this@TickTimer
                it.stop()
                t.tickEvent.dispatch()
                if (t.timer !== it) return
                it.setInterval(t.intervalMs)
                it.start()
            }
        }
    }

    fun cancel() {
        timer?.let {
            it.event.removeListener(timerListener)
            TimeServices.ticker().remove(tickAction)
            it.stop()
            timer = null
        }
    }

    fun updateInterval(value: Long) {
        intervalMs = value
        timer?.setInterval(value)
    }

    fun start() {
        // Repeated start calls are ignored while a timer exists; after cancel a new one can be
        // started.
        if (timer != null) return
        val newTimer = Timer(intervalMs)
        newTimer.event.addListener(timerListener)
        val ticker = TimeServices.ticker()
        ticker.add(tickAction)
        newTimer.start()
        timer = newTimer
    }
}

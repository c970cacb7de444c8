package app.time

import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.time.Moment

/**
 * Generates an event when local moment day changes
 */
class MidnightWatcher(private val moment: Moment) {
    /**
     * Dispatched with no payload each time the local day number changes.
     */
    @JvmField
    var dayChangeEvent = EventDispatcher()
    private val timer = Timer(1000L)
    private var lastDay: Long = 0
    private val momentListener = object : ObjectEventListener<Moment> {
        override fun onEvent(value: Moment) {
            refresh()
        }
    }
    private val timerListener = object : ObjectEventListener<Timer> {
        override fun onEvent(value: Timer) {
            refresh()
        }
    }

    init {
        moment.onChange.addListener(momentListener)
        timer.onTick.addListener(timerListener)
        // The first refresh also fires dayChangeEvent, because lastDay starts at 0.
        refresh()
    }

    private fun millisToNextDay(moment: Long): Long {
        val day = TimeUtils.startOfDay(moment)
        // Aims one second past midnight so the tick lands inside the new day; at 23:59:00 the
        // delay is 61000 ms.
        return day + 86400000L + 1000 - moment
    }

    private fun rescheduleTimer(moment: Long) {
        timer.stop()
        // A non-live moment changes only through onChange, so no timer is needed.
        if (!this.moment.isLive()) {
            return
        }
        val delay = millisToNextDay(moment)
        timer.setDelay(delay)
        timer.start()
    }

    private fun refresh() {
        val momentTime = moment.localTime
        // Rescheduling runs on every refresh, even when the day is unchanged.
        rescheduleTimer(momentTime)
        val momentDay = TimeUtils.dayOf(momentTime)
        if (lastDay == momentDay) {
            return
        }
        lastDay = momentDay
        dayChangeEvent.dispatch(null)
    }

    fun stop() {
        moment.onChange.removeListener(momentListener)
        timer.onTick.removeListener(timerListener)
        timer.stop()
    }
}

/*
 * Runs delayed sound events in due-time order from a single timer, using a clock that skips paused
 * time. addEvent stamps each event with a due time on the queue clock (current time minus
 * baseTime) and inserts it in sorted position. updateTimerState starts the timer only while the
 * queue is running and not empty, and scheduleNext arms it for the head event. Each tick removes
 * and runs the head, then re-arms for the next one.
 */
package app.time

import app.core.Clock
import app.core.Log2

class SoundEventQueue {
    private var timer = Timer(1000L)
    /**
     * Subtracted from the current time to give queue time; setRunning(true) grows it by each
     * paused span.
     */
    private var baseTime: Long = 0
    private var running = false
    /**
     * Set at construction, so the first setRunning(true) also shifts baseTime by the time since
     * the queue was created.
     */
    private var pausedAt: Long = -1
    private var events = ArrayList<DelayedSoundEvent>()

    init {
        pausedAt = Clock.currentTimeMs()
    }

    private fun tick(timer: Any?) {
        val event = events.removeAt(0)
        // Events run by the timer get false; events run from removeEvent or cancelAll get true.
        event.run(false)
        scheduleNext()
    }

    private fun scheduleNext() {
        if (!timer.isRunning()) return

        timer.stop()
        if (!running) return

        if (events.size == 0) return

        val first = events[0]
        // Delay until the head is due, clamped to zero for overdue events; e.g. head at 5000 with
        // queue time 4200 gives 800.
        val delay = Math.max(0L, first.ms - (Clock.currentTimeMs() - baseTime))
        timer.setDelay(delay)
        timer.start()
    }

    private fun updateTimerState() {
        val shouldRun = running && events.size != 0
        // Returning on an unchanged state stops the tick listener from being added twice.
        if (timer.isRunning() == shouldRun) return

        if (shouldRun) {
            timer.tickEvent.listen(::tick)
        } else {
            timer.tickEvent.unlisten(::tick)
        }
        timer.setRunning(shouldRun)
        if (shouldRun) {
            scheduleNext()
        }
    }

    fun refresh() {
        if (timer.isRunning() && events.size != 0 && running) {
            scheduleNext()
        }
        updateTimerState()
    }

    fun stop() {
        cancelAll()
        setRunning(false)
    }

    fun addEvent(event: DelayedSoundEvent): DelayedSoundEvent {
        // Due time on the queue clock, so a pause postpones it by the paused span.
        event.ms = Clock.currentTimeMs() - baseTime + event.delay
        var i = 0
        val n = events.size
        while (i < n) {
            val otherEvent = events[i]
            // Strict less-than puts a new event after others with the same due time, so ties run
            // in insertion order.
            if (event.ms < otherEvent.ms) {
                break
            }
            i++
        }
        events.add(i, event)
        updateTimerState()
        // A new head changes the earliest due time, so the timer must be re-armed.
        if (i == 0) {
            scheduleNext()
        }
        return event
    }

    fun removeEvent(event: DelayedSoundEvent) {
        val index = events.indexOf(event)
        if (index == -1) {
            Log2.severe("TimerQueue.removeEvent(), event not found")
            return
        }
        events.removeAt(index)
        event.run(true)
        updateTimerState()
        if (index == 0) {
            scheduleNext()
        }
    }

    fun cancelAll() {
        var i = 0
        val n = events.size
        while (i < n) {
            val event = events[i]
            event.run(true)
            i++
        }
        events = ArrayList()
        updateTimerState()
    }

    fun setRunning(value: Boolean) {
        if (running == value) return

        running = value
        if (!value) {
            pausedAt = Clock.currentTimeMs()
        } else {
            if (pausedAt != -1L) {
                // Paused at 10,000 and resumed at 13,000 adds 3,000 to baseTime, so pending events
                // keep the delay they had left.
                baseTime += Clock.currentTimeMs() - pausedAt
            }
        }
        updateTimerState()
    }
}

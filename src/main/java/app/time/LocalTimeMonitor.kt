/*
 * Keeps states sorted by realHour and finds the one in effect at the moment's local real hour. The
 * list is treated as a 24-hour cycle, so hours before the first entry belong to the last. Moment
 * changes and timer ticks both run updateState. updateState recomputes the index, re-arms the
 * timer while the moment is live, and dispatches a LocalTimeEvent only when the index changes.
 * Nothing is computed until a moment and a non-empty list both exist.
 */
package app.time

import app.core.Log2
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.time.Moment

/**
 * Monitors local time state of the moment.
 *
 * Schedules the timer to the time when the local time state will be different.
 *
 * Fires stateChangedEvent on local time state change
 */
class LocalTimeMonitor(moment: Moment? = null) {
    @JvmField
    var stateChangedEvent = EventDispatcher()
    private val timer = Timer(1000L)
    private var moment: Moment? = null
    private var events: List<LocalTimeEvent> = ArrayList()
    /**
     * Search cursor kept between calls, so findIndex walks from the last position instead of
     * scanning from the start.
     */
    private var index = 0
    /**
     * Starts at 0, so a first lookup that also lands on entry 0 dispatches nothing.
     */
    private var activeIndex = 0
    private var name: String? = null

    init {
        // re-calc state of the monitor on moment change
        if (moment != null) {
            this.moment = moment
            moment.onChange.add(this::onMomentChange)
        }
        timer.onTick.add(this::tick)

        scheduleTick()
    }

    private fun tick(timer: Timer) {
        updateState()
    }

    private fun onMomentChange(moment: Moment) {
        updateState()
        scheduleTick()
    }

    fun dispose() {
        timer.stop()
        timer.onTick.remove(this::tick)
        moment?.onChange?.remove(this::onMomentChange)
    }

    fun setMoment(moment: Moment?) {
        if (moment == null) {
            Log2.error("LocalTimeMonitor.setMoment(), moment is undefined")
            return
        }
        if (this.moment === moment) {
            return
        }
        this.moment?.onChange?.remove(this::onMomentChange)
        this.moment = moment
        moment.onChange.add(this::onMomentChange)
        updateState()
        scheduleTick()
    }

    fun setEvents(events: MutableList<LocalTimeEvent>) {
        this.events = events.sortedBy { it.realHour }
        // activeIndex is left unchanged, so a new list whose matching index equals the old one
        // fires no event.
        index = 0
        if (this.moment == null) {
            return
        }
        updateState()
    }

    val current: LocalTimeEvent?
        get() {
            if (activeIndex == -1) return null
            return if (activeIndex <= events.size - 1) events[activeIndex] else null
        }

    val currentState: String?
        get() {
            val event = this.current ?: return null
            return event.state
        }

    /**
     * Callers make sure the list is non-empty, since the modulo needs at least one entry. The
     * delay reaches the next entry's hour, wrapping past the list end and midnight. Example:
     * entries 6 and 18 at hour 20 give active 1 and next 0, then delta 6−20=−14, +24 = 10 h, which
     * is 36,000,000 ms.
     */
    private fun computeDelay(): Long {
        val realHour = checkNotNull(moment).localRealHour
        val nextIndex = (activeIndex + 1) % events.size
        var delta = events[nextIndex].realHour - realHour
        if (delta < 0) {
            delta += 24f
        }
        var delay = (delta * 60 * 60 * 1000).toLong()
        if (delay < 0) {
            Log2.error("LocalTimeMonitor.scheduleLiveTick, delay < 0, set to 1 second, name=" + this.name)
            delay = 0
        }
        return delay
    }

    private fun scheduleTick() {
        // A moment that is not live does not advance, so only its change events can alter the
        // state and the timer is stopped.
        if (moment == null || !moment!!.isLive() || events.isEmpty()) {
            timer.stop()
            return
        }
        val delay = computeDelay()
        timer.setDelay(delay)
        timer.start()
    }

    private fun updateState() {
        if (moment == null) {
            return
        }
        val eventCount = events.size
        if (eventCount == 0) {
            return
        }
        val index = findIndex()
        val changed = activeIndex != index
        activeIndex = index
        if (moment!!.isLive()) {
            scheduleTick()
        }
        if (!changed) return
        val event = events[index]
        stateChangedEvent.dispatch(LocalTimeEvent(event.realHour, event.state))
    }

    /**
     * Finds the last entry whose realHour is at or before the hour, walking the cursor forward or
     * backward. If no entry has started yet, the last one is returned, because the previous day's
     * last state still holds. Example: with entries 6 and 18, hour 20 gives 1 and hour 3 also
     * gives 1. Each walk is capped at 1000 steps and falls back to 0.
     */
    private fun findIndex(): Int {
        val hour = moment!!.localRealHour
        val count = events.size
        var loops = 1000
        do {
            if (hour >= events[index].realHour) {
                do {
                    if (index == count - 1) {
                        return index
                    }
                    index++
                    if (hour < events[index].realHour) {
                        return --index
                    }
                } while (--loops != 0)
                Log2.error("Infinite loop in LocalTimeMonitor")
                return 0
            }
            if (index == 0) {
                return count - 1
            }
            index--
        } while (--loops != 0)
        Log2.error("Infinite loop in LocalTimeMonitor")
        return 0
    }
}

package app.events

import app.core.Clock
import app.landscape4.CharacterWalker

/**
 * Simple event publisher for the app:
 * - Supports "sticky" events (a new subscriber replays every matching sticky event that is not cancelled).
 * - Supports delayed post (schedule on main thread).
 * - Supports cancelling matching events.
 */
class EventBus {
    /**
     * LinkedHashMap keeps the order in which types were first subscribed.
     */
    private val listenersByType = LinkedHashMap<String, MutableList<EventListener>>()
    /**
     * Sticky events stay here until cancelled or removed, and every new subscription replays them.
     */
    private val stickyEvents = ArrayList<Event>()
    /**
     * Holds delayed events until their timer fires, so cancelEvents and hasEvent can see them.
     */
    private val pendingEvents = ArrayList<Event>()

    private fun deliverSticky(type: String, listener: EventListener) {
        for (event in stickyEvents) {
            if (event.getType() == type && !event.isCancelled()) {
                listener.onEvent(event)
            }
        }
    }

    /** Cancel all matching pending or sticky events. */
    fun cancelEvents(type: String) {
        // Events are flagged as cancelled before they are removed. An already scheduled timer then
        // reposts a cancelled event, which post skips.
        for (event in pendingEvents) {
            if (event.getType() == type) {
                event.setCancelled(true)
            }
        }
        for (event in stickyEvents) {
            if (event.getType() == type) {
                event.setCancelled(true)
            }
        }
        pendingEvents.removeAll { it.getType() == type }
        stickyEvents.removeAll { it.getType() == type }
    }

    /** Remove all sticky events. */
    fun clearStickyEvents() {
        stickyEvents.clear()
    }

    /** Remove sticky events of a specific type. */
    fun removeStickyEvents(type: String) {
        stickyEvents.removeAll { it.getType() == type }
    }

    fun hasEvent(type: String): Boolean {
        // Pending events count too, so a scheduled but undelivered event makes this true.
        for (event in stickyEvents + pendingEvents) {
            if (event.getType() == type && !event.isCancelled()) {
                return true
            }
        }
        return false
    }

    data class Event(
        private val type: String,
        private val sender: CharacterWalker?,
        private val arg: Int = 0,
        private val isSticky: Boolean = false,
        private var isCancelled: Boolean = false,
    ) {
        fun getType(): String = type
        fun getSender(): CharacterWalker? = sender
        fun getArg(): Int = arg
        fun isSticky(): Boolean = isSticky
        fun isCancelled(): Boolean = isCancelled

        fun setCancelled(cancelled: Boolean) {
            isCancelled = cancelled
        }

        /**
         * isCancelled takes part in equality, so an event's equality and hash change when it is
         * cancelled.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is Event) return false
            if (type != other.type) return false
            if (sender != other.sender) return false
            if (arg != other.arg) return false
            if (isSticky != other.isSticky) return false
            if (isCancelled != other.isCancelled) return false
            return true
        }

        override fun hashCode(): Int {
            var result = type.hashCode()
            result = 31 * result + (sender?.hashCode() ?: 0)
            result = 31 * result + arg
            result = 31 * result + isSticky.hashCode()
            result = 31 * result + isCancelled.hashCode()
            return result
        }
    }

    interface EventListener {
        fun onEvent(event: Any)
    }

    /** Posts the event after delayMs, as post does. */
    fun schedule(event: Event, delayMs: Int) {
        post(event, delayMs)
    }

    /**
     * Post an event.
     * - If delayMs > 0, the event is scheduled with [Clock.mainThread()] post delayed.
     * - Sticky events are stored and replayed on new subscriptions.
     */
    fun post(event: Event, delayMs: Int = 0) {
        // A delayed event is recorded as pending and later reposted with no delay, which takes the
        // immediate branch. A zero or negative delay delivers at once.
        if (delayMs > 0) {
            pendingEvents.add(event)
            val mainThread = checkNotNull(Clock.mainThread())
            mainThread.postDelayed(
                {
                    post(event)
                },
                delayMs.toLong(),
            )
            return
        }
        // A cancelled event is neither stored nor delivered, but it is still removed from
        // pendingEvents below.
        if (!event.isCancelled()) {
            if (event.isSticky()) {
                // It is stored before the listeners run, so later subscribers of this type get it
                // by replay.
                stickyEvents.add(event)
            }
            val listeners = listenersByType[event.getType()]
            if (listeners != null) {
                for (listener in listeners.toList()) {
                    listener.onEvent(event)
                }
            }
        }
        // remove uses equals, so it drops the first pending event equal to this one.
        pendingEvents.remove(event)
    }

    /**
     * Subscribe to events of a given type.
     * If there are existing sticky events of the same type that are not cancelled,
     * the new subscriber receives all of them.
     */
    fun subscribe(type: String, listener: EventListener) {
        var listeners = listenersByType[type]
        if (listeners == null) {
            listeners = ArrayList()
            listenersByType[type] = listeners
        }
        // Subscribing the same listener twice for one type throws IllegalStateException.
        check(!listeners.contains(listener))
        listeners.add(listener)
        // The replay runs inside this call, right after the listener is added.
        deliverSticky(type, listener)
    }

    /** Remove a listener from all types. */
    fun unsubscribe(listener: EventListener) {
        for (entry in listenersByType) {
            entry.value.remove(listener)
        }
        // Types left with no listeners are dropped, so the map keeps only types that have
        // listeners.
        listenersByType.entries.removeAll { it.value.isEmpty() }
    }

    /** Cancel every pending and sticky event; the listeners stay. */
    fun stop() {
        for (event in pendingEvents + stickyEvents) event.setCancelled(true)
        pendingEvents.clear()
        stickyEvents.clear()
    }

    /** Stop all events and drop all listeners. */
    fun dispose() {
        stop()
        clearSubscribers()
    }

    /** Remove all listeners (keeps pending/sticky). */
    fun clearSubscribers() {
        listenersByType.clear()
    }
}

/*
 * Event naming a local-time state and the real hour at which it begins.
 */
package app.time

import rs.lib.mp.event.Event

class LocalTimeEvent(val realHour: Float, val state: String) : Event("LocalTimeMonitorEvent") {
    override fun toString(): String {
        return "realHour: $realHour, state=$state"
    }

    companion object
}
